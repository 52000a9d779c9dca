/*
 * Performs one UDS SecurityAccess exchange with a single module at its physical address, either
 * asking for a seed or sending a key, and returns the seed the helper parsed. The helper's seed
 * string is cleared at the start and read at the end, so ServiceProcessorHelper carries the result
 * from parseMessageReceived to the return. A negative answer from the target module becomes a
 * NegativeResponseException carrying the helper's NRC.
 */
package com.melbevan.dsp.domain.application.services;

import com.melbevan.dsp.domain.vehicle.comms.VehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.NegativeResponseException;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.services.SecurityAccesssInput;

import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityAccessService {
	private static final Logger LOG = LoggerFactory.getLogger(SecurityAccessService.class);

	private ServiceProcessorImpl serviceProcessorImpl;
	private final ServiceProcessorHelper serviceProcessorHelper;
	
    /**
     * Uses the shared ServiceProcessorImpl singleton for connections, message filtering and
     * incoming messages.
     */
    public SecurityAccessService(ServiceProcessorHelper serviceProcessorHelper) {
    	this.serviceProcessorImpl = ServiceProcessorImpl.getSingleton(null);
    	this.serviceProcessorHelper = serviceProcessorHelper;	
    }

	/**
	 * Sends UDS SecurityAccess (0x27) with the given sub-function, either to request a seed or to
	 * send a key, and returns the seed string the helper parsed from this request's answer (null
	 * when no module answered with one).
	 */
	public String requestSecurityAccess(SecurityAccesssInput securityInput) throws VehicleCommsException {
    // Cleared first so that a seed left over from an earlier exchange is not returned.
    serviceProcessorHelper.resetSecuritySeedStr();

    // The module address, written big-endian into four bytes, prefixes the payload, unlike Mode2
    // requests, which use the functional address.
    byte[] nodeAddress = ByteBuffer.allocate(4).putInt(securityInput.getModuleAddr()).array();
    VehicleNetwork protocol = securityInput.getVehicleNetworkProtocol();
    VehicleComms vehComms = serviceProcessorImpl.getCommObj(protocol);
    vehComms.connect(protocol);
    serviceProcessorImpl.moduleMsgFilterEnabled(protocol, securityInput.getModuleAddr());

    List<VehicleMessage> vehicleMessages = new ArrayList<VehicleMessage>();
    if (securityInput.isRequestSeed()) {
		    vehicleMessages.add(new VehicleMessage(protocol, new byte[] { nodeAddress[0], nodeAddress[1], nodeAddress[2],nodeAddress[3], (byte) 0x27, securityInput.getSubFunParameter() }));	    
		} else {
			// The key arrives as hex text, e.g. "0A1B2C" gives three bytes; the parser rejects
			// odd-length or non-hex text with IllegalArgumentException.
			byte[] key = DatatypeConverter.parseHexBinary(securityInput.getSecurityKey());
			// Keys of 16 or more bytes send exactly their first 16 bytes; shorter keys send their
			// first three.
			if(key.length >= 16) {
			vehicleMessages.add(new VehicleMessage(protocol, new byte[] { nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], (byte) 0x27, securityInput.getSubFunParameter(), key[0], key[1], key[2], key[3], key[4], key[5], key[6], key[7], key[8], key[9], key[10], key[11], key[12], key[13], key[14], key[15] }));
			} else {
				vehicleMessages.add(new VehicleMessage(protocol, new byte[] { nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], (byte) 0x27, securityInput.getSubFunParameter(), key[0], key[1], key[2] }));
			}
		}

        // Filled by parseMessageReceived with the (address, network) pairs that answered
        // negatively.
        Set<Map.Entry<Integer, VehicleNetwork>> negLocalRespondedModuleNodes = Collections
				.synchronizedSet(new HashSet<Map.Entry<Integer, VehicleNetwork>>());
		try {
    		
			vehComms.writeMessages(vehicleMessages, 500);
				
			List<VehicleMessage> messages = serviceProcessorImpl.flushIncomingMessages(protocol, 100, 100, 600);
			serviceProcessorHelper.parseMessageReceived(serviceProcessorImpl.getRespondedModuleNodes(), negLocalRespondedModuleNodes, messages, protocol);

		} catch (VehicleCommsException e) {
			// Only errors caused by a J2534Exception propagate. Other comms errors are logged, and
			// the method goes on to return the seed parsed from this request, or null.
			if (e.getCause() != null && e.getCause().getMessage() != null
					&& e.getCause().getMessage().contains("J2534Exception")) {
				LOG.error("Device Connection Failed ", e);
				throw e;
			} else {
				LOG.error("Error while requestSecurityAccess!!", e);
			}

		}
    // Checked even after a logged comms error. The entry matches any pair with the same address
    // and network, because Map.Entry equality compares both key and value.
    if (negLocalRespondedModuleNodes.contains(new AbstractMap.SimpleImmutableEntry<>(securityInput.getModuleAddr(), protocol)))  {
			throw new NegativeResponseException("DSP Negative Response Exception", serviceProcessorHelper.getSvcNRC() );
		}
		return serviceProcessorHelper.getSecuritySeedStr();
	}
}
