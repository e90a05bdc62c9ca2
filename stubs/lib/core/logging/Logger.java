// Stand-in for the maker's logging library (core.logging): writes to android.util.Log.
package core.logging;

import android.util.Log;

public final class Logger {

    private static final String TAG = "FMA";

    private Logger() {
    }

    public static void log(String format, Object... args) {
        Log.d(TAG, args.length == 0 ? format : String.format(format, args));
    }
}
