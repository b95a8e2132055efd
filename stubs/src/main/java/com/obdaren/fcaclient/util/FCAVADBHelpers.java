/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * Helpers for the vehicle account service's requests.
 */
package com.obdaren.fcaclient.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FCAVADBHelpers {

    private FCAVADBHelpers() {
    }

    /** The integrity key of a request: the SHA-256 of the given text, in lower-case hex. */
    public static String getDataSizeKey(String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
