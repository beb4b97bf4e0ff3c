/*
 * Shows an error message to the user, either as a short toast or as a dialog closed by its OK
 * button.
 */
package com.selrifen.v5.commons;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

/**
 * Shows an error to the user.
 */
public class ErrorNotifier {

    public static void showErrorToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showErrorDialog(Context context, String message) {
        // The OK button has no listener, so it only dismisses the dialog and the caller gets no
        // notice.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
