package com.melbevan.odyssey.diagnostics.msl;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for CONSTRAINT_YES_NO.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class. <p>
 * 
 * <pre>
 * &lt;simpleType name="CONSTRAINT_YES_NO">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="yes"/>
 *     &lt;enumeration value="no"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "CONSTRAINT_YES_NO")
@XmlEnum
public enum CONSTRAINTYESNO {

	@XmlEnumValue("yes")
	YES("yes"), @XmlEnumValue("no")
	NO("no");
	private final String value;

	CONSTRAINTYESNO(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Matching is exact and case-sensitive, so "Yes" or " yes" is rejected. A null argument
	 * matches no constant and also ends in the exception, with null as its message.
	 */
	public static CONSTRAINTYESNO fromValue(String v) {
		for (CONSTRAINTYESNO c : CONSTRAINTYESNO.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}

}
