/*
 * Static entry points for push setup and third-party sign-in through the WeChat, Alipay, Weibo and
 * Facebook SDKs, with results sent back to a Cordova CallbackContext as ResultJSON objects. login
 * dispatches on the lowercased type: WeChat hands the callback to WXEntryActivity and Alipay keeps
 * it in its task closure, while Weibo and Facebook park it in the shared mCallbackContext field.
 * The Weibo and Facebook flows finish only after the host activity passes its results through
 * onActivityResult, which feeds mWBAPI and callbackManager. Both then clear their shared fields
 * after replying.
 */
package com.privilin.xp;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.alipay.sdk.app.OpenAuthTask;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.privilin.xp.util.ResultJSON;
import com.privilin.xp.wxapi.WXEntryActivity;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.WBAPIFactory;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPartyLogins {

    private static final String SCOPE = "";

    /**
     * Pending reply target for the Weibo or Facebook flow; only one such login can be pending,
     * since each new call overwrites it.
     */
    private static CallbackContext mCallbackContext;
    /**
     * Weibo API instance; onActivityResult forwards results to it while it is non-null, and
     * weiboReturn clears it.
     */
    private static IWBAPI mWBAPI;
    /**
     * Facebook callback manager, created for each interactive login and cleared by its own
     * callback.
     */
    private static CallbackManager callbackManager;

    /**
     * JSON keys of a success payload: user id, auth code or token, and display name.
     */
    public static final String Result_UserId = "channelId";
    public static final String Result_Code = "code";
    public static final String Result_Nickname = "nickname";

    /**
     * Initializes JPush, registers with WeChat and registers the Weibo API. MainActivity calls
     * this only once privacy consent is stored.
     */
    public static void register(Activity activity) {
        /* 激光推送 */
        JPushInterface.setDebugMode(false);// 关闭日志
        JPushInterface.init(activity.getApplicationContext());// 初始化 JPush
        /* 微信登录*/
        WXEntryActivity.regToWx(activity.getApplicationContext());
        /* 新浪微博登录 */
        AuthInfo mAuthInfo = new AuthInfo(activity, ThirdPartyAppKey.WB_APP_KEY, ThirdPartyAppKey.WB_REDIRECT_URL, SCOPE);
        mWBAPI = WBAPIFactory.createWBAPI(activity);
        mWBAPI.registerApp(activity, mAuthInfo);

    }

    public static void login(JSONObject params, CallbackContext callbackContext, Activity activity) {
        // A null params, or one without "type", fails with code -10 and no SDK is touched.
        if (params == null || !params.has("type")) {
            callbackContext.error(ResultJSON.result(-10, "缺少type参数"));
            return;
        }
        try {
            // Type matching is case-insensitive, so "WeChat" also selects the WeChat flow; a type
            // outside the four cases sends no reply.
            String type = params.getString("type").toLowerCase();
            switch (type) {
                case "wechat":
                    WXEntryActivity.wechatLogin(callbackContext);
                    break;
                case "alipay":
                    alipayLogin(activity, callbackContext);
                    break;
                case "weibo":
                    weiboLogin(activity, callbackContext);
                    break;
                case "facebook":
                    facebookLogin(activity, callbackContext);
                    break;

            }
        } catch (Exception e) {
            // Any exception thrown while dispatching, including from getString, is reported
            // through error() with code -20.
            callbackContext.error(ResultJSON.result(-20, "数据出错"));
        }
    }

    /**
     * Starts Alipay OAuth through OpenAuthTask with a random state token. The SDK's result code
     * and bundle are then mapped onto ResultJSON codes, and every outcome is replied through
     * success().
     */
    public static void alipayLogin(Activity activity, CallbackContext callbackContext) {
        // The state token is the decimal text of a SecureRandom double; the same value must come
        // back in the result bundle.
        String rnd = String.valueOf(new SecureRandom().nextDouble());
        // URL-safe Base64 without padding keeps the token usable in the query string. Without
        // NO_WRAP the encoder ends its output with a line break, which trim removes.
        String state = Base64.encodeToString(rnd.getBytes(), Base64.NO_CLOSE | Base64.URL_SAFE | Base64.NO_PADDING).trim();
        String authParam = "https://authweb.alipay.com/auth?auth_type=PURE_OAUTH_SDK&app_id=" + ThirdPartyAppKey.AP_APP_ID +
                "&scope=auth_user&state=" + state;
        Map<String, String> authInfoMap = new HashMap<>();
        authInfoMap.put("url", authParam);
        new OpenAuthTask(activity).execute(
                ThirdPartyAppKey.AP_SCHEME, OpenAuthTask.BizType.AccountAuth,
                authInfoMap, new OpenAuthTask.Callback() {
                    @Override
                    public void onResult(int code, String memo, Bundle result) {
                        Log.i("ThirdPartyLogins", memo + "--" + bundleToString(result));
                        // SDK codes 4000, 5000 and 4001 map to -20, -3 and -5; any other code
                        // falls through to inspection of the result bundle.
                        switch (code) {
                            case 4000: {
                                callbackContext.success(ResultJSON.result(-20, "其它错误"));
                                break;
                            }
                            case 5000: {
                                callbackContext.success(ResultJSON.result(-3, "请稍后重试"));
                                break;
                            }
                            case 4001: {//支付宝未安装
                                callbackContext.success(ResultJSON.result(-5, "您未安装支付宝App"));
                                break;
                            }
                            default: {
                                // A missing bundle is reported as the generic error -20.
                                if (result == null) {
                                    callbackContext.success(ResultJSON.result(-20, "其它错误"));
                                    break;
                                }

                                // A USER_CANCEL status yields -1. Otherwise the returned state
                                // must equal the one sent; on a mismatch -9 is reported and no
                                // auth code is passed on.
                                if ("USER_CANCEL".equals(result.getString("authStatus"))) {
                                    callbackContext.success(ResultJSON.result(-1, "您已取消"));
                                } else {
                                    if (!state.equals(result.getString("state"))) {
                                        callbackContext.success(ResultJSON.result(-9, "CSRF"));
                                        break;
                                    }
                                    JSONObject jsonObject = new JSONObject();
                                    try {
                                        // On success the auth_code goes under the "code" key with
                                        // status 200.
                                        jsonObject.put(Result_Code, result.getString("auth_code"));

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    callbackContext.success(ResultJSON.result(200, "支付宝登录成功", jsonObject));
                                }
                                break;
                            }
                        }
                    }
                }, true);
    }

    /**
     * Renders each bundle entry as key=>value plus a newline for the log. For example, a bundle
     * holding a=1 gives "a=>1\n", and a null bundle gives "null".
     */
    private static String bundleToString(Bundle bundle) {
        if (bundle == null) return "null";
        StringBuilder stringBuilder = new StringBuilder();
        for (String key : bundle.keySet()) {
            stringBuilder.append(key).append("=>").append(bundle.get(key)).append("\n");
        }
        return stringBuilder.toString();
    }

    /**
     * Copies msg to the clipboard as plain text labelled "data"; the weak reference must still
     * hold the activity when this is called.
     */
    public static void toClip(WeakReference<Activity> mActivity, String msg) {
        ClipboardManager cmb = (ClipboardManager) mActivity.get().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("data", msg);
        cmb.setPrimaryClip(clipData);
    }

    /**
     * Stores the callback, builds a fresh Weibo API instance for this activity and starts
     * authorization. All three listener outcomes go to weiboReturn, and completion depends on
     * mWBAPI being fed through onActivityResult.
     */
    private static void weiboLogin(Activity activity, CallbackContext callbackContext) {
        mCallbackContext = callbackContext;
        AuthInfo mAuthInfo = new AuthInfo(activity, ThirdPartyAppKey.WB_APP_KEY, ThirdPartyAppKey.WB_REDIRECT_URL, SCOPE);
        mWBAPI = WBAPIFactory.createWBAPI(activity);
        mWBAPI.registerApp(activity, mAuthInfo);
        mWBAPI.authorize(new WbAuthListener() {
            @Override
            public void onComplete(Oauth2AccessToken oauth2AccessToken) {
                weiboReturn(oauth2AccessToken.getUid(), oauth2AccessToken.getAccessToken(), null);
            }

            @Override
            public void onError(UiError uiError) {
                weiboReturn(null, null, uiError);

            }

            @Override
            public void onCancel() {
                weiboReturn(null, null, null);
            }
        });
    }

    /**
     * With no stored callback the call is dropped, so each pending login gets one reply. A
     * non-null userId wins over error, and both null means the user cancelled; for example,
     * onError passes (null, null, err) and the reply is -20.
     */
    private static void weiboReturn(String userId, String accessToken, UiError error) {
        if (mCallbackContext == null) return;
        if (userId != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(Result_UserId, userId);
                jsonObject.put(Result_Code, accessToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mCallbackContext.success(ResultJSON.result(200, "OK", jsonObject));
            Log.i("weiboReturn", "userId: " + userId);
        } else if (error != null) {
            mCallbackContext.success(ResultJSON.result(-20, "微博登录出错"));
        } else {
            mCallbackContext.success(ResultJSON.result(-1, "您取消微博登录"));
        }
        // Clearing both fields stops onActivityResult from forwarding to Weibo and drops any later
        // duplicate result.
        mCallbackContext = null;
        mWBAPI = null;
    }

    /**
     * With a current unexpired access token the reply is immediate. Otherwise a new callback
     * manager is registered on the LoginManager and a read-permission login for public_profile
     * starts.
     */
    public static void facebookLogin(Activity activity, CallbackContext callbackContext) {
        mCallbackContext = callbackContext;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
        if (isLoggedIn) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(Result_UserId, accessToken.getUserId());
                jsonObject.put(Result_Code, accessToken.getToken());
                // The nickname comes from the cached current Profile.
                jsonObject.put(Result_Nickname, Profile.getCurrentProfile().getName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mCallbackContext.success(ResultJSON.result(200, "OK", jsonObject));
            mCallbackContext = null;
        } else {
            // 实现FaceBook登录回调
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            Profile.fetchProfileForCurrentAccessToken();
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put(Result_UserId, loginResult.getAccessToken().getUserId());
                                jsonObject.put(Result_Code, loginResult.getAccessToken().getToken());
                                jsonObject.put(Result_Nickname, Profile.getCurrentProfile().getName());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Each Facebook outcome replies once, with 200, -1 or -20. It then
                            // clears the callback and the manager so a later login starts fresh.
                            mCallbackContext.success(ResultJSON.result(200, "OK", jsonObject));
                            mCallbackContext = null;
                            callbackManager = null;
                        }

                        @Override
                        public void onCancel() {
                            Log.i("facebook", "onCancel: ");
                            mCallbackContext.success(ResultJSON.result(-1, "您取消facebook登录"));
                            mCallbackContext = null;
                            callbackManager = null;
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            Log.e("facebook", "FacebookException: ", exception);
                            mCallbackContext.success(ResultJSON.result(-20, "facebook登录出错"));
                            mCallbackContext = null;
                            callbackManager = null;
                        }
                    });
            LoginManager.getInstance().logInWithReadPermissions(
                    activity,
                    Arrays.asList("public_profile"));

        }
    }

    /**
     * 在 Activity 中, 必须调用 mWBAPI.authorizeCallback 如果是在fragment中需要在其依附的activity中调用
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards to whichever flow is pending; with neither field set, the result is ignored.
        if (mWBAPI != null) {
            mWBAPI.authorizeCallback(requestCode, resultCode, data);
        }
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

    }

    public static void share(Context context, String channel, String params) {
        // The channel is matched in lowercase and only "wechat" is forwarded, with params passed
        // as the raw string. "weibo" and "facebook" are accepted but take no action.
        channel = channel.toLowerCase();
        switch (channel) {
            case "wechat":
                WXEntryActivity.share(context, params);
                break;
            case "weibo":
                break;
            case "facebook":
                break;

        }
    }

    public static void logout() {
        // Signs out of Facebook only; other SDK sessions are not touched here.
        LoginManager.getInstance().logOut();
    }

    public static Map<String, Boolean> getInstalledApplications(Context context) {
        Intent alipaysIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://"));
        Intent alipayIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("alipay://"));
        // The capacity of 5 matches the five entries put below.
        Map<String, Boolean> map = new HashMap<>(5);
        map.put("wechat", WXEntryActivity.isWXAppInstalled(context));
        map.put("alipay", alipaysIntent.resolveActivity(context.getPackageManager()) != null || alipayIntent.resolveActivity(context.getPackageManager()) != null);
        map.put("weibo", true);
        map.put("facebook", true);
        map.put("apple", false);
        return map;
    }
}
