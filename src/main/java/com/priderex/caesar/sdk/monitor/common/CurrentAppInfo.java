/*
 * Describes the host app itself by passing its own package name to AppInfoProvider, so the result
 * has the same JSON fields.
 */
package com.priderex.caesar.sdk.monitor.common;

import android.content.Context;

import com.priderex.caesar.sdk.common.AppInfoProvider;

import org.json.JSONObject;

public class CurrentAppInfo {

    public JSONObject getCurrentAppInfo(Context context) {
        return new AppInfoProvider(context).getApp(context.getPackageName());
    }
}
