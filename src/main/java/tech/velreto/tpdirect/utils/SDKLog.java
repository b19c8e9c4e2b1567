package tech.velreto.tpdirect.utils;

import android.util.Log;

/**
 * The SDK's log. Messages go to the Android log under the caller's tag.
 */
public class SDKLog {

    /**
     * Debug level, below the error level used by e.
     */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
