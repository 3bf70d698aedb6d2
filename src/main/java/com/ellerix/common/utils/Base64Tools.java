package com.ellerix.common.utils;

import java.util.Base64;

/**
 * Base64 helpers for the OSS services.
 */
public class Base64Tools {

    /**
     * Decodes Base64 text with the basic decoder.
     *
     * @param base64 Base64 text
     * @return the decoded bytes
     * @throws IllegalArgumentException if the text is not Base64
     */
    public static byte[] decode2Byte(String base64) {
        return Base64.getDecoder().decode(base64);
    }
}
