// Stand-in for the platform's set of J2534 flags.
package com.melbevan.etis.runtime.vci.j2534.api.service.params;

import java.util.LinkedHashSet;
import java.util.Set;

public class FlagSet<E extends Enum<E>> {
    private final Set<E> flags = new LinkedHashSet<>();

    public boolean add(E flag) {
        return flags.add(flag);
    }

    public boolean contains(E flag) {
        return flags.contains(flag);
    }

    @Override
    public String toString() {
        return flags.toString();
    }
}
