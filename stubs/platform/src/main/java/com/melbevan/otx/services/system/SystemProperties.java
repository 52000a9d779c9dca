// Stand-in for the platform's system properties: read from the Java system property of the same name.
package com.melbevan.otx.services.system;

public final class SystemProperties {

    private SystemProperties() {
    }

    /** Null when not set. */
    public static String getProperty(SystemPropertyType type) {
        return System.getProperty(type.name());
    }
}
