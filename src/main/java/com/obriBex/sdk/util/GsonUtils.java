/*
 * Turns objects into JSON through one shared Gson created in the static initializer, so toJson
 * never builds a new Gson.
 */
package com.obriBex.sdk.util;

import com.google.gson.Gson;

public class GsonUtils {
    private static Gson gson;

    static {
        if (gson == null) {
            gson = new Gson();
        }
    }

    /**
     * 序列化
     */
    public static String toJson(Object o) {
        if (gson != null) {
            return gson.toJson(o);
        } else {
            return null;
        }
    }
}
