/*
 * Holds one snapshot or freeze-frame record for a DTC: the DTC, failure type and status strings,
 * either a first-event flag or an event type depending on the constructor, a list of DID entries,
 * and an optional buffer dump, raw bytes and an incomplete flag. addSnapShotDID stores a null
 * converted value as the literal text "null" by adding a rebuilt copy that keeps the signal id.
 */
package com.melbevan.dsp.domain.vehicle.module.data;

import java.util.ArrayList;
import java.util.List;

public class DSPSnapShotData {

	private final String strDTC;
	private final String failureType;
	private final String statusByte;

	private boolean bFirstEvent = false;
	private List<DSPSnapShotDIDInfo> lstSnapDID = new ArrayList<DSPSnapShotDIDInfo>();
	private String bufferDump;
	/**
	 * Starts as an empty array, so getRawData never returns null; setRawData(null) throws
	 * NullPointerException because of the clone.
	 */
	private byte[] rawData = new byte[] {};

	private boolean incompleteFFData = false;
	
	private String eventType;

	/**
	 * Leaves eventType null.
	 */
	public DSPSnapShotData(String strValue, String failType, String status,
			boolean bFirstEvt) {

		failureType = failType;
		statusByte = status;
		strDTC = strValue;
		bFirstEvent = bFirstEvt;
	}

	/**
	 * Leaves bFirstEvent false.
	 */
	public DSPSnapShotData(String strValue, String failType, String status,String eveType) {

		failureType = failType;
		statusByte = status;
		strDTC = strValue;
		eventType = eveType;
	}

	public String getDTC() {

		return strDTC;
	}

	public String getFailureType() {

		return failureType;
	}

	public String getStatusByte() {

		return statusByte;
	}

	public boolean isFirstEventData() {

		return bFirstEvent;
	}

	public void addSnapShotDID(DSPSnapShotDIDInfo didInfo) {
		// The DTO's converted value is final, so a new DSPSnapShotDIDInfo is built with "null"
		// text instead of changing the given one.
		if( didInfo.getConvertedData() == null ) {
			DSPSnapShotDIDInfo modifiedDidInfo =
					new DSPSnapShotDIDInfo(didInfo.getDIDId(), didInfo.getRawData(), "null", didInfo.getUnitString(), didInfo.getDIDName());
			modifiedDidInfo.setSignalId(didInfo.getSignalId());
			lstSnapDID.add(modifiedDidInfo);
		}
		else {
			lstSnapDID.add(didInfo);
		}
	}

	public List<DSPSnapShotDIDInfo> getSnapShotDIDList() {

		// Returns the live list; clearSnapShotDIDList and caller changes both act on it.
		return lstSnapDID;
	}
	
	public void clearSnapShotDIDList() {

		lstSnapDID.clear();
	}

	public String getBufferDump() {
		return bufferDump;
	}

	public void setBufferDump(String bufferDump) {
		this.bufferDump = bufferDump;
	}

	public byte[] getRawData() {
		return rawData.clone();
	}

	public void setRawData(byte[] rawData) {
		this.rawData = rawData.clone();
	}

	public boolean isIncompleteFFData() {
		return incompleteFFData;
	}

	public void setIncompleteFFData(boolean incompleteFFData) {
		this.incompleteFFData = incompleteFFData;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

}
