/*
 * Builds the trash target that the floating button is dropped on: a 56 dp image inside a frame
 * padded by 16 dp on each side, so 88 dp square, centred horizontally in this view. The getters
 * hand out the image and the frame so that other code can change or measure them.
 */
package com.selrifen.v5.widget;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selrifen.v5.R;
import com.selrifen.v5.commons.Util;

/**
 * The trash the floating button is dropped on to hide it: an image in a padded frame.
 */
public class TrashView extends FrameLayout {
    private final FrameLayout trashFrame;
    private final ImageView imageView;

    public TrashView(Activity activity) {
        super(activity);
        int size = Util.convertDPToPixels(activity, 56);
        int padding = Util.convertDPToPixels(activity, 16);
        imageView = new ImageView(activity);
        // Set as the background, so the drawable is stretched to fill the 56 dp box.
        imageView.setBackgroundResource(R.drawable.com_gamota_ic_trash);
        trashFrame = new FrameLayout(activity);
        trashFrame.setPadding(padding, padding, padding, padding);
        trashFrame.addView(imageView, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        addView(trashFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
    }

    public ImageView getImageView() {
        return imageView;
    }

    public FrameLayout getTrashFrame() {
        return trashFrame;
    }
}
