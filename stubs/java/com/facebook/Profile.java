// Stand-in for the Facebook SDK's Profile: the signed-in user's names.
package com.facebook;

import java.util.Map;

public class Profile {
    private static Profile current;
    private final String id;
    private final String name;

    private Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static Profile getCurrentProfile() { return current; }
    public static void setCurrentProfile(Profile profile) { current = profile; }

    /** Sets the current profile from the account of the current token (none when it has no account). */
    public static void fetchProfileForCurrentAccessToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        Map<String, String> a = AccessToken.account;
        boolean known = token != null && a != null && token.getUserId().equals(a.get("id"));
        current = known ? new Profile(a.get("id"), a.get("name")) : null;
    }

    @Override
    public String toString() {
        return "Profile{id=" + id + ", name=" + name + "}";
    }
}
