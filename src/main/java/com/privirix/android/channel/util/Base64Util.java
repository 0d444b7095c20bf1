/*
 * Encodes strings as single-line Base64 of their UTF-8 bytes, using android.util.Base64.
 */
package com.privirix.android.channel.util;

import android.util.Base64;

import java.nio.charset.Charset;

public class Base64Util {

    /** Base64 (no line breaks) of the UTF-8 bytes of s; null for null. */
    public static String stringToBase64(String s) {
        if (s == null) return null;
        return Base64.encodeToString(s.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }
}
