/*
 * Stand-in for Google sign-in (Play services, a sign-in service, not rebuilt). The sign-in intent
 * is answered by a run or test: RESULT_OK with the extra "email" is a signed-in account; the
 * token for an account is made here from its name.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class GoogleAuthUtil {

    /**
     * An access token for the account: "ya29." and the account name in Base64, so the SDK
     * server's stand-in can tell whose it is. An empty name has no token.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("no account");
        }
        return "ya29." + Base64.encodeToString(accountName.getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP | Base64.URL_SAFE);
    }
}
