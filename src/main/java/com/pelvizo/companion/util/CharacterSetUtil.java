package com.pelvizo.companion.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Character sets the app reads and writes text with.
 */
public final class CharacterSetUtil {

    public static final Charset UTF_8 = StandardCharsets.UTF_8;

    private CharacterSetUtil() {
    }
}
