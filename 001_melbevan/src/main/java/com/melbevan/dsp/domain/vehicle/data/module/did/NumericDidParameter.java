/*
 * Turns the raw bytes of a DID into scaled decimal text. Each constructor takes numerator,
 * denominator, offset and unit from its parameter source and precomputes the factor numerator /
 * denominator through initializeCodec. The two public ones also copy the range bounds. decode
 * reads the bytes as one integer, signed or unsigned by data type, multiplies it by that factor
 * and adds the offset. Unit and range take part in equality but not in decoding.
 */
package com.melbevan.dsp.domain.vehicle.data.module.did;

import com.melbevan.fdrs.comms.rnd.model.mdl2.api.NumParameter;
import com.melbevan.fdrs.core.model.common.api.NumericParameters;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.Objects;

/**
 * Linear scaling of a raw number: value = raw * numerator / denominator + offset. The raw bytes
 * are one big-endian number, two's complement when the data type is SIGNED.
 */
public class NumericDidParameter implements DidParameter {
	private static final long serialVersionUID = 4391870154367926405L;
	private long numerator = 1;
	private long denominator = 1;
	private float offset;
	private BigDecimal rangeLow;
	private BigDecimal rangeHigh;
	private String unit = "";
	private DataType dataType = DataType.UNSIGNED;
	/**
	 * Transient, so it is null after deserialization; decode rebuilds it on first use instead of
	 * failing.
	 */
	private transient BigDecimal scale;

	public NumericDidParameter() {
	}

	public NumericDidParameter(NumParameter param, DataType dataType) {
		this(param.getNumerator(), param.getDenominator(), param.getOffset(), param.getUnits(), dataType);
		// The bounds are kept for equality only; decode never checks a value against them.
		this.rangeLow = new BigDecimal(param.getRangeLow());
		this.rangeHigh = new BigDecimal(param.getRangeHigh());
	}

	public NumericDidParameter(NumericParameters param, DataType dataType) {
		this(param.getNumerator(), param.getDenominator(), param.getOffset(), param.getUnits(), dataType);
		this.rangeLow = new BigDecimal(param.getRangeLow());
		this.rangeHigh = new BigDecimal(param.getRangeHigh());
	}

	private NumericDidParameter(long numerator, long denominator, float offset, String unit, DataType dataType) {
		this.numerator = numerator;
		this.denominator = denominator;
		this.offset = offset;
		// Callers test the unit text, so a missing unit reads as empty.
		this.unit = unit == null ? "" : unit;
		this.dataType = dataType;
		initializeCodec();
	}

	/**
	 * Fixes the factor numerator / denominator; call it after changing either. A denominator of 0
	 * (not given) counts as 1.
	 */
	public void initializeCodec() {
		// DECIMAL64 keeps 16 significant digits, so 1 / 4 gives exactly 0.25 while 1 / 3 is
		// rounded to 0.3333333333333333 rather than throwing for a non-terminating quotient.
		scale = new BigDecimal(numerator).divide(new BigDecimal(denominator == 0 ? 1 : denominator),
				MathContext.DECIMAL64);
	}

	/**
	 * Plain decimal text without trailing zeros ("25.5", "-40", "100"), or null for no data.
	 */
	@Override
	public String decode(byte[] data) {
		if (data == null || data.length == 0) {
			return null;
		}
		// Covers an instance created by the no-argument constructor or read back from a stream,
		// where the factor was never computed.
		if (scale == null) {
			initializeCodec();
		}
		// The one-argument BigInteger constructor reads two's complement, so {0xFF, 0xF6} becomes
		// -10; the signum form forces a positive reading, giving 65526.
		BigInteger raw = dataType == DataType.SIGNED ? new BigInteger(data) : new BigInteger(1, data);
		// Float.toString gives the short decimal text of the offset (-40.0), so the sum is not
		// polluted by the float's binary expansion. Example: raw 256 times 0.25 is 64, plus -40
		// gives 24.
		BigDecimal value = new BigDecimal(raw).multiply(scale).add(new BigDecimal(Float.toString(offset)));
		// stripTrailingZeros alone could print 100 as "1E+2"; toPlainString keeps it "100".
		return value.stripTrailingZeros().toPlainString();
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public void setNumerator(long numerator) {
		// Neither this setter nor setDenominator recomputes the factor; call initializeCodec
		// afterwards, or decode keeps the old one.
		this.numerator = numerator;
	}

	public void setDenominator(long denominator) {
		this.denominator = denominator;
	}

	public void setOffset(float offset) {
		this.offset = offset;
	}

	public void setRangeLow(BigDecimal rangeLow) {
		this.rangeLow = rangeLow;
	}

	public void setRangeHigh(BigDecimal rangeHigh) {
		this.rangeHigh = rangeHigh;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(numerator, denominator, offset, rangeLow, rangeHigh, unit, dataType);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof NumericDidParameter)) {
			return false;
		}
		NumericDidParameter other = (NumericDidParameter) obj;
		// Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, in line with
		// the hash. The derived factor is left out because it follows from numerator and
		// denominator.
		return numerator == other.numerator && denominator == other.denominator
				&& Float.compare(offset, other.offset) == 0 && Objects.equals(rangeLow, other.rangeLow)
				&& Objects.equals(rangeHigh, other.rangeHigh) && Objects.equals(unit, other.unit)
				&& dataType == other.dataType;
	}
}
