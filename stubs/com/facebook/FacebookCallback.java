/*
 * Stand-in for the Facebook login SDK (com.facebook): its AARs dependencies do not resolve under
 * Maven. A plain sign-in stand-in with only the members the app calls; nobody is signed in and a
 * login is cancelled, unless a test sets the current token and profile itself.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
