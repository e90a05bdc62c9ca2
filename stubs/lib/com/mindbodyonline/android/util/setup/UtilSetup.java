// Stand-in for the maker's utility library set-up: keeps the application context its helpers use.
package com.mindbodyonline.android.util.setup;

import android.app.Application;

public final class UtilSetup {

    private static Application application;

    private UtilSetup() {
    }

    public static void init(Application app) {
        application = app;
    }
}
