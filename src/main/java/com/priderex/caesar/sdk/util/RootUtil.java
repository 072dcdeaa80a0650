/*
 * Looks for a file named su in a fixed list of folders and stops at the first hit.
 */
package com.priderex.caesar.sdk.util;

import java.io.File;

public class RootUtil {

    private static final String[] SU_FOLDERS = {"/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/",
            "/vendor/bin/", "/su/bin/"};

    /**
     * @return true when an su binary stands in one of the usual system folders
     */
    public static boolean isRootSystem() {
        for (String folder : SU_FOLDERS) {
            // Only existence is tested, not whether the file can run; exists() is also false when
            // the folder cannot be read.
            if (new File(folder + "su").exists()) {
                return true;
            }
        }
        return false;
    }
}
