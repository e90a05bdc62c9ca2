// Stand-in for the maker's logging library (core.logging): writes to android.util.Log.
package core.logging;

import android.util.Log;

public final class Logger {

    private static final String TAG = "FMA";

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger tag(String tag) {
        return new Logger(tag);
    }

    public static void log(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    public static void logError(Throwable error, String format, Object... args) {
        Log.e(TAG, format(format, args), error);
    }

    public void info(String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    public void error(Throwable error, String format, Object... args) {
        Log.e(tag, format(format, args), error);
    }

    private static String format(String format, Object... args) {
        return args == null || args.length == 0 ? format : String.format(format, args);
    }
}
