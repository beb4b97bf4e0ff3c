/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt). Login starts an activity for
 * result that a run or test answers: RESULT_OK with the extra "access_token" is a success,
 * RESULT_OK with "error" an error, anything else a cancel.
 */
package com.selrifen.v5.libs.facebook.login;

import com.selrifen.v5.libs.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
