package com.ralrero.lib;

import android.util.Log;

/**
 * The library's log front: each level hands on to android.util.Log with the caller's tag.
 */
public class Logger {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
