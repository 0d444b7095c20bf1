/*
 * Mirrors Android's Log levels behind one static switch. The switch is off until enableLog is
 * called, and nothing in this class turns it off again. While it is on, each message goes to
 * Logcat and is also passed to Logger.getInstance() as "tag: msg".
 */
package com.privirix.qcsdk.util;

import android.util.Log;

public class QCLog {
    private static boolean logEnabled;

    public static void enableLog() {
        logEnabled = true;
    }

    public static void d(String tag, String msg) {
        if (logEnabled) {
            Log.d(tag, msg);
            Logger.getInstance().d(tag + ": " + msg);
        }
    }

    public static void i(String tag, String msg) {
        if (logEnabled) {
            Log.i(tag, msg);
            Logger.getInstance().i(tag + ": " + msg);
        }
    }

    public static void w(String tag, String msg) {
        if (logEnabled) {
            Log.w(tag, msg);
            Logger.getInstance().w(tag + ": " + msg);
        }
    }

    public static void e(String tag, String msg) {
        if (logEnabled) {
            Log.e(tag, msg);
            Logger.getInstance().e(tag + ": " + msg);
        }
    }
}
