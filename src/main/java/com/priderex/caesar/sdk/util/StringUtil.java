/*
 * Helpers for the SDK's identifiers, its preferences file and report encryption. getDeviceId and
 * getUuid each return "" when their bit in versionType is clear. getUuid creates a random UUID
 * once and stores it in PREFS, so later calls return the same value. getParam reads a value of any
 * type from that same file.
 */
package com.priderex.caesar.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StringUtil {

    // The SDK's one preferences file.
    public static final String PREFS = "priderex_sdk";

    // The report cipher's AES key; the server holds the same one.
    private static final byte[] KEY = "PriderexCaesarK1".getBytes(StandardCharsets.UTF_8);

    public static String getDeviceId(Context context, int versionType) {
        // For example, versionType 2 has bit 1 clear, so no device id is read and "" is returned.
        if ((versionType & 1) == 0) {
            return "";
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getUuid(Context context, int versionType) {
        if ((versionType & 2) == 0) {
            return "";
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uuid = preferences.getString("uuid", null);
        // Only the first call writes. apply() stores the value in the background, while it is
        // already returned to the caller.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    public static Object getParam(Context context, String key, Object defaultObject) {
        // getAll returns the stored value whatever its type, so the caller casts it; a missing key
        // gives defaultObject.
        Object value = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getAll().get(key);
        return value == null ? defaultObject : value;
    }

    /**
     * @return the text AES-encrypted under the SDK's key, as Base64
     */
    public static String encrypted(String text) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        // NO_WRAP keeps the Base64 on one line, with no newline added.
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
