// Stand-in for the Facebook SDK's access token (Facebook can't be reached here): the token the
// stand-in sign-in screen issued, the account it belongs to and the permissions granted.
package com.facebook;

import java.util.Set;

public class AccessToken {
    private final String token;
    final String userId;
    final Set<String> permissions;

    public AccessToken(String token, String userId, Set<String> permissions) {
        this.token = token;
        this.userId = userId;
        this.permissions = permissions;
    }

    public String getToken() {
        return token;
    }
}
