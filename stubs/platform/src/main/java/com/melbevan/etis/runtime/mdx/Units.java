// Stand-in for the platform's unit table: gives the unit known under a name, or null for an unknown one.
package com.melbevan.etis.runtime.mdx;

import java.util.Set;

public final class Units {
    private static final Set<String> KNOWN = Set.of("%", "V", "A", "mA", "km", "km/h", "rpm", "s", "ms",
            "kPa", "Pa", "degC", "deg", "Nm", "g/s", "l", "l/h");

    private Units() {
    }

    public static Object get(String name) {
        return name != null && KNOWN.contains(name) ? name : null;
    }
}
