// Stand-in for the maker's feature toggles: holds the store the toggles are read from.
package com.mindbodyonline.android.util.toggles;

public final class Toggles {

    private static ToggleStore store;

    private Toggles() {
    }

    public static void init(ToggleStore toggleStore) {
        store = toggleStore;
    }
}
