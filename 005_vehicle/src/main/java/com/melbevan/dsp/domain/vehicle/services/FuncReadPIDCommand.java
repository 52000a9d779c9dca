/*
 * Command that gathers module and PID pairs into one functional multi-PID request and runs it on a
 * ServiceProcessor. execute makes two calls on the receiver: it starts the read with the
 * accumulated input, then fetches the results that the receiver holds.
 */
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.module.data.DSPReadPIDData;
import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.service.vehicle.topology.node.SpecificationCategory;

import java.util.List;

public class FuncReadPIDCommand extends AbstractCommand<ServiceProcessor, List<DSPReadPIDData>, VehicleCommsException> {

	/**
	 * Built with true, so the request is marked functional from the start.
	 */
	private ReadMultiplePIDsInput requestData = new ReadMultiplePIDsInput(true);

	public void addModuleForPIDRequest(VehicleNetwork vehicleNetworkType, int nodeAddress, SpecificationCategory spec, int nPIDAddr) {
		requestData.addReadPIDInputData(vehicleNetworkType, spec, nodeAddress, nPIDAddr);
	}

	@Override
	public List<DSPReadPIDData> execute(final ServiceProcessor receiver) throws VehicleCommsException {
		receiver.readRealTimeCurrent(requestData);
		// Results are read back from the receiver after the read rather than returned by it, so
		// these two calls must stay in this order.
		return receiver.getRealTimeCurrentData();
	}

}
