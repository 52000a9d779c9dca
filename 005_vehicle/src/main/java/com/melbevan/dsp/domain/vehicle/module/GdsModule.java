/*
 * Module whose trouble-code request and read both go to the virtual network's communication
 * object, passing itself. The read then returns the module's shared code list, which
 * notifyMessageReceived fills as responses arrive and decodes according to the response's service
 * request.
 */
package com.melbevan.dsp.domain.vehicle.module;

import com.melbevan.dsp.domain.vehicle.VirtualNetwork;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.module.data.DiagnosticTroubleCode;
import com.melbevan.etis.vehicle.manufacturer.VehicleManufacturer;

import java.util.List;

public class GdsModule extends BaseModule {
	public GdsModule(VirtualNetwork virtualNetwork,
					 VehicleNetwork protocol,
					 String shortName,
					 int address,
					 boolean equipped,
					 VehicleManufacturer vehicleManufacturer) {
		super(virtualNetwork, protocol, shortName, address, equipped, vehicleManufacturer);
	}

	@Override
	public void requestDiagnosticTroubleCodes() throws VehicleCommsException {
		virtualNetwork.getVehicleCommunication().requestDiagnosticTroubleCodes(this);
	}

	@Override
	public List<DiagnosticTroubleCode> readDiagnosticTroubleCodes() throws VehicleCommsException {
		virtualNetwork.getVehicleCommunication().readDiagnosticTroubleCodes(this);
		// This is the live list, so it also holds codes decoded from earlier reads.
		return getDiagnosticTroubleCodes();
	}
}
