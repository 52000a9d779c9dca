/*
 * Decodes raw odometer bytes as a big-endian hex number whose last decimal digit is treated as a
 * tenth. The VW and JMC methods then rescale the decoded value in place.
 */
package com.melbevan.dsp.domain.vehicle.module.data;

import java.util.Locale;

public class OdometerReading {

	private byte[] value;
	private double  decodedValue;
	
	public OdometerReading(byte[] value) {
		this.value = value.clone();

		StringBuilder sb = new StringBuilder();

		// format code
		for (byte b : value ) {
			sb.append(String.format("%02x", b & 0xFF));
		}

		String dataString = sb.toString().toUpperCase(Locale.ENGLISH);
		// Fits at most four bytes below 0x80000000; an empty array or a larger value makes
		// parseInt throw NumberFormatException.
		int dataInteger = Integer.parseInt(dataString, 16);

		String decodedString = Integer.toString(dataInteger);
		// Puts a point before the last decimal digit: {01 02} gives 0x0102 = 258, "25.8" and then
		// 25.8.
		decodedString = decodedString.substring(0, decodedString.length() - 1)  + "."
				+ decodedString.substring(decodedString.length() - 1, decodedString.length());

		decodedValue = Double.parseDouble(decodedString);

	}
	public void setOdometerValueForVW()
	{
		// Removes the point from the decimal text: 25.8 gives 258.0, and 25.0 gives 250.0.
		String convertedValue = String.valueOf(decodedValue).replace(".", "");
		decodedValue = Double.parseDouble(convertedValue);
	}

	public void setOdometerValueForJMC()
    {
        // Scales by a tenth, for example 25.8 becomes about 2.58.
        decodedValue *= 0.1;
    }

	public byte[] getValue() {
		return value.clone();
	}

	public double getValueAsInteger() {

		return decodedValue;
	}

	public String getValueAsString() {

		return Double.toString(decodedValue);
	}

}
