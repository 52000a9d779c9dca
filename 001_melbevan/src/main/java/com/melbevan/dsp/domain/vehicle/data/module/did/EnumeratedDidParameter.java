/*
 * Decodes DID bytes by matching their numeric value against a list of enumerated members, then
 * turns the matched member's description id into text through a pluggable decoder. Equality and
 * hash codes cover only the members. The decoder is transient and is set to null on
 * deserialization, so a deserialized copy needs setDecoder before decode is called.
 */
package com.melbevan.dsp.domain.vehicle.data.module.did;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.math.BigInteger;
import java.util.List;

public class EnumeratedDidParameter implements DidParameter {
	private static final long serialVersionUID = -6499268891521825652L;
	private List<EnumValue> members;
	private transient EnumeratedDidParameterDecoder decoder;

	private EnumeratedDidParameter() {
	}

	public EnumeratedDidParameter(List<EnumValue> enumParam, EnumeratedDidParameterDecoder decoder) {
		this.decoder = decoder;
		setMembers(enumParam);
	}

	public List<EnumValue> getMembers() {
		return members;
	}

	public void setMembers(List<EnumValue> members) {
		this.members = members;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((members == null) ? 0 : members.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof EnumeratedDidParameter)) {
			return false;
		}
		EnumeratedDidParameter other = (EnumeratedDidParameter) obj;
		if (members == null) {
			if (other.members != null)
				return false;
		} else if (!members.equals(other.members)) {
			return false;
		}
		return true;
	}

	/**
	 * The bytes are one unsigned big-endian number (empty data reads as 0). Returns null if no
	 * member matches, and the first matching member wins.
	 */
	@Override
	public String decode(byte[] data) {

		// longValue keeps only the low 64 bits, so data longer than eight bytes loses its
		// high-order bytes.
		long value = new BigInteger(1, data).longValue();
		// Three spellings of the value are compared with each member's value, ignoring case. For
		// the bytes {0x1A} they are "0x1a", "26" and "0x001a". The widths are only minimums, so
		// 0x1234 gives "0x1234" for both hex forms.
		String valHex = String.format("0x%02x", value);
		String valDec = String.format("%d", value);
		String valbyte = String.format("0x%04x", value);
		for (EnumValue val : members) {
			if (valHex.equalsIgnoreCase(val.getValue()) || valDec.equalsIgnoreCase(val.getValue())
					|| val.getValue().equalsIgnoreCase(valbyte))
				return decoder.decode(val.getDescriptionId());
		}
		return null;
	}

	public void setDecoder(EnumeratedDidParameterDecoder decoder) {
		this.decoder = decoder;
	}

	public EnumeratedDidParameterDecoder getDecoder() {
		return decoder;
	}

	/* Handle de-serialization */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		this.decoder = null;
	}
}
