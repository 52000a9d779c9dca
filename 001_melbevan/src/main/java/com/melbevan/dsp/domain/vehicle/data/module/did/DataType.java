/*
 * Maps a type name to one of a fixed set of data kinds, matching case-insensitively.
 */
package com.melbevan.dsp.domain.vehicle.data.module.did;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum DataType {
    SIGNED, UNSIGNED, ENUMERATED, BYTES, FLOAT, ASCII,BCD,DTC;

    private static final Logger LOG = LoggerFactory.getLogger(DataType.class);

    public static DataType getDataforName(String type) {
        try {
            if (type != null)
                return DataType.valueOf(type.toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException e) {
            LOG.error("IllegalArgumentException : ", e);
        }
        // Null or unrecognised names fall back to UNSIGNED, but only unrecognised ones are logged.
        return UNSIGNED;
    }
}
