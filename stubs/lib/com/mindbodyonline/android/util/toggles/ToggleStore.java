// Stand-in for the maker's feature-toggle store: toggles kept in the app's preferences.
package com.mindbodyonline.android.util.toggles;

import android.content.Context;
import android.content.SharedPreferences;

public class ToggleStore {

    private final SharedPreferences preferences;

    public ToggleStore(Context context) {
        preferences = context.getSharedPreferences("Toggles", Context.MODE_PRIVATE);
    }
}
