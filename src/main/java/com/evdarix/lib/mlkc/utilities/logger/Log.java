package com.evdarix.lib.mlkc.utilities.logger;

/** The library's log: hands on to android.util.Log. */
public final class Log {
    private Log() {
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }
}
