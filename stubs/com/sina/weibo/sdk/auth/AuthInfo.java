/*
 * Stand-in for the Weibo Android SDK (com.sina.weibo.sdk): its AAR needs native libraries that the
 * JVM cannot load. A plain sign-in stand-in with only the members the app calls; authorize answers
 * "cancelled" unless a test has set a signed-in token with WBAPIFactory.setSignedInToken.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
    private final String appKey;
    private final String redirectUrl;
    private final String scope;

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        this.appKey = appKey;
        this.redirectUrl = redirectUrl;
        this.scope = scope;
    }
}
