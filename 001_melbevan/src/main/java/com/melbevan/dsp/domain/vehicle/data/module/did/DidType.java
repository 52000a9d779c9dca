/*
 * Lists the DID layouts; getDidTypeforName matches a name case-insensitively and returns null
 * instead of throwing when the name is null or unknown.
 */
package com.melbevan.dsp.domain.vehicle.data.module.did;

import java.util.Locale;

public enum DidType {
    SINGLE_VALUE, PACKETED, BITMAPPED, DYNAMIC;

    public static DidType getDidTypeforName(String type) {
        try {
            if (type != null)
                return DidType.valueOf(type.toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException e) {
            return null;
        }
        return null;
    }
}
