/*
 * Thin static wrappers that pass each tagged debug, verbose or warning message straight to
 * android.util.Log.
 */
package jp.nornero.android.alice.common;

import android.util.Log;

/**
 * Log output of the wallpaper.
 */
public class Logging {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
