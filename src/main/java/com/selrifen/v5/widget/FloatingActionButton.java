package com.selrifen.v5.widget;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.selrifen.v5.commons.Util;

/**
 * The floating button's view: its content at a normal or small size. It takes the touches itself,
 * so the one who moves it sees the whole gesture.
 */
public class FloatingActionButton extends FrameLayout {

    private FloatingActionButton(Activity activity, View contentView, boolean useSmallSize) {
        super(activity);
        int size = Util.convertDPToPixels(activity, useSmallSize ? 40 : 56);
        addView(contentView, new FrameLayout.LayoutParams(size, size));
        setClickable(true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    public static class Builder {
        private final Activity activity;
        private View contentView;
        private boolean useSmallSize;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setContentView(View contentView, boolean useSmallSize) {
            this.contentView = contentView;
            this.useSmallSize = useSmallSize;
            return this;
        }

        public FloatingActionButton build() {
            return new FloatingActionButton(activity, contentView, useSmallSize);
        }
    }
}
