/*
 * Reads this process's own /proc files to spot a tracer, and to spot libraries or dex code mapped
 * in from outside the TRUSTED folders. isDebugging reads the TracerPid line of /proc/self/status.
 * Both hook getters share mappedFiles, which scans /proc/self/maps, skips TRUSTED paths and keeps
 * paths ending in one of the given suffixes. Every read goes through readLines, so an unreadable
 * file counts as empty.
 */
package com.priderex.caesar.sdk.common;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class NativeStoreStrategy {

    // Where the system and the installed apps keep their code; what is mapped from elsewhere counts as a hook.
    private static final String[] TRUSTED = {"/system/", "/system_ext/", "/vendor/", "/product/", "/apex/",
            "/data/app/", "/data/dalvik-cache/"};

    public static boolean isDebugging() {
        for (String line : readLines("/proc/self/status")) {
            if (line.startsWith("TracerPid:")) {
                // A non-zero pid means some process is tracing this one; "TracerPid:\t0" trims to
                // "0" and gives false.
                return !line.substring("TracerPid:".length()).trim().equals("0");
            }
        }
        return false;
    }

    public static String getSoHooks() {
        return mappedFiles(".so");
    }

    public static String getDexHooks() {
        return mappedFiles(".dex", ".jar", ".apk", ".odex");
    }

    private static String mappedFiles(String... endings) {
        // A library is mapped in several segments, so the LinkedHashSet counts each path once, in
        // first-seen order, e.g. "/data/local/tmp/a.so,/sdcard/b.so"; nothing found gives "".
        Set<String> found = new LinkedHashSet<>();
        for (String line : readLines("/proc/self/maps")) {
            // The path is taken as the text after the last space; a line without a path yields a
            // piece that ends in none of the suffixes.
            String path = line.substring(line.lastIndexOf(' ') + 1);
            if (isTrusted(path)) {
                continue;
            }
            for (String ending : endings) {
                if (path.endsWith(ending)) {
                    found.add(path);
                }
            }
        }
        return TextUtils.join(",", found);
    }

    private static boolean isTrusted(String path) {
        for (String folder : TRUSTED) {
            if (path.startsWith(folder)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> readLines(String file) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            // The failure is only printed; callers get an empty list, which reads as no tracer and
            // no hooks.
            e.printStackTrace();
        }
        return lines;
    }
}
