/*
 * Immutable record that pairs a node address with three strings: the node's value, the DTC format
 * service value and an override value. Nothing here compares them or chooses between them.
 */
package com.melbevan.dsp.domain.vehicle.module.data;

public class DTCFormatMismatchInfo {

	
private final int nodeAddress;
private final String nodeValue;
private final String dtcformatServiceValue;

private final String overrideValue;


public int getNodeAddress() {
	return nodeAddress;
}

public String getNodeValue() {
	return nodeValue;
}

public String getDtcformatServiceValue() {
	return dtcformatServiceValue;
}

public String getOverrideValue() {
	return overrideValue;
}

public DTCFormatMismatchInfo(int nodeAddress, String nodeValue, String dtcformatServiceValue, String overrideValue) {
	super();
	this.nodeAddress = nodeAddress;
	this.nodeValue = nodeValue;
	this.dtcformatServiceValue = dtcformatServiceValue;
	this.overrideValue = overrideValue;
}

}
