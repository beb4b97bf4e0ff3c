/*
 * Stand-in for Google sign-in (Play services, a sign-in service, not rebuilt). The sign-in intent
 * is answered by a run or test: RESULT_OK with the extra "email" is a signed-in account; the
 * token for an account is made here from its name.
 */
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>();
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

    public static class GoogleSignInApi {
        /** The action of the sign-in activity that a run or test answers. */
        public static final String SIGN_IN_ACTION = "com.google.android.gms.stand_in.SIGN_IN";

        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(SIGN_IN_ACTION).setPackage(client.getContext().getPackageName());
        }

        /** A result with the extra "email" is a signed-in account; anything else failed. */
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String email = data == null ? null : data.getStringExtra("email");
            return new GoogleSignInResult(email == null ? null : new GoogleSignInAccount(email));
        }
    }
}
