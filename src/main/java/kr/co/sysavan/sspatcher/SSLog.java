/*
 * Thin static pass-through to android.util.Log under the caller's tag; every level always logs,
 * since DEBUG is only a flag that other code reads.
 */
package kr.co.sysavan.sspatcher;

import android.util.Log;

/**
 * Logging front for the SDK, over android.util.Log. DEBUG switches on debug-only work such as
 * SSPush_GCM's device-token file.
 */
public class SSLog {
    /**
     * Public and mutable, off by default.
     */
    public static boolean DEBUG = false;

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
