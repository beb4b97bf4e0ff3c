/*
 * Shows a text in a PopupWindow just below an anchor view. The Builder gathers the text, colors,
 * typeface and dismissal settings. show() creates the Tooltip, whose constructor builds the popup,
 * and then displays it right away or once the anchor is attached to a window. Display is always
 * posted to the anchor's message queue, so it runs after the pending layout pass.
 */
package com.selrifen.v5.libs.tooltip;

import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A text shown beside its anchor view, once the anchor is on screen.
 */
public class Tooltip {
    private final PopupWindow popupWindow;

    private Tooltip(Builder builder) {
        TextView textView = new TextView(builder.anchor.getContext());
        textView.setText(builder.text);
        textView.setTextColor(builder.textColor);
        textView.setTypeface(builder.typeface);
        // Padding values are raw pixels, not dp.
        textView.setPadding(16, 8, 16, 8);
        // The popup sizes itself to the text.
        popupWindow = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The background color comes from the builder. Left unset it is 0, a fully transparent
        // color.
        popupWindow.setBackgroundDrawable(new ColorDrawable(builder.backgroundColor));
        // When cancelable, a touch outside the popup dismisses it.
        popupWindow.setOutsideTouchable(builder.cancelable);
        if (builder.dismissOnClick) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                }
            });
        }
    }

    private void showBeside(final View anchor) {
        anchor.post(new Runnable() {
            @Override
            public void run() {
                // The window token is checked again at run time because the anchor may have been
                // detached between posting and running. A detached anchor is skipped rather than
                // shown against.
                if (anchor.getWindowToken() != null) {
                    popupWindow.showAsDropDown(anchor);
                }
            }
        });
    }

    public static class Builder {
        private final View anchor;
        /**
         * Both colors stay 0, transparent, unless set.
         */
        private int backgroundColor;
        private int textColor;
        /**
         * The typeface defaults to the system default.
         */
        private Typeface typeface = Typeface.DEFAULT;
        private CharSequence text;
        private boolean cancelable;
        private boolean dismissOnClick;

        public Builder(View anchor) {
            this.anchor = anchor;
        }

        public Builder setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder setTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setDismissOnClick(boolean dismissOnClick) {
            this.dismissOnClick = dismissOnClick;
            return this;
        }

        /**
         * Shows the tooltip beside the anchor as soon as the anchor is attached and laid out.
         */
        public Tooltip show() {
            final Tooltip tooltip = new Tooltip(this);
            if (anchor.isAttachedToWindow()) {
                // An anchor that is already attached is shown at once, still through post.
                tooltip.showBeside(anchor);
            } else {
                anchor.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View view) {
                        // The listener removes itself first, so a later reattach does not show the
                        // tooltip again.
                        view.removeOnAttachStateChangeListener(this);
                        tooltip.showBeside(view);
                    }

                    @Override
                    public void onViewDetachedFromWindow(View view) {
                    }
                });
            }
            // The returned Tooltip has no public methods, so callers cannot dismiss it through
            // this reference.
            return tooltip;
        }
    }
}
