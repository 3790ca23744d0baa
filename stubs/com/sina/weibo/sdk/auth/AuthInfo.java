/*
 * Stand-in for the Weibo Android SDK (com.sina.weibo.sdk): its AAR needs native libraries that the
 * JVM cannot load. A plain sign-in stand-in with only the members the app calls; authorize answers
 * "cancelled" unless a test has set a signed-in token with WBAPIFactory.setSignedInToken.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
    }
}
