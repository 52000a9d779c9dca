/*
 * Mutable holder for a module address, its vehicle network and a record number, passed around as
 * one value; the constructor sets all three and each setter later replaces one field.
 */
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;

public class ExtDtcIdentificationInput {

	private int moduleAdd;
	private VehicleNetwork protocol;
	private int recordNum;

	/**
	 * No argument is checked, so a null network is stored as given.
	 */
	public ExtDtcIdentificationInput(int moduleAddr, VehicleNetwork protocol, int recordNum) {
		this.moduleAdd = moduleAddr;
		this.protocol = protocol;
		this.recordNum = recordNum;
	}

	public int getModuleAdd() {
		return moduleAdd;
	}

	public void setModuleAdd(int moduleAdd) {
		this.moduleAdd = moduleAdd;
	}

	public VehicleNetwork getProtocol() {
		return protocol;
	}

	public void setProtocol(VehicleNetwork protocol) {
		this.protocol = protocol;
	}

	public int getRecordNum() {
		return recordNum;
	}

	public void setRecordNum(int recordNum) {
		this.recordNum = recordNum;
	}
}
