/*
 * Sends one input/output control request to a single module and parses its reply. requestIOControl
 * connects, enables the module filter, builds the request bytes from the input, writes them, and
 * flushes the incoming messages. It passes the replies to ServiceProcessorHelper with a
 * negative-response set that exists only for this call.
 */
package com.melbevan.dsp.domain.application.services;

import com.melbevan.dsp.domain.vehicle.comms.VehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.services.IOControlServiceInput;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IOControlService {
	private static final Logger LOG = LoggerFactory.getLogger(IOControlService.class);
	private ServiceProcessorImpl serviceProcessorImpl = ServiceProcessorImpl.getSingleton(null);
	private final ServiceProcessorHelper serviceProcessorHelper;

	public IOControlService(ServiceProcessorHelper serviceProcessorHelper) {
		this.serviceProcessorHelper = serviceProcessorHelper;
	}

	public void requestIOControl(IOControlServiceInput iocontrolInput) throws VehicleCommsException {
		byte[]nodeAddress = ByteBuffer.allocate(4).putInt(iocontrolInput.getModuleAddr()).array();
		int didAddress = iocontrolInput.getDataIdentifier().getId();
		// Only the low 16 bits of the id survive the short cast, written big-endian: 0xF190
		// becomes {0xF1, 0x90}, and 0x1F190 also gives {0xF1, 0x90}.
		byte[] didId = ByteBuffer.allocate(2).putShort((short) didAddress).array();
		VehicleNetwork protocol = iocontrolInput.getProtocol();
		VehicleComms vehComms = serviceProcessorImpl.getCommObj(protocol);
		vehComms.connect(protocol);
		serviceProcessorImpl.moduleMsgFilterEnabled(protocol, iocontrolInput.getModuleAddr());
		List<VehicleMessage> vehicleMessages = new ArrayList<VehicleMessage>();
		// The header is four address bytes, a fixed byte, then the two id bytes.
		byte[] requestData = new byte[] {nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x2F, didId[0], didId[1]};
		int controlStateInt = iocontrolInput.getControlState();
		byte[] controlState = ByteBuffer.allocate(2).putShort((short)controlStateInt).array();
		byte[] controlMask = iocontrolInput.getControlMask();
		byte[] subfunctionparam = iocontrolInput.getSubfunctionParameter();
		// Appended in this order: subfunction parameter, the two control-state bytes, then the
		// control mask. Commons-lang addAll returns a copy of the other array when one side is
		// null, so a null parameter or mask adds nothing.
		requestData = ArrayUtils.addAll(requestData,subfunctionparam);
		requestData = ArrayUtils.addAll(requestData,controlState);
		requestData = ArrayUtils.addAll(requestData,controlMask);

		VehicleMessage requestMessage = new VehicleMessage(protocol, requestData);
		vehicleMessages.add(requestMessage);
		// Local and discarded after the call, so negative responses parsed here are not kept.
		Set<Map.Entry<Integer, VehicleNetwork>> negLocalRespondedModuleNodes = Collections.synchronizedSet(new HashSet<Map.Entry<Integer, VehicleNetwork>>());
		try {
			vehComms.writeMessages(vehicleMessages, 500);
			List<VehicleMessage> messages = serviceProcessorImpl.flushIncomingMessages(protocol, 100, 100, 600);
			serviceProcessorHelper.parseMessageReceived(serviceProcessorImpl.getRespondedModuleNodes(), negLocalRespondedModuleNodes, messages, protocol);
		} catch (VehicleCommsException e) {
			// Only a failure whose cause message contains "J2534Exception" is rethrown; any other
			// comms failure is logged and the method returns normally.
			if(e.getCause() != null && e.getCause().getMessage() != null && e.getCause().getMessage().contains("J2534Exception"))
			{
				LOG.error("Device Connection Failed ", e);
				throw e;
			} else {
				LOG.error("Error while requestSecurityAccess!!", e);
			}
		}
	}
}
