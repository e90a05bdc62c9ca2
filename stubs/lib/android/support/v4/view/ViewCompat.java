// Stand-in for the support library's ViewCompat, which Iconify's widgets call (a Jetifier build step
// would rename it to AndroidX): hands the two calls on to AndroidX's ViewCompat.
package android.support.v4.view;

import android.view.View;

public final class ViewCompat {

    private ViewCompat() {
    }

    public static boolean isAttachedToWindow(View view) {
        return androidx.core.view.ViewCompat.isAttachedToWindow(view);
    }

    public static void postOnAnimation(View view, Runnable action) {
        androidx.core.view.ViewCompat.postOnAnimation(view, action);
    }
}
