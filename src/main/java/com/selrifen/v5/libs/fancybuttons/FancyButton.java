/*
 * A Button subclass with only the two-argument constructor that inflation from XML layouts calls.
 */
package com.selrifen.v5.libs.fancybuttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The SDK's styled button.
 */
public class FancyButton extends Button {

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
