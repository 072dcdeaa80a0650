/*
 * Looks up a package through the PackageManager and packs its name, label, version name and code,
 * and a Y/N system flag into a JSONObject. A failed lookup or JSON error yields an empty object
 * rather than a partial one.
 */
package com.priderex.caesar.sdk.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfoProvider {

    private final Context context;

    public AppInfoProvider(Context context) {
        this.context = context;
    }

    /**
     * @return the app's details, or an empty object for an unknown or null package
     */
    public JSONObject getApp(String packageName) {
        JSONObject app = new JSONObject();
        if (packageName == null) {
            return app;
        }
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            app.put("packageName", packageName);
            app.put("label", String.valueOf(info.applicationInfo.loadLabel(pm)));
            app.put("versionName", info.versionName);
            app.put("versionCode", info.versionCode);
            // FLAG_SYSTEM is a single bit of flags: a set bit gives "Y", anything else gives "N".
            app.put("isSystem", (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? "Y" : "N");
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            // This returns a fresh object, not app, so a failure after some puts never hands back
            // half-filled details.
            return new JSONObject();
        }
        return app;
    }
}
