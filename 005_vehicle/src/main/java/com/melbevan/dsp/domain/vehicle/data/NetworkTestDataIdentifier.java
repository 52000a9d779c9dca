/*
 * Fixed table of data identifiers. Each constant pairs a 16-bit id with a data type and a byte
 * size. getDidByIdentifier maps a raw id back to its constant. All ids in the table are distinct,
 * so a lookup can match at most one constant.
 */
package com.melbevan.dsp.domain.vehicle.data;

import com.melbevan.dsp.domain.vehicle.data.module.did.DataType;

public enum NetworkTestDataIdentifier {

	did_41AE(0x41AE, DataType.ASCII, 20),
	did_61BB(0x61BB, DataType.UNSIGNED, 3),
	did_8033(0x8033, DataType.ASCII, 24),
	did_8060(0x8060, DataType.ASCII, 384),
	did_8061(0x8061, DataType.ASCII, 384),
	did_D704(0xD704, DataType.BYTES, 4),
	did_D705(0xD705, DataType.BYTES, 4),
	did_DC2F(0xDC2F, DataType.BYTES, 14),
	did_F122(0xF122, DataType.ASCII, 24),
	did_F141(0xF141, DataType.ASCII, 16),
	did_F1D0(0xF1D0, DataType.BYTES, 6),
	did_F1D1(0xF1D1, DataType.BYTES, 6),
	did_F111(0xF111, DataType.ASCII, 24),
	did_F113(0xF113, DataType.ASCII, 24),
	did_F124(0xF124, DataType.ASCII, 24),
	did_F162(0xF162, DataType.ENUMERATED, 1),
	did_F163(0xF163, DataType.ENUMERATED, 1),
	did_F188(0xF188, DataType.ASCII, 24),
	did_F191(0xF191, DataType.ASCII, 24),
	did_F108(0xF108, DataType.ASCII, 24),
	did_F120(0xF120, DataType.ASCII, 24),
	did_F121(0xF121, DataType.ASCII, 24),
	did_F125(0xF125, DataType.ASCII, 24),
	did_F18C(0xF18C, DataType.ASCII, 16),
	did_FD01(0xFD01, DataType.BYTES, 6),
	did_FD04(0xFD04, DataType.BYTES, 4),
	did_FD05(0xFD05, DataType.BYTES, 4),
	did_FD0D(0xFD0D, DataType.BYTES, 1),

	did_F10A(0xF10A, DataType.ASCII, 24),
	did_F16B(0xF16B, DataType.ASCII, 24),
	did_F16C(0xF16C, DataType.ASCII, 24),
	did_F16D(0xF16D, DataType.ASCII, 24),
	did_F16E(0xF16E, DataType.ASCII, 24),
	did_F17D(0xF17D, DataType.ASCII, 24),
	did_F129(0xF129, DataType.ASCII, 24),
	did_F12A(0xF12A, DataType.ASCII, 24),
	did_F12B(0xF12B, DataType.ASCII, 24),
	did_F12D(0xF12D, DataType.ASCII, 24),
	did_F12E(0xF12E, DataType.ASCII, 24),
	did_F12F(0xF12F, DataType.ASCII, 24),
	did_F130(0xF130, DataType.ASCII, 24),
	did_F132(0xF132, DataType.ASCII, 24),
	did_F133(0xF133, DataType.ASCII, 24),
	did_F134(0xF134, DataType.ASCII, 24),
	did_F136(0xF136, DataType.ASCII, 24),
	did_F145(0xF145, DataType.ASCII, 16),
	did_F17F(0xF17F, DataType.ASCII, 16),
	did_F14A(0xF14A, DataType.ASCII, 17),
	did_F190(0xF190, DataType.ASCII, 24),

	did_E21A(0xE21A, DataType.ASCII, 4),
	did_E217(0xE217, DataType.ASCII, 4),
	did_E219(0xE219, DataType.ASCII, 2),
	did_E610(0xE610, DataType.ASCII, 24),
	did_E611(0xE611, DataType.ASCII, 24),
	did_E612(0xE612, DataType.ASCII, 1);

	/**
	 * Numeric id as written in the constant, for example 0xF190 for did_F190; it is the only field
	 * compared by getDidByIdentifier.
	 */
	private int identifier;
	private DataType type;
	/**
	 * Length in bytes as declared per constant, ranging here from 1 (did_F162) to 384 (did_8060,
	 * did_8061); getSize returns it unchanged.
	 */
	private int byteSize;

	NetworkTestDataIdentifier(int identifier, DataType type, int byteSize) {
		this.identifier = identifier;
		this.type = type;
		this.byteSize = byteSize;
	}

	public int getIdentifier() {
		return identifier;
	}

	public DataType getType() {
		return type;
	}

	public int getSize()
	{
		return byteSize;
	}

	/**
	 * Scans values() in declaration order and returns the constant whose id equals the argument.
	 * For example, 0xF14A returns did_F14A, while an id not in the table, or any value above
	 * 0xFFFF, returns null, so callers must check the result.
	 */
	public static NetworkTestDataIdentifier getDidByIdentifier(int identifier){
		for(NetworkTestDataIdentifier did: NetworkTestDataIdentifier.values()){
			if(did.identifier == (identifier)) {
				return did;
			}
		}
		return null;
	}

}
