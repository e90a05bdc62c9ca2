/*
 * Stores a checked flag and pushes it down to every Checkable view it contains, searching nested
 * groups; toggle and setChecked both take this path. setRadio walks the tree the same way and
 * gives every CompoundButton the platform radio drawable.
 */
package com.weldaza.fma.views.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

/**
 * A list row that a ListView can check: its checked state is passed on to the Checkable views it
 * holds (the row's check box).
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

    private boolean checked;

    public CheckableRelativeLayout(Context context) {
        super(context);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        setCheckedChildren(this, checked);
        // Lets drawables that depend on the checked state redraw.
        refreshDrawableState();
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    /** Shows the row's check box as a radio button, for a single choice. */
    public void setRadio() {
        setRadioChildren(this);
    }

    private static void setCheckedChildren(ViewGroup group, boolean checked) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // A Checkable child is set and not searched further. Only groups that are not
            // Checkable are searched.
            if (child instanceof Checkable) {
                ((Checkable) child).setChecked(checked);
            } else if (child instanceof ViewGroup) {
                setCheckedChildren((ViewGroup) child, checked);
            }
        }
    }

    private static void setRadioChildren(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Only the drawable changes; the checked state and click handling stay as they are.
            if (child instanceof CompoundButton) {
                ((CompoundButton) child).setButtonDrawable(android.R.drawable.btn_radio);
            } else if (child instanceof ViewGroup) {
                setRadioChildren((ViewGroup) child);
            }
        }
    }
}
