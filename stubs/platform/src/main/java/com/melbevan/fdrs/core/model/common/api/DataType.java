// Stand-in for the platform's GMRDB data type; its name and text are lower case ("ascii", "bytes").
package com.melbevan.fdrs.core.model.common.api;

import java.util.Locale;

public enum DataType {
    SIGNED, UNSIGNED, ENUMERATED, ASCII, BYTES;

    public String getName() {
        return name().toLowerCase(Locale.ENGLISH);
    }

    @Override
    public String toString() {
        return getName();
    }
}
