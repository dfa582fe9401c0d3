/*
 * Forwards log calls to android.util.Log, but only while CommonInfo.isLog is true; when it is
 * false, every call returns without writing. Each level goes to the matching android.util.Log
 * method, and one error overload also passes a Throwable.
 */
package com.norvilix.common;

/**
 * Logging used across the app; writes to android.util.Log while CommonInfo.isLog is on.
 */
public class Log {

    public static void info(String tag, String msg) {
        if (CommonInfo.isLog) android.util.Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        if (CommonInfo.isLog) android.util.Log.d(tag, msg);
    }

    public static void warn(String tag, String msg) {
        if (CommonInfo.isLog) android.util.Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        if (CommonInfo.isLog) android.util.Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        if (CommonInfo.isLog) android.util.Log.e(tag, msg, tr);
    }
}
