/*
 * Stand-in for the Weibo Android SDK (com.sina.weibo.sdk): its AAR needs native libraries that the
 * JVM cannot load. A plain sign-in stand-in with only the members the app calls; authorize answers
 * "cancelled" unless a test has set a signed-in token with WBAPIFactory.setSignedInToken.
 */
package com.sina.weibo.sdk.auth;

public class Oauth2AccessToken {
    private final String uid;
    private final String accessToken;

    public Oauth2AccessToken(String uid, String accessToken) {
        this.uid = uid;
        this.accessToken = accessToken;
    }

    public String getUid() {
        return uid;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
