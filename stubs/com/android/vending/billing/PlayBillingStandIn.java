/*
 * Stand-in for Play's billing service and purchase screen (a billing service, not rebuilt). A run
 * binds it under the intent the payment screen uses. It answers unpaid: the purchase screen's
 * answer is "user cancelled" unless the run's own call to pay() has set a payment.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";
    /** Purchase tokens consumed, in order. */
    public final List<String> consumed = new ArrayList<>();
    private final Context context;
    private boolean paid;

    public PlayBillingStandIn(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Makes the next purchase a paid one. */
    public void pay() {
        paid = true;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent purchase = new Intent(PURCHASE_ACTION).putExtra("packageName", packageName).putExtra("sku", sku);
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    /**
     * What the purchase screen answers for the buy intent: the purchase data and its signature
     * when paid, else RESPONSE_CODE 1 (user cancelled).
     */
    public synchronized Intent answer(Intent purchase) throws JSONException {
        Intent result = new Intent();
        if (!paid) {
            return result.putExtra("RESPONSE_CODE", 1);
        }
        paid = false;
        String data = new JSONObject()
                .put("orderId", "GPA." + UUID.randomUUID())
                .put("packageName", purchase.getStringExtra("packageName"))
                .put("productId", purchase.getStringExtra("sku"))
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("purchaseToken", UUID.randomUUID().toString())
                .toString();
        return result.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", PurchaseSignature.sign(data));
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        if (purchaseToken == null || purchaseToken.isEmpty() || consumed.contains(purchaseToken)) {
            return 8;
        }
        consumed.add(purchaseToken);
        return 0;
    }
}
