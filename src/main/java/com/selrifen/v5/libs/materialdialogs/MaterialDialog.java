/*
 * Builds an AlertDialog from a custom view and an optional negative button. The Builder collects
 * the settings and build() applies them in one pass.
 */
package com.selrifen.v5.libs.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ScrollView;

/**
 * A dialog around a custom view, with a negative button that closes it.
 */
public class MaterialDialog extends AlertDialog {

    private MaterialDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private View customView;
        private boolean wrapInScrollView;
        /**
         * A string resource id, where 0 means no negative button.
         */
        private int negativeText;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder customView(View view, boolean wrapInScrollView) {
            this.customView = view;
            this.wrapInScrollView = wrapInScrollView;
            return this;
        }

        public Builder negativeText(int negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public MaterialDialog build() {
            MaterialDialog dialog = new MaterialDialog(context);
            View view = customView;
            // Wrapping puts the custom view inside a new ScrollView so tall content can scroll.
            // The view must have no parent yet, or addView throws.
            if (wrapInScrollView) {
                ScrollView scrollView = new ScrollView(context);
                scrollView.addView(customView);
                view = scrollView;
            }
            dialog.setView(view);
            if (negativeText != 0) {
                // With a null listener, the button still dismisses the dialog when clicked.
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(negativeText),
                        (DialogInterface.OnClickListener) null);
            }
            return dialog;
        }
    }
}
