/*
 * Stand-in for the Facebook login SDK (com.facebook): its AARs dependencies do not resolve under
 * Maven. A plain sign-in stand-in with only the members the app calls; nobody is signed in and a
 * login is cancelled, unless a test sets the current token and profile itself.
 */
package com.facebook;

public class Profile {
    private static Profile currentProfile;

    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }

    /**
     * No server here: the current profile stays as it is.
     */
    public static void fetchProfileForCurrentAccessToken() {
    }

    public String getName() {
        return name;
    }
}
