package com.selrifen.v5.commons;

import android.content.Context;
import android.widget.Toast;

import com.selrifen.v5.R;

/**
 * Tells the user about in-app billing answers.
 */
public class BillingHelper {

    public static void displayMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * The message for a billing response code (1 cancelled ... 8 not owned).
     */
    public static void showResponseCode(Context context, int responseCode) {
        String[] messages = context.getResources().getStringArray(R.array.billing_response_codes);
        if (responseCode > 0 && responseCode < messages.length) {
            displayMessage(context, messages[responseCode]);
        } else {
            displayMessage(context, context.getString(R.string.com_gamota_error) + " (" + responseCode + ")");
        }
    }
}
