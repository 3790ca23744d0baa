/*
 * Drives the plugin's login, share, logout and installed-app actions through AppTest's call helper
 * and checks the code in each JSON answer. WeChat is faked at package level: installWeChat
 * registers a package signed with a certificate found inside the SDK, toWeChat catches the intent
 * sent to it, and wechatAnswers feeds a response back through WXEntryActivity. Weibo and Facebook
 * answers depend on static tokens that each test sets.
 */
package com.privilin.xp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.privilin.xp.wxapi.WXEntryActivity;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignInTest extends AppTest {

    /**
     * Runs around every test, because the Facebook and Weibo tokens are static and a token set by
     * one test would turn a later test's expected cancel (-1) into a success.
     */
    @Before
    @After
    public void signedOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
        WBAPIFactory.setSignedInToken(null);
    }

    private Callback login(String type) throws Exception {
        return call("thirdPartyLogin", new JSONObject().put("type", type));
    }

    private void agree() throws Exception {
        call("userAgreedToPrivacyPolicy", new JSONObject());
    }

    /** WeChat, played by the test: installed with the certificate the SDK checks. */
    private void installWeChat() throws Exception {
        // Reads the class bytes as ISO-8859-1, one char per byte, and takes the first hex run with
        // this prefix as the signature that the WeChat package must carry.
        Matcher m = Pattern.compile("308202eb[0-9a-f]+").matcher(new String(
                MMessageActV2.class.getResourceAsStream("/com/tencent/mm/opensdk/openapi/WXApiImplComm.class").readAllBytes(), "ISO-8859-1"));
        assertTrue(m.find());
        PackageInfo p = new PackageInfo();
        p.packageName = "com.tencent.mm";
        p.signatures = new Signature[]{new Signature(m.group())};
        shadowOf(activity.getPackageManager()).installPackage(p);
    }

    /** The next request the app sent to WeChat. */
    private Bundle toWeChat() throws Exception {
        Intent i = null;
        // Polls up to 500 times, 10 ms apart (about 5 s in all), since the request may be started
        // after the call returns.
        for (int n = 0; n < 500 && (i = shadowOf(activity.getApplication()).getNextStartedActivity()) == null; n++) {
            Thread.sleep(10);
        }
        assertNotNull("nothing sent to WeChat", i);
        assertEquals("com.tencent.mm", i.getComponent().getPackageName());
        return i.getExtras();
    }

    /** WeChat answers a SendAuth request the way it does: through the SDK's channel to WXEntryActivity. */
    private JSONObject wechatAnswers(int errCode, String state) throws Exception {
        Callback cb = login("wechat");
        // Echoing the state the app sent makes a matching response, and any other given state
        // forces a mismatch.
        String sent = new SendAuth.Req(toWeChat()).state;
        SendAuth.Resp r = new SendAuth.Resp();
        r.errCode = errCode;
        r.state = state == null ? sent : state;
        r.code = "C0DE";
        MMessageActV2.Args a = new MMessageActV2.Args();
        a.targetPkgName = activity.getPackageName();
        a.bundle = new Bundle();
        r.toBundle(a.bundle);
        a.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        assertTrue(MMessageActV2.send(activity, a));
        Intent i = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), i.getComponent().getClassName());
        // Creating WXEntryActivity from the intent the SDK started hands it the response, and the
        // app then answers the login started above.
        Robolectric.buildActivity(WXEntryActivity.class, i).create();
        return cb.json(5);
    }

    @Test
    public void consentRegistersWeChat() throws Exception {
        installWeChat();
        // Before consent the login fails with code -20. After agree, the same call reaches WeChat
        // and asks for the snsapi_userinfo scope.
        assertEquals(-20, new JSONObject(login("wechat").next(5).getMessage()).getInt("code"));
        agree();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("UserAgreedToPrivacyPolicy", false));
        login("wechat");
        assertEquals("snsapi_userinfo", new SendAuth.Req(toWeChat()).scope);
    }

    @Test
    public void wechatLoginAnswersThroughWXEntryActivity() throws Exception {
        installWeChat();
        agree();
        // Each call starts a new login. An echoed state gives 200 with the response code, the
        // state "other" gives -9, and a user cancel gives -1.
        JSONObject ok = wechatAnswers(0, null);
        assertEquals(200, ok.getInt("code"));
        assertEquals("C0DE", ok.getJSONObject("data").getString("code"));
        assertEquals(-9, wechatAnswers(0, "other").getInt("code"));
        assertEquals(-1, wechatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, null).getInt("code"));
    }

    @Test
    public void alipayLoginAnswersWhatOpenAuthTaskReports() throws Exception {
        agree();
        // Robolectric's clock starts near 0: OpenAuthTask reports 5000 (again within 3 s).
        assertEquals(-3, login("alipay").json(10).getInt("code"));
    }

    @Test
    public void weiboLogin() throws Exception {
        agree();
        // With no signed-in token, WBAPIFactory's authorize cancels, and the app reports that as
        // -1.
        assertEquals(-1, login("weibo").json(5).getInt("code"));
        WBAPIFactory.setSignedInToken(new Oauth2AccessToken("u1", "t1"));
        // Authorize completes only after the app has registered an AuthInfo. The uid comes back as
        // channelId and the access token as code.
        JSONObject ok = login("weibo").json(5);
        assertEquals(200, ok.getInt("code"));
        assertEquals("u1", ok.getJSONObject("data").getString("channelId"));
        assertEquals("t1", ok.getJSONObject("data").getString("code"));
    }

    @Test
    public void facebookLogin() throws Exception {
        agree();
        // LoginManager here always cancels a login, so with no current token the answer is -1.
        assertEquals(-1, login("facebook").json(5).getInt("code"));
        // An expiry of Long.MAX_VALUE keeps isExpired false. Since a login would cancel, the
        // success below comes from this token and profile: user id as channelId, token as code,
        // name as nickname.
        AccessToken.setCurrentAccessToken(new AccessToken("t2", "u2", new Date(Long.MAX_VALUE)));
        Profile.setCurrentProfile(new Profile("u2", "Ann"));
        JSONObject d = login("facebook").json(5).getJSONObject("data");
        assertEquals("u2", d.getString("channelId"));
        assertEquals("t2", d.getString("code"));
        assertEquals("Ann", d.getString("nickname"));
    }

    @Test
    public void thirdPartyLoginWithoutType() throws Exception {
        agree();
        Callback cb = call("thirdPartyLogin", new JSONObject());
        PluginResult r = cb.next(5);
        // Status 9 is Cordova's ERROR status, and the message still carries code -10 for the
        // missing type.
        assertEquals(9, r.getStatus());
        assertEquals(-10, new JSONObject(r.getMessage()).getInt("code"));
    }

    @Test
    public void socialShareSendsTextToWeChat() throws Exception {
        installWeChat();
        agree();
        // Share answers 200 and the text reaches WeChat as a WXTextObject. Without a type, the
        // share fails with status 9.
        assertEquals(200, call("socialShare", new JSONObject().put("type", "wechat").put("text", "hi")).json(1).getInt("code"));
        SendMessageToWX.Req r = new SendMessageToWX.Req(toWeChat());
        assertEquals("hi", ((WXTextObject) r.message.mediaObject).text);
        assertEquals(9, call("socialShare", new JSONObject().put("text", "hi")).next(1).getStatus());
    }

    @Test
    public void logoutSignsFacebookOut() throws Exception {
        agree();
        AccessToken.setCurrentAccessToken(new AccessToken("t2", "u2", new Date(Long.MAX_VALUE)));
        call("logout", new JSONObject());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void getInstalledApplications() throws Exception {
        // WeChat is not installed in this test, so it reads false, and the answer holds exactly
        // five keys.
        JSONObject d = call("getInstalledApplications", new JSONObject()).json(1).getJSONObject("data");
        assertEquals(5, d.length());
        assertFalse(d.getBoolean("wechat"));
        assertFalse(d.getBoolean("alipay"));
        assertTrue(d.getBoolean("weibo") && d.getBoolean("facebook"));
        assertFalse(d.getBoolean("apple"));
    }
}
