/*
 * Writes every SDK error line under one tag, which the tests read back through ShadowLog.
 */
package com.priderex.caesar.sdk.util.common;

import android.util.Log;

public class PriderexLogger {

    public static final String TAG = "PriderexSDK";

    public static void e(String msg) {
        // A VolleyError's message is often null, which Log.e refuses.
        Log.e(TAG, String.valueOf(msg));
    }
}
