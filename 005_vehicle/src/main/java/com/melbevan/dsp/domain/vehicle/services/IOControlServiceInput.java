/*
 * Parameters for an I/O control request to one module: address, network, data identifier, a
 * subfunction parameter array, a control state and a control mask. There are no setters, so all
 * values are fixed at construction.
 */
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.module.did.DataIdentifier;

public class IOControlServiceInput {

	private int moduleAddr;
	private VehicleNetwork protocol;
	private DataIdentifier dataIdentifier;
	private byte[] subfunctionParameter;
	private int controlState;
	private byte[] controlMask;

	public IOControlServiceInput(int modAddr, VehicleNetwork protocol, DataIdentifier dataIdentifier, byte[] subfunctionParameter, int controlState, byte[] controlMask) {
		this.moduleAddr = modAddr;
		this.protocol = protocol;
		this.dataIdentifier = dataIdentifier;
		// Both arrays are cloned on the way in and on the way out, so neither the caller nor a
		// reader can change the stored bytes; a null array throws NullPointerException here.
		this.subfunctionParameter = subfunctionParameter.clone();
		this.controlState = controlState;
		this.controlMask = controlMask.clone();
	}

	public byte[] getSubfunctionParameter() {
		return subfunctionParameter.clone();
	}

	public int getModuleAddr() {
		return moduleAddr;
	}

	public VehicleNetwork getProtocol() {
		return protocol;
	}

	/**
	 * Unlike the arrays, the data identifier is returned by reference.
	 */
	public DataIdentifier getDataIdentifier() {
		return dataIdentifier;
	}

	public int getControlState() {
		return controlState;
	}

	public byte[] getControlMask() {
		return controlMask.clone();
	}
}
