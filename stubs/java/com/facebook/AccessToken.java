// Stand-in for the Facebook SDK's AccessToken: the signed-in token, and the one Facebook account a test may set.
package com.facebook;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class AccessToken {
    private static final long LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;
    /** Graph fields of the account the login dialog signs into (id, first_name, last_name, name, email); null: none. */
    static Map<String, String> account;
    static String accountPictureUrl;
    private static AccessToken current;

    private final String token;
    private final String userId;
    final Set<String> permissions;
    private final long expiresAt = System.currentTimeMillis() + LIFETIME_MS;

    public AccessToken(String token, String userId, Collection<String> permissions) {
        this.token = token;
        this.userId = userId;
        this.permissions = new HashSet<>(permissions);
    }

    /** For tests only: the Facebook account a tap on LoginButton signs into. A null userId removes it. */
    public static void setTestAccount(String userId, String firstName, String lastName, String email, String pictureUrl) {
        if (userId == null) {
            account = null;
            accountPictureUrl = null;
            return;
        }
        Map<String, String> a = new LinkedHashMap<>();
        a.put("id", userId);
        a.put("first_name", firstName);
        a.put("last_name", lastName);
        a.put("name", ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim());
        a.put("email", email);
        account = a;
        accountPictureUrl = pictureUrl;
    }

    /** Read by the login dialog (LoginButton): the id of the test account, or null when none is set. */
    public static String getTestAccountUserId() { return account == null ? null : account.get("id"); }
    public static AccessToken getCurrentAccessToken() { return current; }
    public static void setCurrentAccessToken(AccessToken accessToken) { current = accessToken; }
    public String getToken() { return token; }
    public String getUserId() { return userId; }
    public boolean isExpired() { return System.currentTimeMillis() >= expiresAt; }
}
