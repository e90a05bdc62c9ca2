package com.weldaza.fma.views.widgets;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * A drawer icon drawn in its tint colour, and in the accent colour while pressed.
 */
public class IconLayerDrawable extends LayerDrawable {

    private int tintColor;
    private int accentColor;
    private int baseColor;

    public IconLayerDrawable(Drawable[] layers) {
        super(layers);
    }

    public void setTintColor(int tintColor) {
        this.tintColor = tintColor;
        applyColors();
    }

    public void setAccentColor(int accentColor) {
        this.accentColor = accentColor;
        applyColors();
    }

    /** The colour used while no tint colour is set. */
    public void setBaseColor(int baseColor) {
        this.baseColor = baseColor;
        applyColors();
    }

    private void applyColors() {
        int normal = tintColor != 0 ? tintColor : baseColor;
        setTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{}},
                new int[]{accentColor != 0 ? accentColor : normal, normal}));
    }
}
