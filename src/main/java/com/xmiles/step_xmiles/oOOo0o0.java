package com.xmiles.step_xmiles;

public final class oOOo0o0 {
    private oOOo0o0() {
    }

    public static String OooOOOO(String s) {
        return StringDecoder.decode(s);
    }
}
