/*
 * Static helpers that log SDK events to Firebase Analytics. Each one builds a Bundle of parameters
 * and passes it to the FirebaseAnalytics instance the caller supplies.
 */
package com.selrifen.v5;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.selrifen.v5.model.GMOUserLoginResult;

import org.json.JSONObject;

/**
 * Analytics events of the SDK.
 */
public class GMOFBEventTracking {

    /**
     * The caller supplies the event name, so this one helper serves several kinds of login; only
     * the user id is attached.
     */
    public static void trackEventLogin(FirebaseAnalytics firebaseAnalytics, String key, String userId) {
        Bundle params = new Bundle();
        params.putString("user_id", userId);
        firebaseAnalytics.logEvent(key, params);
    }

    public static void trackSignUp(FirebaseAnalytics firebaseAnalytics) {
        // Logged with an empty Bundle, so no user id goes with it.
        firebaseAnalytics.logEvent("sign_up", new Bundle());
    }

    public static void trackOpenPaymentView(FirebaseAnalytics firebaseAnalytics, GMOUserLoginResult user) {
        Bundle params = new Bundle();
        params.putString("user_id", user.getUserId());
        firebaseAnalytics.logEvent("open_payment_view", params);
    }

    public static void trackAppPurchase(FirebaseAnalytics firebaseAnalytics, GMOUserLoginResult user, JSONObject purchase) {
        Bundle params = new Bundle();
        params.putString("user_id", user.getUserId());
        // optString gives an empty string when the purchase JSON lacks productId or orderId, so
        // the event is still logged with those fields blank.
        params.putString("product_id", purchase.optString("productId"));
        params.putString("order_id", purchase.optString("orderId"));
        firebaseAnalytics.logEvent("app_purchase", params);
    }
}
