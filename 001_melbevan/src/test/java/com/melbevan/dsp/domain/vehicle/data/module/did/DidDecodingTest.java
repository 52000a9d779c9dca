package com.melbevan.dsp.domain.vehicle.data.module.did;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melbevan.dsp.domain.vehicle.data.module.did.variablelength.DidJsonLoader;
import com.melbevan.dsp.domain.vehicle.data.module.did.variablelength.config.DidDefinition;
import com.melbevan.dsp.domain.vehicle.data.module.did.variablelength.config.DidDefinition.Parameter.ParameterCondition;
import com.melbevan.fdrs.comms.rnd.model.mdl2.api.AsciiParameters;
import com.melbevan.fdrs.comms.rnd.model.mdl2.api.NumParameter;
import com.melbevan.fdrs.comms.rnd.model.mdl2.pojo.AsciiParametersImpl;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

class DidDecodingTest {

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

	private static EnumValue state(String value, short descriptionId) {
		EnumValue v = new EnumValue();
		v.setValue(value);
		v.setDescriptionId(descriptionId);
		return v;
	}

	@Test
	void numericScalesRawValueAndKeepsUnit() {
		NumericDidParameter temp = new NumericDidParameter(num(1, 4, -40f, "degC"), DataType.UNSIGNED);
		assertEquals("24", temp.decode(new byte[] { 0x01, 0x00 }));
		assertEquals("degC", temp.getUnit());
		NumericDidParameter signed = new NumericDidParameter(num(1, 4, -40f, "degC"), DataType.SIGNED);
		assertEquals("-42.5", signed.decode(new byte[] { (byte) 0xFF, (byte) 0xF6 }));
	}

	@Test
	void numericWithoutDataHasNoValue() {
		assertNull(new NumericDidParameter(num(1, 1, 0f, "V"), DataType.UNSIGNED).decode(new byte[0]));
	}

	@Test
	void asciiDropsFillOnThePaddedSide() {
		AsciiParameters right = new AsciiParametersImpl();
		right.setAsciiFillValue("0x20");
		right.setJustification("right");
		assertEquals("AB1", new AsciiDidParameter(right).decode("  AB1".getBytes()));
		AsciiParameters left = new AsciiParametersImpl();
		left.setAsciiFillValue("0x00");
		left.setJustification("left");
		assertEquals("1FM", new AsciiDidParameter(left).decode(new byte[] { '1', 'F', 'M', 0, 0 }));
	}

	@Test
	void enumeratedReadsMultiByteValueWithTopBitUnsigned() {
		EnumeratedDidParameter p = new EnumeratedDidParameter(List.of(state("0x80", (short) 1), state("0x8001", (short) 2)),
				id -> "state" + id);
		assertEquals("state2", p.decode(new byte[] { (byte) 0x80, 0x01 }));
	}

	@Test
	void enumeratedValueWithoutDescriptionGivesNull() {
		EnumeratedDidParameter p = new EnumeratedDidParameter(List.of(state("0", (short) 1), state("1", (short) 2)),
				id -> "state" + id);
		assertNull(p.decode(new byte[] { 0x02 }));
	}

	@Test
	void variableLengthDidLaidOutByConfig() {
		DidDefinition f4ad = new DidJsonLoader().findDid("0xf4ad");
		byte[] data = { 0x01, 0x2C };
		DidDefinition.Variant variant = f4ad.getVariants().stream().filter(v -> v.matches(data)).findFirst().get();
		assertEquals(2, variant.getPayloadBytes());
		DidDefinition.Signal speed = variant.getSignals().get(0);
		assertEquals(14, speed.getMsb());
		ParameterCondition c = speed.getParameter().getMatchingCondition(data);
		NumericDidParameter p = new NumericDidParameter();
		p.setDenominator(c.getDenominator());
		p.setNumerator(c.getNumerator());
		p.setOffset(c.getOffset());
		p.setRangeLow(new BigDecimal(c.getRangeLow()));
		p.setRangeHigh(new BigDecimal(c.getRangeHigh()));
		p.setUnit(c.getUnit());
		p.setDataType(DataType.valueOf(speed.getDataType()));
		p.initializeCodec();
		assertEquals("30", p.decode(data));
		assertEquals("km/h", p.getUnit());
	}

	@Test
	void variableLengthDidShorterThanItsPayloadStillPicksTheVariant() {
		DidDefinition f4ad = new DidJsonLoader().findDid("0xF4AD");
		byte[] firstByteOnly = { (byte) 0x81 };
		DidDefinition.Variant variant = f4ad.getVariants().stream().filter(v -> v.matches(firstByteOnly)).findFirst().get();
		assertEquals("long", variant.getName());
		assertEquals(3, variant.getPayloadBytes());
	}
}
