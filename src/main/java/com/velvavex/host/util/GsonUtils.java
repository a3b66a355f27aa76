/*
 * Serializes and parses JSON through a single Gson instance that ensureGson creates on first use
 * and both public methods then share.
 */
package com.velvavex.host.util;

import com.google.gson.Gson;

public class GsonUtils {
    private static Gson gson;

    public static <T> String toJson(T src, Class<T> clazz) {
        ensureGson();
        return gson.toJson(src, clazz);
    }

    public static <T> T fromJson(String src, Class<T> clazz) {
        ensureGson();
        return gson.fromJson(src, clazz);
    }

    private static void ensureGson() {
        if (gson == null) {
            gson = new Gson();
        }
    }
}
