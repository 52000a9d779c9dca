// Stand-in for the platform's text checks.
package com.melbevan.etis.util;

public final class ValidationUtils {

    private ValidationUtils() {
    }

    /** Null, empty or only white space. */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
