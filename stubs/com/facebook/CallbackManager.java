/*
 * Stand-in for the Facebook login SDK (com.facebook): its AARs dependencies do not resolve under
 * Maven. A plain sign-in stand-in with only the members the app calls; nobody is signed in and a
 * login is cancelled, unless a test sets the current token and profile itself.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
