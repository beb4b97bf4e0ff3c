/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt). Login starts an activity for
 * result that a run or test answers: RESULT_OK with the extra "access_token" is a success,
 * RESULT_OK with "error" an error, anything else a cancel.
 */
package com.selrifen.v5.libs.facebook;

import android.content.Context;

public class FacebookSdk {
    private static Context applicationContext;

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static boolean isInitialized() {
        return applicationContext != null;
    }
}
