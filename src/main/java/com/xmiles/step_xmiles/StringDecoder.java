/*
 * decode returns its argument unchanged, null included; the private constructor keeps the class
 * from being instantiated.
 */
package com.xmiles.step_xmiles;

/**
 * The hidden-string decoder. The strings are kept as they are: nothing is decoded.
 */
public final class StringDecoder {
    private StringDecoder() {
    }

    public static String decode(String s) {
        return s;
    }
}
