/*
 * Thin static wrappers that send library messages to android.util.Log at debug, warning or error
 * level, with a Throwable rendered as stack-trace text.
 */
package net.talveren.asdk.core;

import android.util.Log;

/**
 * The library's log, over android.util.Log.
 */
public class GLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        // String.valueOf turns a null msg into the text null before it is logged.
        Log.e(tag, String.valueOf(msg));
    }

    public static void printStackTrace(String tag, Throwable t) {
        Log.e(tag, Log.getStackTraceString(t));
    }
}
