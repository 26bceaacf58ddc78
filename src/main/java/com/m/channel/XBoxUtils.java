/*
 * Encodes text for BlockWriter as standard Base64 of its UTF-8 bytes; for example, "ab" becomes
 * "YWI=".
 */
package com.m.channel;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encoding of the data BlockWriter stores in an APK.
 */
public class XBoxUtils {

    /**
     * Base64 of the UTF-8 bytes.
     */
    public static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
