/*
 * Maps the four converter kinds to the lowercase strings used as XML values. value() gives the
 * string for a constant, and fromValue reverses it by scanning values() in declaration order.
 */
package com.melbevan.odyssey.diagnostics.mdl2;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/** Custom Enum which represents the allowable converter types */
//CHECKSTYLE:OFF
@XmlType(name = "converter-type")
@XmlEnum
public enum ConverterType {

    @XmlEnumValue("numeric")
    NUMERIC("numeric"),
    @XmlEnumValue("enum")
    ENUM("enum"),
    @XmlEnumValue("ascii")
    ASCII("ascii"),
    @XmlEnumValue("bcd")
    BCD("bcd");
    private final String value;

    ConverterType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static ConverterType fromValue(String v) {
        for (ConverterType c: ConverterType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Any string with no match, including null because equals(null) is false, ends here as
        // IllegalArgumentException.
        throw new IllegalArgumentException(v);
    }

}
