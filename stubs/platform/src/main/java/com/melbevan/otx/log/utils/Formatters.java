// Stand-in for the platform's log formatting helpers.
package com.melbevan.otx.log.utils;

public final class Formatters {

    private Formatters() {
    }

    public static String hex4uc(int value) {
        return String.format("%04X", value);
    }

    public static String hex(int value) {
        return "0x" + Integer.toHexString(value);
    }
}
