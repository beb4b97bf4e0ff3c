/*
 * Stand-in for Google sign-in (Play services, a sign-in service, not rebuilt). The sign-in intent
 * is answered by a run or test: RESULT_OK with the extra "email" is a signed-in account; the
 * token for an account is made here from its name.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {
    private final GoogleSignInAccount account;

    public GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
