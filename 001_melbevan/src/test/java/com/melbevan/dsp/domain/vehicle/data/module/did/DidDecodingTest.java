/*
 * Checks decoding of DID bytes by the numeric, ASCII and enumerated parameter classes. Small
 * helpers build a fixed NumParameter and enumerated states, and each test decodes a byte array and
 * compares the text or null it gets back.
 */
package com.melbevan.dsp.domain.vehicle.data.module.did;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melbevan.fdrs.comms.rnd.model.mdl2.api.AsciiParameters;
import com.melbevan.fdrs.comms.rnd.model.mdl2.api.NumParameter;
import com.melbevan.fdrs.comms.rnd.model.mdl2.pojo.AsciiParametersImpl;

import java.util.List;

import org.junit.jupiter.api.Test;

class DidDecodingTest {

	/**
	 * Anonymous source whose range bounds are always 0, since decoding does not use them.
	 */
	private static NumParameter num(long numerator, long denominator, float offset, String units) {
		return new NumParameter() {
			public long getNumerator() { return numerator; }
			public long getDenominator() { return denominator; }
			public float getOffset() { return offset; }
			public String getUnits() { return units; }
			public float getRangeLow() { return 0; }
			public float getRangeHigh() { return 0; }
		};
	}

	/**
	 * Only the description id is set; the translation key stays null.
	 */
	private static EnumValue state(String value, short descriptionId) {
		EnumValue v = new EnumValue();
		v.setValue(value);
		v.setDescriptionId(descriptionId);
		return v;
	}

	@Test
	void numericScalesRawValue() {
		NumericDidParameter temp = new NumericDidParameter(num(1, 4, -40f, "degC"), DataType.UNSIGNED);
		// {0x01, 0x00} is 256 unsigned; 256 times 1/4 is 64, minus 40 gives "24".
		assertEquals("24", temp.decode(new byte[] { 0x01, 0x00 }));
		NumericDidParameter signed = new NumericDidParameter(num(1, 4, -40f, "degC"), DataType.SIGNED);
		// 0xFFF6 signed is -10; -10 times 0.25 is -2.5, minus 40 gives "-42.5".
		assertEquals("-42.5", signed.decode(new byte[] { (byte) 0xFF, (byte) 0xF6 }));
	}

	@Test
	void numericWithoutDataHasNoValue() {
		// An empty array has no value at all, rather than decoding to the offset.
		assertNull(new NumericDidParameter(num(1, 1, 0f, "V"), DataType.UNSIGNED).decode(new byte[0]));
	}

	@Test
	void asciiDropsFillOnThePaddedSide() {
		AsciiParameters right = new AsciiParametersImpl();
		right.setAsciiFillValue("0x20");
		right.setJustification("right");
		// Right justification pads on the left, so the two leading space fill bytes are dropped.
		assertEquals("AB1", new AsciiDidParameter(right).decode("  AB1".getBytes()));
		AsciiParameters left = new AsciiParametersImpl();
		left.setAsciiFillValue("0x00");
		left.setJustification("left");
		// Left justification pads on the right, so the trailing zero bytes are dropped.
		assertEquals("1FM", new AsciiDidParameter(left).decode(new byte[] { '1', 'F', 'M', 0, 0 }));
	}

	@Test
	void enumeratedReadsMultiByteValueWithTopBitUnsigned() {
		EnumeratedDidParameter p = new EnumeratedDidParameter(List.of(state("0x80", (short) 1), state("0x8001", (short) 2)),
				id -> "state" + id);
		// 0x8001 is matched as 32769, not as a negative number, and the one-byte state 0x80 does
		// not match the two-byte answer.
		assertEquals("state2", p.decode(new byte[] { (byte) 0x80, 0x01 }));
	}

	@Test
	void enumeratedValueWithoutDescriptionGivesNull() {
		EnumeratedDidParameter p = new EnumeratedDidParameter(List.of(state("0", (short) 1), state("1", (short) 2)),
				id -> "state" + id);
		// Value 2 matches neither state, so no description exists and decode returns null.
		assertNull(p.decode(new byte[] { 0x02 }));
	}
}
