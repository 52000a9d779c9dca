/*
 * Holds the result of one PID read: module and PID addresses, the converted string, raw bytes and
 * unit, all fixed at construction, plus a negative response code that defaults to success and can
 * be set later. Raw bytes are copied both on the way in and on the way out, so callers cannot
 * change the stored array; a null raw array makes the constructor throw NullPointerException.
 */
package com.melbevan.dsp.domain.vehicle.module.data;

import com.melbevan.dsp.domain.vehicle.comms.uds.NegativeResponseCode;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class DSPReadPIDData {

	private final int nPIDAddr;
	private final String convValue;
	private final byte[] rawValue;
	private final int nModuleAddr;
	private final String unitStr;

	/**
	 * Stays success unless setNRC is called.
	 */
	private NegativeResponseCode negRespCode = NegativeResponseCode.success;

	public DSPReadPIDData(int nModuleAddress, int nPIDAddress,
			String cnvValue, byte[] rawVal, String unit) {

		convValue = cnvValue;
		rawValue = rawVal.clone();
		nPIDAddr = nPIDAddress;
		nModuleAddr = nModuleAddress;
		unitStr = unit;
	}

	@SuppressFBWarnings(value = "NM_CONFUSING")
	public int getModuleAddr() {
		return nModuleAddr;
	}

	public int getPIDAddress() {
		return nPIDAddr;
	}

	public byte[] getRawByte() {

		return rawValue.clone();
	}

	public String getConvertedValue() {

		return convValue;
	}

	public String getUnitValue() {

		return unitStr;
	}

	public void setNRC(NegativeResponseCode negativeResponseCode){

	this.negRespCode = negativeResponseCode;
	}

	public NegativeResponseCode getNRC(){

		return this.negRespCode;
	}
}
