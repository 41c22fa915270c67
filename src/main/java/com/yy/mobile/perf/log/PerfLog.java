/*
 * Thin forwarders to android.util.Log; note that e takes the throwable before the message while w
 * takes it after.
 */
package com.yy.mobile.perf.log;

import android.util.Log;

public final class PerfLog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, Throwable throwable, String msg) {
        Log.e(tag, msg, throwable);
    }

    public static void w(String tag, String msg, Throwable throwable) {
        Log.w(tag, msg, throwable);
    }
}
