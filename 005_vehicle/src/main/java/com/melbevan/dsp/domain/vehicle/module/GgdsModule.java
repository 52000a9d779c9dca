/*
 * Module whose trouble-code request and read both go to the virtual network's communication
 * object, passing itself. The read returns the module's shared code list, which
 * notifyMessageReceived fills as responses arrive and decodes according to the response's service
 * request. One constructor also attaches a specification category.
 */
package com.melbevan.dsp.domain.vehicle.module;

import com.melbevan.dsp.domain.vehicle.VirtualNetwork;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.module.data.DiagnosticTroubleCode;
import com.melbevan.etis.vehicle.manufacturer.VehicleManufacturer;
import com.melbevan.service.vehicle.topology.node.SpecificationCategory;

import java.util.List;

public class GgdsModule extends BaseModule {
	public GgdsModule(VirtualNetwork virtualNetwork,
					  VehicleNetwork protocol,
					  String shortName,
					  int address,
					  boolean equipped,
					  VehicleManufacturer vehicleManufacturer) {
		super(virtualNetwork, protocol, shortName, address, equipped, vehicleManufacturer);
	}

	/**
	 * Same as the first constructor, then stores the given specification category through setSpec,
	 * after the base constructor has added its D100 identifier.
	 */
	public GgdsModule(VirtualNetwork virtualNetwork,
					  VehicleNetwork protocol,
					  String name,
					  int address,
					  boolean equipped,
					  VehicleManufacturer vehicleManufacturer,
					  SpecificationCategory spec) {
		super(virtualNetwork, protocol, name, address, equipped, vehicleManufacturer);
		setSpec(spec);
	}

	@Override
	public void requestDiagnosticTroubleCodes() throws VehicleCommsException {
		virtualNetwork.getVehicleCommunication().requestDiagnosticTroubleCodes(this);
	}

	@Override
	public List<DiagnosticTroubleCode> readDiagnosticTroubleCodes() throws VehicleCommsException {
		virtualNetwork.getVehicleCommunication().readDiagnosticTroubleCodes(this);
		// Returns the live list, including any codes kept from earlier reads, since nothing here
		// clears it.
		return getDiagnosticTroubleCodes();
	}

}
