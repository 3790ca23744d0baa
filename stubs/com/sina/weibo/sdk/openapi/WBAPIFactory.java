/*
 * Stand-in for the Weibo Android SDK (com.sina.weibo.sdk): its AAR needs native libraries that the
 * JVM cannot load. A plain sign-in stand-in with only the members the app calls; authorize answers
 * "cancelled" unless a test has set a signed-in token with WBAPIFactory.setSignedInToken.
 */
package com.sina.weibo.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;

public class WBAPIFactory {

    private static Oauth2AccessToken signedInToken;

    /**
     * Only a test calls this: the next authorize completes with this token.
     */
    public static void setSignedInToken(Oauth2AccessToken token) {
        signedInToken = token;
    }

    public static IWBAPI createWBAPI(Context context) {
        return new IWBAPI() {
            private AuthInfo authInfo;

            @Override
            public void registerApp(Context c, AuthInfo info) {
                authInfo = info;
            }

            @Override
            public void authorize(WbAuthListener listener) {
                Oauth2AccessToken token = signedInToken;
                if (authInfo != null && token != null) {
                    listener.onComplete(token);
                } else {
                    listener.onCancel();
                }
            }

            @Override
            public void authorizeCallback(int requestCode, int resultCode, Intent data) {
            }
        };
    }
}
