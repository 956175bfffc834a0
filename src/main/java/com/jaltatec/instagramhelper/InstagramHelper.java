/*
 * URL-encodes a string as UTF-8 and returns null for null input. If that fails, it retries with
 * the platform default charset, and if that also fails it returns the input unchanged.
 */
package com.jaltatec.instagramhelper;

import java.net.URLEncoder;

public class InstagramHelper {
    public static String urlEncode(String value) {
        if (value == null) {
            return null;
        }

        try {
            value = URLEncoder.encode(value, "utf-8");
        } catch (Throwable e) {
            e.printStackTrace();
            try {
                value = URLEncoder.encode(value);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return value;
    }
}
