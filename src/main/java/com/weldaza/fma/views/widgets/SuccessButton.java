/*
 * Tints the button background by enabled state and makes the text white. Disabled buttons show the
 * disabled colour and enabled ones the success colour.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.weldaza.mightypilates.R;

/**
 * The button that completes an action, such as buying: white text on the success colour, greyed out
 * while disabled.
 */
public class SuccessButton extends AppCompatButton {

    public SuccessButton(Context context) {
        this(context, null);
    }

    public SuccessButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A state list uses the first entry that matches. The negated enabled state must therefore
        // come before the empty catch-all, or the success colour would always win.
        int[][] states = {new int[]{-android.R.attr.state_enabled}, new int[]{}};
        int[] colors = {ContextCompat.getColor(context, R.color.disabledAction), ContextCompat.getColor(context, R.color.successAction)};
        ViewCompat.setBackgroundTintList(this, new ColorStateList(states, colors));
        setTextColor(ContextCompat.getColor(context, android.R.color.white));
    }
}
