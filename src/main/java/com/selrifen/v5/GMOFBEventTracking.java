package com.selrifen.v5;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Analytics events of the SDK.
 */
public class GMOFBEventTracking {

    public static void trackEventLogin(FirebaseAnalytics firebaseAnalytics, String key, String userId) {
        Bundle params = new Bundle();
        params.putString("user_id", userId);
        firebaseAnalytics.logEvent(key, params);
    }

    public static void trackSignUp(FirebaseAnalytics firebaseAnalytics) {
        firebaseAnalytics.logEvent("sign_up", new Bundle());
    }
}
