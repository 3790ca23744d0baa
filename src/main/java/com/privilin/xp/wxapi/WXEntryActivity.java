/*
 * Runs the WeChat Open SDK login and share flow for a Cordova plugin and turns SDK responses into
 * ResultJSON results. regToWx must run first, because it creates the shared static API that
 * onCreate and wechatLogin use. wechatLogin stores the caller's CallbackContext and sends an auth
 * request tagged with a random state. When WeChat returns, it launches this activity; the SDK then
 * calls onResp, which checks the state and reports the code or an error code before finishing.
 */
package com.privilin.xp.wxapi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.privilin.xp.ThirdPartyAppKey;
import com.privilin.xp.util.ResultJSON;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * Shared between wechatLogin, which sets it, and onResp, which reports to it. Only the
     * successful path sets it back to null.
     */
    private static CallbackContext mCallbackContext;
    /**
     * Generated once per process when the class loads, so every login in that process sends and
     * expects the same value.
     */
    private static final String state = String.valueOf(new SecureRandom().nextLong());
    private static IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK reads the launching intent and calls onReq or onResp on this activity.
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // With no pending caller the response has nowhere to go, so the activity only logs and
        // closes.
        if (null == mCallbackContext) {
            Log.e("WXEntryActivity", "onResp: null == mCallbackContext", null);
            finish();
            return;
        }
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // Only auth responses are read as login results. Other successful types just
                // clear the callback and close.
                if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                    SendAuth.Resp resp = ((SendAuth.Resp) baseResp);
                    // A state that differs from the one sent returns code -9 and exits before the
                    // callback is cleared.
                    if (resp.state.equals(state)) {
                        String code = resp.code;
                        JSONObject data = new JSONObject();
                        try {
                            data.put("code", code);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mCallbackContext.success(ResultJSON.result(200, "微信登录成功", data));
                    } else {
                        mCallbackContext.success(ResultJSON.result(-9, "被劫持啦？"));
                        finish();
                        return;
                    }
                }
                // Only this success path clears the pending caller. The error branches below
                // report and finish but leave it set.
                mCallbackContext = null;
                finish();
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                mCallbackContext.success(ResultJSON.result(-1, "您已取消"));
                finish();
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                mCallbackContext.success(ResultJSON.result(-2, "您已拒绝"));
                finish();
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                mCallbackContext.success(ResultJSON.result(-20, "不支持"));
                finish();
                break;
            case BaseResp.ErrCode.ERR_BAN:
                mCallbackContext.success(ResultJSON.result(-6, "签名不一致"));
                finish();
                break;
            default:
                mCallbackContext.success(ResultJSON.result(-20, "未知错误"));
                finish();
                break;
        }
    }

    /**
     * Calling it more than once is harmless because of the null check. The receiver, kept on the
     * application context, registers the app again whenever the refresh broadcast arrives.
     */
    public static void regToWx(Context context) {
        if (api != null) {
            return;
        }
        api = WXAPIFactory.createWXAPI(context.getApplicationContext(), ThirdPartyAppKey.WX_APP_ID, true);
        api.registerApp(ThirdPartyAppKey.WX_APP_ID);

        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 将该app注册到微信
                api.registerApp(ThirdPartyAppKey.WX_APP_ID);
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    /**
     * Overwrites any caller still pending. The result comes back later through onResp, not from
     * this call.
     */
    public static void wechatLogin(CallbackContext callbackContext) {
        mCallbackContext = callbackContext;

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = state;

        api.sendReq(req);
    }

    /**
     * Uses a new API instance of its own rather than the one from regToWx, sets a fixed
     * transaction string and reports no result to the caller.
     */
    public static void share(Context context, String text) {
        // 初始化一个WXTextObject对象，填写分享的文本内容
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;

        // 用WXTextObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = text;

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "666";
        req.message = msg;

        // 调用api接口，发送数据到微信
        IWXAPI api = WXAPIFactory.createWXAPI(context.getApplicationContext(), ThirdPartyAppKey.WX_APP_ID, true);
        api.sendReq(req);
    }

    public static boolean isWXAppInstalled(Context context) {
        // No app id is passed, since this instance is used only to check whether WeChat is
        // installed.
        IWXAPI api = WXAPIFactory.createWXAPI(context.getApplicationContext(), null, false);
        return api.isWXAppInstalled();
    }
}
