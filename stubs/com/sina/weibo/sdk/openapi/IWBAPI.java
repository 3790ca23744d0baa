/*
 * Stand-in for the Weibo Android SDK (com.sina.weibo.sdk): its AAR needs native libraries that the
 * JVM cannot load. A plain sign-in stand-in with only the members the app calls; authorize answers
 * "cancelled" unless a test has set a signed-in token with WBAPIFactory.setSignedInToken.
 */
package com.sina.weibo.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WbAuthListener;

public interface IWBAPI {
    void registerApp(Context context, AuthInfo authInfo);

    void authorize(WbAuthListener listener);

    void authorizeCallback(int requestCode, int resultCode, Intent data);
}
