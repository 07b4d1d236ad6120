package com.evdarix.lib.mlkc.utilities.logging;

import com.evdarix.lib.mlkc.utilities.logger.Log;

/** The app's name for the library's log. */
public final class Logger {
    private Logger() {
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
