/*
 * Ties a menu view to a floating button. The constructor puts a click listener on the button that
 * first tells the optional NoticeClickCallback and then toggles the menu. openMenu adds the menu
 * as its own window, placed from the button's window position, and closeMenu removes it; the open
 * flag records which state holds, and the optional state listener hears each change after it
 * happens. The button must already be a window-manager window, since openMenu reads its layout
 * params as window params.
 */
package com.selrifen.v5.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * A menu view that a click on its button opens beside the button, in a window of its own, and a
 * second click closes.
 */
public class FloatingActionMenu {
    private final WindowManager windowManager;
    private final Item menuView;
    private final FloatingActionButton button;
    private final MenuStateChangeListener stateChangeListener;
    /**
     * True from addView in openMenu until removeView in closeMenu; the click listener reads it to
     * choose which of the two to call.
     */
    private boolean open;

    private FloatingActionMenu(Builder builder) {
        windowManager = (WindowManager) builder.activity.getSystemService(Context.WINDOW_SERVICE);
        menuView = builder.menuView;
        button = builder.button;
        stateChangeListener = builder.stateChangeListener;
        final FloatingButton.NoticeClickCallback callback = builder.callback;
        // build needs attachTo to have been called with a button, since the listener is set on it
        // here.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    callback.onClickMenu();
                }
                if (open) {
                    closeMenu();
                } else {
                    openMenu();
                }
            }
        });
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Opens the menu on the right of the button, or on its left when it would leave the screen.
     */
    public void openMenu() {
        WindowManager.LayoutParams buttonParams = (WindowManager.LayoutParams) button.getLayoutParams();
        // Not focusable, so key input and focus stay with the window beneath; the Item's width and
        // height are used as the window size in pixels.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(menuView.width, menuView.height,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        // Example: a button at x 1000 that is 147 px wide, a menu 300 px wide and a 1080 px screen
        // give 1147 + 300 > 1080, so the menu moves left to max(0, 1000 - 300) = 700; the max
        // keeps x from going below 0 near the left edge.
        params.x = buttonParams.x + button.getWidth();
        if (params.x + menuView.width > button.getResources().getDisplayMetrics().widthPixels) {
            params.x = Math.max(0, buttonParams.x - menuView.width);
        }
        // The menu's top lines up with the button's top.
        params.y = buttonParams.y;
        windowManager.addView(menuView.view, params);
        open = true;
        if (stateChangeListener != null) {
            stateChangeListener.onMenuOpened(this);
        }
    }

    public void closeMenu() {
        // Closing a menu that is already closed does nothing and does not call the listener.
        if (!open) {
            return;
        }
        windowManager.removeView(menuView.view);
        open = false;
        if (stateChangeListener != null) {
            stateChangeListener.onMenuClosed(this);
        }
    }

    /**
     * The menu's view together with the window size it gets, in pixels.
     */
    public static class Item {
        final View view;
        final int width;
        final int height;

        public Item(View view, int width, int height) {
            this.view = view;
            this.width = width;
            this.height = height;
        }
    }

    public interface MenuStateChangeListener {
        void onMenuOpened(FloatingActionMenu menu);

        void onMenuClosed(FloatingActionMenu menu);
    }

    public static class Builder {
        private final Activity activity;
        private Item menuView;
        private FloatingActionButton button;
        private FloatingButton.NoticeClickCallback callback;
        private MenuStateChangeListener stateChangeListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setMenuView(Item menuView) {
            this.menuView = menuView;
            return this;
        }

        public Builder attachTo(FloatingActionButton button, FloatingButton.NoticeClickCallback callback) {
            this.button = button;
            this.callback = callback;
            return this;
        }

        public Builder setStateChangeListener(MenuStateChangeListener stateChangeListener) {
            this.stateChangeListener = stateChangeListener;
            return this;
        }

        public FloatingActionMenu build() {
            return new FloatingActionMenu(this);
        }
    }
}
