/*
 * Builds a packeted DID as long as the given data, adds one unsigned subfield covering bits msb to
 * lsb and checks the bytes it extracts and their decimal text.
 */
package com.melbevan.dsp.domain.vehicle.module.did;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melbevan.dsp.domain.vehicle.data.module.did.DataType;
import com.melbevan.dsp.domain.vehicle.data.module.did.DidType;

import org.junit.jupiter.api.Test;

/** A subfield of a packeted DID keeps its bits as whole bytes, also when its value has an odd number of hex digits. */
class SubfieldTest {

    private static Subfield extract(int msb, int lsb, byte... didData) {
        DataIdentifier did = new DataIdentifier(null, 0xDD01, false, DidType.PACKETED, (short) didData.length);
        Subfield subfield = new Subfield(did, msb, lsb, "FIELD", DataType.UNSIGNED, null);
        subfield.setDidData(didData);
        return subfield;
    }

    @Test
    void oddDigitCountKeepsTheLastDigit() {
        // Bits 15 to 0 of 0x0123 are hex 123, an odd digit count, yet both bytes are kept and read
        // as 291.
        Subfield subfield = extract(15, 0, (byte) 0x01, (byte) 0x23);
        assertArrayEquals(new byte[] {0x01, 0x23}, subfield.getData());
        assertEquals("291", subfield.getDataFormatted());
        // 0x8000012C read unsigned is 2147483648 plus 300, so the top bit does not make it
        // negative.
        assertEquals("2147483948", extract(31, 0, (byte) 0x80, (byte) 0x00, (byte) 0x01, (byte) 0x2C).getDataFormatted());
    }

    @Test
    void evenDigitCountAndSingleDigit() {
        // Bits 11 to 4 of 0x1234 are the middle digits 23.
        assertArrayEquals(new byte[] {0x23}, extract(11, 4, (byte) 0x12, (byte) 0x34).getData());
        // Bits 3 to 0 of 0xF5 give the single digit 5, kept as one byte.
        assertArrayEquals(new byte[] {0x05}, extract(3, 0, (byte) 0xF5).getData());
    }
}
