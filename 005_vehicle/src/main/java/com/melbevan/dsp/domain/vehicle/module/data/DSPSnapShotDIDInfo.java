package com.melbevan.dsp.domain.vehicle.module.data;

import com.melbevan.otx.services.user.config.SignalId;

/**
 * Holds one DID value taken from a snapshot: id, name, unit, converted string and raw bytes, all
 * fixed at construction. The signal id is the only mutable field and is set after construction.
 * Raw bytes are copied both on the way in and on the way out.
 */
public class DSPSnapShotDIDInfo {

	private final String strConvData;
	private final byte[] rawBytes;
	private final int didID;
	private final String strUnit;
	private final String strName;
	private SignalId signalId;

	public DSPSnapShotDIDInfo(int id, byte[] raw, String strValue,
			String sUnit, String sName) {

		rawBytes = raw.clone();
		strConvData = strValue;
		didID = id;
		strUnit = sUnit;
		strName = sName;
	}

	public String getConvertedData() {

		return strConvData;
	}

	public byte[] getRawData() {

		return rawBytes.clone();
	}

	public int getDIDId() {

		return didID;
	}

	public String getUnitString() {

		return strUnit;
	}

	public String getDIDName() {

		return strName;
	}

	public SignalId getSignalId() {
		return signalId;
	}

	public void setSignalId(SignalId signalId) {
		this.signalId = signalId;
	}
}
