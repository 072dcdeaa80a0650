/*
 * Keeps one process-wide instance, which creates a single Volley RequestQueue on first request and
 * returns that same queue afterwards. Both getters are synchronized, so two concurrent first calls
 * cannot create two.
 */
package com.priderex.caesar.sdk.common;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class HmMobileClientStub {

    private static HmMobileClientStub instance;

    private RequestQueue requestQueue;

    public static synchronized HmMobileClientStub getInstant(Context context) {
        if (instance == null) {
            instance = new HmMobileClientStub();
        }
        return instance;
    }

    public synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            // The application context is used so that the long-lived queue does not hold whatever
            // Context the first caller passed.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }
}
