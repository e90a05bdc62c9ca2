/*
 * Subclasses LinearLayoutCompat without adding behaviour. Its three constructors pass their
 * arguments to the matching superclass ones, so it can be built in code or inflated from XML, with
 * or without a default style attribute.
 */
package com.weldaza.fma.views.widgets.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.LinearLayoutCompat;

/**
 * The app's LinearLayoutCompat; TextListView lays its rows out in one.
 */
public class MBLinearLayoutCompat extends LinearLayoutCompat {

    public MBLinearLayoutCompat(Context context) {
        super(context);
    }

    public MBLinearLayoutCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MBLinearLayoutCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
