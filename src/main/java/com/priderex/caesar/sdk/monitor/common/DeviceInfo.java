/*
 * Passes the root check through to RootUtil unchanged.
 */
package com.priderex.caesar.sdk.monitor.common;

import com.priderex.caesar.sdk.util.RootUtil;

public class DeviceInfo {

    public static boolean isRootSystem() {
        return RootUtil.isRootSystem();
    }
}
