/*
 * Sends diagnostic requests to vehicle modules and collects their replies over one of two
 * VehicleComms channels: DoIP traffic goes to one, every other network to the J2534 one. A request
 * path first connects the channel and starts a message filter for the target, then writes frames
 * made of a 4-byte big-endian address followed by service bytes. A read path sleeps briefly, then
 * polls or flushes the channel and matches replies by message id and service, or hands each
 * message to a module's notifyMessageReceived to accept or ignore. Multi-module paths group frames
 * by network and write one batch per network before a shared flush, then follow up on modules
 * still awaiting a pending response until a time limit. The class keeps no state of its own beyond
 * the two channels.
 */
package com.melbevan.dsp.domain.vehicle.comms;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.comms.uds.NegativeResponseCode;
import com.melbevan.dsp.domain.vehicle.comms.uds.UdsServiceRequest;
import com.melbevan.dsp.domain.vehicle.module.BaseModule;
import com.melbevan.dsp.domain.vehicle.module.GdsModule;
import com.melbevan.dsp.domain.vehicle.module.GgdsModule;
import com.melbevan.dsp.domain.vehicle.module.SubNodeModule;
import com.melbevan.dsp.domain.vehicle.module.data.ReadDmrMemoryByAddress;
import com.melbevan.dsp.domain.vehicle.module.did.DataIdentifier;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VehicleCommunication {

	private static final Logger LOG = LoggerFactory.getLogger(VehicleCommunication.class);

	/**
	 * Serves every network except VehicleNetwork.DOIP, including a null network, because
	 * getVehicleComms only tests for DOIP.
	 */
	private final VehicleComms j2534Comms;
	private final VehicleComms doipComms;

	/**
	 * Measured in milliseconds against System.currentTimeMillis differences, and it bounds the
	 * whole pending-response loop rather than each read.
	 */
	private static final int PENDING_RESPONSE_BUFFER_TIMEOUT = 5000;

	public VehicleCommunication(VehicleComms comms, VehicleComms doipComms) {
		j2534Comms = comms;
		this.doipComms = doipComms;
	}

	/**
	 * Connect must come before startMessageFilter on the chosen channel. Nearly every public
	 * method calls this first, and nested calls run it again, so one read can connect and filter
	 * the same module two or three times.
	 */
	public void verifyModuleCommunicationEnabled(VehicleNetwork protocol, int moduleAddress) throws VehicleCommsException {
		VehicleComms comms = getVehicleComms(protocol);
		comms.connect(protocol);
		comms.startMessageFilter(protocol, moduleAddress);
	}

	/**
	 * The DoIP link is disconnected even if the J2534 disconnect throws.
	 */
	public void disconnect() throws VehicleCommsException {
		try {
			j2534Comms.disconnect();
		} finally {
			doipComms.disconnect();
		}
	}

	/**
	 * Sends the request, sleeps 50 ms, then polls and returns the first message whose id is
	 * moduleAddress + 8 and whose data maps to a positive readDataByAddress response. A batch with
	 * no match triggers another poll; only an empty poll ends the loop with null.
	 */
	public VehicleMessage readDataByAddress(VehicleNetwork protocol, int moduleAddress, String memoryAddress) throws VehicleCommsException {

		verifyModuleCommunicationEnabled(protocol, moduleAddress);

		boolean awaitingResponse = true;
		this.requestDataByAddress(protocol, moduleAddress, memoryAddress);
		this.wait(50);

		while (awaitingResponse) {
			List<VehicleMessage> responses = getVehicleComms(protocol).readMessagesWithRetry(protocol, 100, 100, 600);

			if (responses.isEmpty()) {
				awaitingResponse = false;
			} else {
				for (VehicleMessage message : responses) {
					UdsServiceRequest service = UdsServiceRequest.getServiceRequestByPositiveVehicleResponse(message.getData());

					// The reply id is the request address plus 8; for example, module 0x7E0 is
					// answered on 0x7E8. Messages from other ids or services in the same batch are
					// skipped.
					if ((message.getMessageId() == (moduleAddress + 8)) && (service == UdsServiceRequest.readDataByAddress)) {
						return message;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Delegates to readDataByAddress and passes the reply to the request object only when one
	 * arrived; a null result leaves the request untouched.
	 */
	public void readDatatByAddress(ReadDmrMemoryByAddress readMemoryByAddressRequest) throws VehicleCommsException {
		BaseModule module = readMemoryByAddressRequest.getBaseModule();
		String memoryAddress = readMemoryByAddressRequest.getMemoryAddress();

		this.verifyModuleCommunicationEnabled(module.getNetworkProtocol(), module.getAddress());

		VehicleMessage message = this.readDataByAddress(module.getNetworkProtocol(), module.getAddress(), memoryAddress);
		if (message != null) {
			readMemoryByAddressRequest.notifyMessageReceived(message);
		}

	}

	/**
	 * Frame layout is the 4-byte module address, the readDataByAddress service bytes, one format
	 * byte, four memory-address bytes and one size byte.
	 */
	public void requestDataByAddress(VehicleNetwork protocol, int moduleAddress, String memoryAddress) throws VehicleCommsException {

		verifyModuleCommunicationEnabled(protocol, moduleAddress);

		List<VehicleMessage> msgs = new ArrayList<>();

		byte[] address = this.integerToBytes(moduleAddress);
		byte[] service = UdsServiceRequest.readDataByAddress.getServiceMessage();
		byte[] data = ArrayUtils.addAll(address, service);

		// By the UDS ReadMemoryByAddress convention, the high nibble (1) is the byte length of the
		// size field and the low nibble (4) is the byte length of the address, matching the one
		// size byte and four address bytes added below.
		byte[] addressAndLengthFormatIdentifier = {0x14};
		data = ArrayUtils.addAll(data, addressAndLengthFormatIdentifier);

		// memoryAddress must hold at least eight hex digits with no prefix; for example,
		// "0010A0FF" yields 0x00, 0x10, 0xA0, 0xFF. A shorter string throws
		// StringIndexOutOfBoundsException, a non-hex pair throws NumberFormatException, and
		// characters past the eighth are ignored.
		int memAddr1 = Integer.decode("0x"+memoryAddress.substring(0,2));
		int memAddr2 = Integer.decode("0x"+memoryAddress.substring(2,4));
		int memAddr3 = Integer.decode("0x"+memoryAddress.substring(4,6));
		int memAddr4 = Integer.decode("0x"+memoryAddress.substring(6,8));

		data = ArrayUtils.addAll(data, new byte[]{(byte)memAddr1, (byte)memAddr2, (byte)memAddr3, (byte)memAddr4});

		// Asks for four bytes starting at the address.
		byte[] memorySizeInBytes = {0x04};
		data = ArrayUtils.addAll(data, memorySizeInBytes);

		msgs.add(new VehicleMessage(protocol, data));

		getVehicleComms(protocol).writeMessages(msgs);
	}

	/**
	 * Unpacks network, address and memory address from the request and delegates; the delegate
	 * verifies the module again.
	 */
	public void requestDataByAddress(ReadDmrMemoryByAddress readMemoryByAddress) throws VehicleCommsException {


		BaseModule module = readMemoryByAddress.getBaseModule();

		verifyModuleCommunicationEnabled(module.getNetworkProtocol(), module.getAddress());

		this.requestDataByAddress(module.getNetworkProtocol(), module.getAddress(), readMemoryByAddress.getMemoryAddress());
	}

	/**
	 * Same flow as readDataByAddress, but it polls with readMessages and accepts only a positive
	 * readDataByIdentifier reply on moduleAddress + 8.
	 */
	public VehicleMessage readDataByIdentifier(VehicleNetwork protocol, int moduleAddress, int dataIdentifier) throws VehicleCommsException {
		verifyModuleCommunicationEnabled(protocol, moduleAddress);

		boolean awaitingResponse = true;
		this.requestDataByIdentifier(protocol, moduleAddress, dataIdentifier);
		this.wait(50);

		while (awaitingResponse) {
			List<VehicleMessage> responses = getVehicleComms(protocol).readMessages(protocol, 2, 10);

			if (responses.isEmpty()) {
				awaitingResponse = false;
			} else {
				for (VehicleMessage message : responses) {
					UdsServiceRequest service = UdsServiceRequest.getServiceRequestByPositiveVehicleResponse(message.getData());

					if ((message.getMessageId() == (moduleAddress + 8)) && (service == UdsServiceRequest.readDataByIdentifier)) {
						return message;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Sends the same request as readDataByIdentifier but accepts a reply from any of four ids:
	 * moduleAddress + 106, moduleAddress + 131072, or either of two fixed ids. For example, module
	 * 0x700 is accepted on 0x76A or 0x20700.
	 */
	public VehicleMessage readDataByIdentifierVW(VehicleNetwork protocol, int moduleAddress, int dataIdentifier) throws VehicleCommsException {
		verifyModuleCommunicationEnabled(protocol, moduleAddress);

		boolean awaitingResponse = true;
		this.requestDataByIdentifier(protocol, moduleAddress, dataIdentifier);
		this.wait(50);

		while (awaitingResponse) {
			List<VehicleMessage> responses = getVehicleComms(protocol).readMessages(protocol, 2, 10);

			if (responses.isEmpty()) {
				awaitingResponse = false;
			} else {
				for (VehicleMessage message : responses) {
					UdsServiceRequest service = UdsServiceRequest.getServiceRequestByPositiveVehicleResponse(message.getData());
					
					if(((message.getMessageId() == (moduleAddress + 106)) || (message.getMessageId() == (moduleAddress + 131072))||(message.getMessageId() == (402008064)) || (message.getMessageId() == (402008320))) && (service == UdsServiceRequest.readDataByIdentifier)){
						return message;
					}
				}
			}
		}

		return null;
	}
	
	/**
	 * Identical to the overload above except that the caller picks the delay, in milliseconds,
	 * before the first poll.
	 */
	public VehicleMessage readDataByIdentifierVW(VehicleNetwork protocol, int moduleAddress, int dataIdentifier, int waitTime) throws VehicleCommsException {
		verifyModuleCommunicationEnabled(protocol, moduleAddress);

		boolean awaitingResponse = true;
		this.requestDataByIdentifier(protocol, moduleAddress, dataIdentifier);
		this.wait(waitTime);
		while (awaitingResponse) {
			List<VehicleMessage> responses = getVehicleComms(protocol).readMessages(protocol, 2, 10);

			if (responses.isEmpty()) {
				awaitingResponse = false;
			} else {
				for (VehicleMessage message : responses) {
					UdsServiceRequest service = UdsServiceRequest.getServiceRequestByPositiveVehicleResponse(message.getData());
					
					if(((message.getMessageId() == (moduleAddress + 106)) ||(message.getMessageId() == (moduleAddress + 131072))|| (message.getMessageId() == (402008064)) || (message.getMessageId() == (402008320))) && (service == UdsServiceRequest.readDataByIdentifier)){
						return message;
					}
				}
			}
		}

		return null;
	}

	/**
	 * The request goes out addressed to gatewayNodeId while the filter is started for
	 * moduleAddress. The reply must be a positive readDataByIdentifierSubNode response on
	 * moduleAddress + 8, and it waits 200 ms, not 50, before polling.
	 */
	public VehicleMessage readDataByIdentifier(VehicleNetwork protocol, int moduleAddress, int gatewayNodeId, int dataIdentifier)
			throws VehicleCommsException {
		verifyModuleCommunicationEnabled(protocol, moduleAddress);

		boolean awaitingResponse = true;
		this.requestDataByIdentifier(protocol, moduleAddress, gatewayNodeId, dataIdentifier);
		// Gives the gateway longer than the direct reads before the first poll.
		this.wait(200);

		while (awaitingResponse) {
			List<VehicleMessage> responses = getVehicleComms(protocol).readMessages(protocol, 2, 10);

			if (responses.isEmpty()) {
				awaitingResponse = false;
			} else {

				for (VehicleMessage message : responses) {
					UdsServiceRequest service = UdsServiceRequest.getServiceRequestByPositiveVehicleResponse(message.getData());

					if ((message.getMessageId() == (moduleAddress + 8))
							&& (service == UdsServiceRequest.readDataByIdentifierSubNode)) {
						return message;
					}
				}
			}
		}

		return null;
	}

	public void readDatatByIdentifier(DataIdentifier dataIdentifier) throws VehicleCommsException {
		BaseModule module = dataIdentifier.getModule();

		this.verifyModuleCommunicationEnabled(module.getNetworkProtocol(), module.getAddress());

		VehicleMessage message = this.readDataByIdentifier(module.getNetworkProtocol(), module.getAddress(), dataIdentifier.getId());
		if (message != null) {
			dataIdentifier.notifyMessageReceived(message);
		}
	}

	public void readDataByIdentifier(int gatewayNodeId, DataIdentifier dataIdentifier) throws VehicleCommsException {
		BaseModule module = dataIdentifier.getModule();

		this.verifyModuleCommunicationEnabled(module.getNetworkProtocol(), module.getAddress());

		VehicleMessage message = this.readDataByIdentifier(module.getNetworkProtocol(), module.getAddress(), gatewayNodeId,
				dataIdentifier.getId());
		if (message != null) {
			dataIdentifier.notifyMessageReceived(message);
		}
	}

	/**
	 * Builds the 4-byte address, the readDataByIdentifier service bytes and the two low bytes of
	 * the DID. For example, DID 0xF190 becomes 00 00 F1 90 and contributes F1 90, while bits above
	 * 16 are dropped.
	 */
	public void requestDataByIdentifier(VehicleNetwork protocol, int moduleAddress, int dataIdentifier) throws VehicleCommsException {

		verifyModuleCommunicationEnabled(protocol, moduleAddress);

		List<VehicleMessage> msgs = new ArrayList<>();

		byte[] address = this.integerToBytes(moduleAddress);
		byte[] service = UdsServiceRequest.readDataByIdentifier.getServiceMessage();
		byte[] data = ArrayUtils.addAll(address, service);

		byte[] did = this.integerToBytes(dataIdentifier);
		data = ArrayUtils.addAll(data, Arrays.copyOfRange(did, 2, 4));
		msgs.add(new VehicleMessage(protocol, data));

		getVehicleComms(protocol).writeMessages(msgs);
	}

	/**
	 * Verifies every module first, then writes one frame per address in a single writeMessages
	 * call, so all requests on the network leave together. An empty list still writes an empty
	 * batch.
	 */
	public void requestDataByIdentifier(VehicleNetwork protocol, List<Integer> moduleAddresses, int dataIdentifier)
			throws VehicleCommsException {

		List<VehicleMessage> msgs = new ArrayList<>();

		for (int moduleAddress : moduleAddresses) {
			verifyModuleCommunicationEnabled(protocol, moduleAddress);

			byte[] address = this.integerToBytes(moduleAddress);
			byte[] service = UdsServiceRequest.readDataByIdentifier.getServiceMessage();
			byte[] data = ArrayUtils.addAll(address, service);

			byte[] did = this.integerToBytes(dataIdentifier);
			data = ArrayUtils.addAll(data, Arrays.copyOfRange(did, 2, 4));
			msgs.add(new VehicleMessage(protocol, data));
		}
		getVehicleComms(protocol).writeMessages(msgs);
	}

	/**
	 * Builds the gateway node's 4 bytes, the sub-node service bytes, the fixed bytes 03 06 00, the
	 * lowest byte of moduleAddress and the two DID bytes; for example, module 0x7E0 contributes
	 * 0xE0. This method does not verify itself; its callers do.
	 */
	public void requestDataByIdentifier(VehicleNetwork protocol, int moduleAddress, int gatewayNodeId, int dataIdentifier)
			throws VehicleCommsException {

		List<VehicleMessage> msgs = new ArrayList<>();

		byte[] nodeId = integerToBytes(gatewayNodeId);
		byte[] service = UdsServiceRequest.readDataByIdentifierSubNode.getServiceMessage();
		byte[] routine = { 0x03, 0x06, 0x00 };

		byte[] address = this.integerToBytes(moduleAddress);
		byte[] data = ArrayUtils.addAll(nodeId, service);
		data = ArrayUtils.addAll(data, routine);
		data = ArrayUtils.addAll(data, Arrays.copyOfRange(address, 3, 4));

		byte[] did = this.integerToBytes(dataIdentifier);
		data = ArrayUtils.addAll(data, Arrays.copyOfRange(did, 2, 4));
		msgs.add(new VehicleMessage(protocol, data));

		getVehicleComms(protocol).writeMessages(msgs);
	}

	/**
	 * Resolves network and address from the DID's module and delegates to the three-argument
	 * request.
	 */
	public void requestDataByIdentifier(DataIdentifier dataIdentifier) throws VehicleCommsException {

		BaseModule module = dataIdentifier.getModule();

		this.verifyModuleCommunicationEnabled(module.getNetworkProtocol(), module.getAddress());

		this.requestDataByIdentifier(module.getNetworkProtocol(), module.getAddress(), dataIdentifier.getId());
	}

	/**
	 * Groups modules by network and writes one batch per network, in HashMap iteration order. It
	 * sleeps 100 ms, then flushes every network until the message count reaches the number of
	 * modules or the flush stops on its own. Every message is offered to every module, and the
	 * modules that accept one and still await a pending response are followed up afterwards.
	 */
	public void readDataByIdentifierMultipleModules(List<BaseModule> modules, int dataIdentifier) throws VehicleCommsException {
		List<VehicleNetwork> protocols = new ArrayList<>();
		Map<VehicleNetwork, List<BaseModule>> protocolModuleMap = new HashMap<>();
		LOG.info("Reading DID 0x{} from modules: {}", String.format("%04X", dataIdentifier),
				modules.stream().map(m -> String.format("0x%04X", m.getAddress())).collect(Collectors.joining(", ")));
		for (BaseModule module : modules) {
			VehicleNetwork protocol = module.getNetworkProtocol();
			if (!protocolModuleMap.containsKey(protocol)) {
				protocolModuleMap.put(protocol, new ArrayList<BaseModule>());
			}
			if (!protocols.contains(protocol)) {
				protocols.add(protocol);
			}
			protocolModuleMap.get(protocol).add(module);

		}

		for (Map.Entry<VehicleNetwork, List<BaseModule>> entry : protocolModuleMap.entrySet()) {
			VehicleNetwork protocol = entry.getKey();
			List<Integer> moduleAddresses = new ArrayList<>();
			for (BaseModule module : entry.getValue()) {
				moduleAddresses.add(module.getAddress());
			}

			requestDataByIdentifier(protocol, moduleAddresses, dataIdentifier);
		}
		wait(100);
		// The module count is only an early-stop threshold; the flush also ends after 2 s or on an
		// empty pass with no open start-of-message frame.
		List<VehicleMessage> responses = flushIncomingMessages(protocols, modules.size());

		// The last message a module accepts decides its state: an accepted reply that ends the
		// pending state removes a module that an earlier pending reply added.
		Set<BaseModule> pendingModules = new HashSet<>();
		for (VehicleMessage message : responses) {
			for (BaseModule module : modules) {
				if (module.notifyMessageReceived(message)) {
					if (module.isAwaitingForPendingResponse()) {
						pendingModules.add(module);
					} else {
						pendingModules.remove(module);
					}
				}
			}
		}

		getPendingResponsesMultipleModules(pendingModules);

	}

	/**
	 * Returns at once when nothing is pending. Each pass flushes only the networks of modules
	 * still pending and offers messages only to pending modules on that network.
	 */
	private void getPendingResponsesMultipleModules(Set<BaseModule> pendingModules) throws VehicleCommsException {
		final long timeIn = System.currentTimeMillis();

		Set<BaseModule> processedModules = new HashSet<>();

		// The time limit is checked only between passes, so one pass, made of several flushes of
		// up to about 2 s each, can run past 5000 ms.
		while (!pendingModules.isEmpty() && System.currentTimeMillis()
				- timeIn < PENDING_RESPONSE_BUFFER_TIMEOUT) {
			LOG.debug("Awaiting pending responses on {}", pendingModules);
			Set<VehicleNetwork> pendingNetworks = new HashSet<>();
			for (BaseModule module : pendingModules) {
				pendingNetworks.add(module.getNetworkProtocol());
			}

			for (VehicleNetwork protocol : pendingNetworks) {
				List<VehicleMessage> responses = flushIncomingMessages(protocol);
				for (VehicleMessage message : responses) {
					for (BaseModule module : pendingModules) {
						if (module.getNetworkProtocol() == protocol && module.notifyMessageReceived(message)) {
							if (!module.isAwaitingForPendingResponse()) {
								processedModules.add(module);
							}
						}
					}
					// Removal waits until the loop over pendingModules has ended, because removing
					// from the HashSet while iterating it would throw
					// ConcurrentModificationException. It still runs after each message, so later
					// messages in the batch skip finished modules.
					if (!processedModules.isEmpty()) {
						for (BaseModule module : processedModules) {
							pendingModules.remove(module);
						}
					}
				}

			}
		}
	}

	/**
	 * Handles modules one at a time: filter on the gateway node, send the sub-node request, sleep
	 * 200 ms, flush that network, then chase pending replies for up to 5000 ms before moving to
	 * the next module.
	 */
	public void readDataByIdentifierMultipleSubNodeModules(List<SubNodeModule> modules, int dataIdentifier)
			throws VehicleCommsException {
		for (SubNodeModule module : modules) {
			verifyModuleCommunicationEnabled(module.getNetworkProtocol(), module.getGatewayNodeId());

			requestDataByIdentifier(module.getNetworkProtocol(), module.getAddress(), module.getGatewayNodeId(),
					dataIdentifier);
			wait(200);
			List<VehicleMessage> responses = flushIncomingMessages(module.getNetworkProtocol());
			getPendingResponses(module, responses, 5000);
		}

	}

	/**
	 * Each message is offered to the module while the timer runs. A message it accepts that
	 * carries the response-pending code triggers a 200 ms sleep and a recursive call on a fresh
	 * flush with a new 5000 ms timer, so nesting goes on as long as pending replies keep arriving.
	 */
	private void getPendingResponses(BaseModule module, List<VehicleMessage> responses, int timeout)
			throws VehicleCommsException {
		long timeIn = System.currentTimeMillis();
		for (VehicleMessage message : responses) {
			// The timer test comes first, so once it expires, later messages in this batch are
			// never passed to notifyMessageReceived.
			if (System.currentTimeMillis()
					- timeIn < timeout && module.notifyMessageReceived(message)
							&& message.getNegativeResponseCode() == NegativeResponseCode.requestCorrectlyReceivedResponsePending) {
				wait(200);
				getPendingResponses(module, flushIncomingMessages(module.getNetworkProtocol()), 5000);
			}
		}
	}

	/**
	 * Unlike the batched request, each module is verified and written separately. After 80 ms it
	 * returns everything the flush collected (up to the default count of 100), unfiltered, so the
	 * caller must match ids and services itself.
	 */
	public List<VehicleMessage> readDataByIdentifierMultipleGenericModules(VehicleNetwork protocol, List<Integer> modules,
			int dataIdentifier) throws VehicleCommsException {
		List<VehicleNetwork> protocols = new ArrayList<>();
		protocols.add(protocol);
		for (int module : modules) {
			verifyModuleCommunicationEnabled(protocol, module);
			requestDataByIdentifier(protocol, module, dataIdentifier);
		}

		wait(80);
		return flushIncomingMessages(protocols);
	}

	/**
	 * The frame depends on the module type: GdsModule gets address + 18 00 FF 00, and GgdsModule
	 * gets address + 19 02 8F. Any other type gets an empty batch and only has the flushed traffic
	 * offered to it.
	 */
	public void readDiagnosticTroubleCodes(BaseModule module) throws VehicleCommsException {
		verifyModuleCommunicationEnabled(module.getNetworkProtocol(), module.getAddress());
		List<VehicleMessage> vehicleMessages = new ArrayList<>();
		if (module instanceof GdsModule) {
			byte[] nodeAddress = module.getAddressAsBytes();
			vehicleMessages.add(new VehicleMessage(module.getNetworkProtocol(),
					new byte[] { nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x18, 0x00, (byte) 0xFF, 0x00 }));
		} else if (module instanceof GgdsModule) {
			byte[] nodeAddress = module.getAddressAsBytes();
			vehicleMessages.add(new VehicleMessage(module.getNetworkProtocol(),
					new byte[] { nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x19, 0x02, (byte) 0x8F }));
		}

		// Write and read errors are logged and rethrown to the caller, as are failures in
		// verifyModuleCommunicationEnabled, above.
		try {
			VehicleNetwork protocol = module.getNetworkProtocol();
			getVehicleComms(protocol).writeMessages(vehicleMessages);

			wait(180);
			List<VehicleMessage> messages = flushIncomingMessages(module.getNetworkProtocol());
			for (VehicleMessage message : messages) {
				module.notifyMessageReceived(message);
			}
		} catch (VehicleCommsException e) {
			LOG.error("Error reading DTCs", e);
			throw e;
		}
	}

	/**
	 * Verifies and builds one DTC frame per module, keyed by network, and writes each network's
	 * batch in first-seen order. It sleeps 180 ms, flushes all networks together and offers every
	 * message to every module, leaving each module to keep only its own replies.
	 */
	public void readDiagnosticTroubleCodes(List<BaseModule> modules) throws VehicleCommsException {
		List<VehicleNetwork> protocols = new ArrayList<>();
		Map<VehicleNetwork, List<VehicleMessage>> protocolMessageMap = new HashMap<>();
		for (BaseModule module : modules) {
			List<VehicleMessage> vehicleMessages = protocolMessageMap.computeIfAbsent(module.getNetworkProtocol(),
					k -> new ArrayList<>());
			verifyModuleCommunicationEnabled(module.getNetworkProtocol(), module.getAddress());
			if (!protocols.contains(module.getNetworkProtocol())) {
				protocols.add(module.getNetworkProtocol());
			}
			if (module instanceof GdsModule) {
				byte[] nodeAddress = module.getAddressAsBytes();
				vehicleMessages.add(new VehicleMessage(module.getNetworkProtocol(),
						new byte[] { nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x18, 0x00, (byte) 0xFF, 0x00 }));
			} else if (module instanceof GgdsModule) {
				byte[] nodeAddress = module.getAddressAsBytes();
				vehicleMessages.add(new VehicleMessage(module.getNetworkProtocol(),
						new byte[] { nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x19, 0x02, (byte) 0x8F }));
			}
		}

		try {
			for (VehicleNetwork protocol : protocols) {
				getVehicleComms(protocol).writeMessages(protocolMessageMap.get(protocol));
			}
			wait(180);
			List<VehicleMessage> messages = flushIncomingMessages(protocols);
			for (VehicleMessage message : messages) {
				for (BaseModule module : modules) {
					module.notifyMessageReceived(message);
				}
			}
		} catch (VehicleCommsException e) {
			LOG.error("Error reading DTCs", e);
			throw e;
		}
	}

	/**
	 * Writes the same frame as readDiagnosticTroubleCodes but reads nothing; replies stay queued
	 * for a later flush.
	 */
	public void requestDiagnosticTroubleCodes(BaseModule module) throws VehicleCommsException {
		verifyModuleCommunicationEnabled(module.getNetworkProtocol(), module.getAddress());
		List<VehicleMessage> vehicleMessages = new ArrayList<>();
		if (module instanceof GdsModule) {
			byte[] nodeAddress = module.getAddressAsBytes();
			vehicleMessages.add(new VehicleMessage(module.getNetworkProtocol(),
					new byte[] { nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x18, 0x00, (byte) 0xFF, 0x00 }));
		} else if (module instanceof GgdsModule) {
			byte[] nodeAddress = module.getAddressAsBytes();
			vehicleMessages.add(new VehicleMessage(module.getNetworkProtocol(),
					new byte[] { nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x19, 0x02, (byte) 0x8F }));
		}

		VehicleNetwork protocol = module.getNetworkProtocol();
		getVehicleComms(protocol).writeMessages(vehicleMessages);
	}

	/**
	 * Batched counterpart of the method above: one write per network in first-seen order and no
	 * read.
	 */
	public void requestDiagnosticTroubleCodes(List<BaseModule> modules) throws VehicleCommsException {
		List<VehicleNetwork> protocols = new ArrayList<>();
		Map<VehicleNetwork, List<VehicleMessage>> protocolMessageMap = new HashMap<>();
		for (BaseModule module : modules) {
			List<VehicleMessage> vehicleMessages = protocolMessageMap.computeIfAbsent(module.getNetworkProtocol(),
					k -> new ArrayList<>());
			verifyModuleCommunicationEnabled(module.getNetworkProtocol(), module.getAddress());
			if (!protocols.contains(module.getNetworkProtocol())) {
				protocols.add(module.getNetworkProtocol());
			}
			if (module instanceof GdsModule) {
				byte[] nodeAddress = module.getAddressAsBytes();
				vehicleMessages.add(new VehicleMessage(module.getNetworkProtocol(),
						new byte[] { nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x18, 0x00, (byte) 0xFF, 0x00 }));
			} else if (module instanceof GgdsModule) {
				byte[] nodeAddress = module.getAddressAsBytes();
				vehicleMessages.add(new VehicleMessage(module.getNetworkProtocol(),
						new byte[] { nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x19, 0x02, (byte) 0x8F }));
			}
		}

		for (VehicleNetwork protocol : protocols) {
			getVehicleComms(protocol).writeMessages(protocolMessageMap.get(protocol));
		}
	}

	public List<VehicleMessage> flushIncomingMessages(VehicleNetwork network) throws VehicleCommsException {
		List<VehicleNetwork> networks = new ArrayList<>();
		networks.add(network);
		return flushIncomingMessages(networks);
	}

	public List<VehicleMessage> flushIncomingMessages(List<VehicleNetwork> networks) throws VehicleCommsException {
		return flushIncomingMessages(networks, 100);
	}

	/**
	 * Wraps the single network in a list and uses numOfMessages as the stop count.
	 */
	public List<VehicleMessage> flushIncomingMessages(VehicleNetwork network, int timeout, int numOfMessages)
			throws VehicleCommsException {
		List<VehicleNetwork> networks = new ArrayList<>();
		networks.add(network);
		return flushIncomingMessages(networks, numOfMessages);
	}

	/**
	 * Loops over passes that read from each network in turn, collecting only complete messages. It
	 * stops after more than 2000 ms since entry, once the count reaches numOfMessages (possibly
	 * exceeding it, since the check follows a full pass), or after a pass that read nothing while
	 * no start-of-message frame is still open.
	 */
	public List<VehicleMessage> flushIncomingMessages(List<VehicleNetwork> networks,
			int numOfMessages) throws VehicleCommsException {

		List<VehicleMessage> messages = new ArrayList<>();
		List<Integer> startOfMessageIds = new ArrayList<>();
		final long timeIn = System.currentTimeMillis();
		LOG.info("Flushing incoming messages. Requested number of messages {}", numOfMessages);
		while (true) {
			int numMessages = 0;

			for (VehicleNetwork network : networks) {
				List<VehicleMessage> msgs = getVehicleComms(network).readMessages(network, numOfMessages, 100);
				numMessages += msgs.size();
				for (VehicleMessage message : msgs) {
					// A start-of-message frame is not returned; its id is remembered so that
					// reading continues until a later frame with that id arrives. For example,
					// with a count of 3, pass 1 reads an opening frame for 0x7E8 and one reply (1
					// kept, continue), pass 2 reads the 0x7E8 reply (2 kept, id cleared), and an
					// empty pass 3 returns the 2 messages.
					if (message.isStartOfMessage()) {
						startOfMessageIds.add(message.getMessageId());
					} else {
						messages.add(message);
						if (startOfMessageIds.contains(message.getMessageId())) {
							// The Integer cast selects remove(Object), which removes by value;
							// remove(int) would treat the id as a list index.
							startOfMessageIds.remove((Integer) message.getMessageId());
						}
					}
				}
			}
			if ((System.currentTimeMillis() - timeIn) > 2000) {
				LOG.info("Timeout hit, returning...");
				break;
			}
			if (messages.size() >= numOfMessages) {
				LOG.info("Requested number of messages received, returning...");
				break;
			}
			// An open start-of-message id keeps the loop reading even through empty passes,
			// bounded only by the 2000 ms check.
			if (startOfMessageIds.size() > 0 || numMessages > 0) {
				continue;
			}

			break;
		}
		return messages;
	}

	/**
	 * A null network compares unequal to DOIP and so gets the J2534 channel.
	 */
	private VehicleComms getVehicleComms(VehicleNetwork protocol) {
		if (protocol == VehicleNetwork.DOIP) {
			return doipComms;
		} else {
			return j2534Comms;
		}
	}

	/**
	 * Big-endian four bytes; for example, 0x7E0 becomes 00 00 07 E0, which is why callers take
	 * indices 2 to 4 for a 16-bit DID and index 3 for the low byte.
	 */
	private byte[] integerToBytes(int value) {
		return ByteBuffer.allocate(4).putInt(value).array();
	}

	/**
	 * This overloads Object.wait, but the int argument matches this method exactly, so every call
	 * sleeps here and needs no monitor. Passing a long would call Object.wait instead and throw
	 * IllegalMonitorStateException. An interrupt cuts the delay short and its status is restored.
	 */
	private void wait(int milliseconds) {
		try {
			Thread.sleep(milliseconds); // Wait for fragmented response to be
			// received.
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Reads VIN using Mode 09 (OBD-II VIN request).
	 * 
	 * @param protocol The vehicle network protocol
	 * @param moduleAddress The module address to read VIN from
	 * @return VehicleMessage containing the VIN response, or null if not found
	 * @throws VehicleCommsException if communication fails
	 */
	public VehicleMessage readMode9Vin(VehicleNetwork protocol, int moduleAddress) throws VehicleCommsException {
		verifyModuleCommunicationEnabled(protocol, moduleAddress);

		// Send Mode 09 PID 02 request
		requestMode9Vin(protocol, moduleAddress);
		this.wait(50);

		// Read responses with retry logic
		int retryCount = 0;
		int maxRetries = 5;
		// Five polls in all, with a 50 ms sleep between them and none after the last. A batch with
		// no matching reply uses up a poll just like an empty one, and null comes back once all
		// five are spent.
		while (retryCount < maxRetries) {
			List<VehicleMessage> responses = getVehicleComms(protocol).readMessages(protocol, 2, 10);

			if (responses.isEmpty()) {
				retryCount++;
				if (retryCount < maxRetries) {
					this.wait(50);
				}
			} else {
				for (VehicleMessage message : responses) {
					byte[] data = message.getData();
					// Check if this is a Mode 09 response: CAN RX ID is moduleAddress + 8
					// Format: [4 bytes CAN ID] [49] [02] [VIN data...]
					// Byte 4 should be 0x49 (Mode 09), byte 5 should be 0x02 (PID 02)
					if (message.getMessageId() == (moduleAddress + 8) && 
						data.length > 5 && 
						data[4] == 0x49 && 
						data[5] == 0x02) {
						return message;
					}
				}
				
				// If we got responses but not the expected one, wait and retry
				retryCount++;
				if (retryCount < maxRetries) {
					this.wait(50);
				}
			}
		}

		return null;
	}

	/**
	 * Requests VIN using Mode 09 PID 02.
	 * 
	 * @param protocol The vehicle network protocol
	 * @param moduleAddress The module address to request VIN from
	 * @throws VehicleCommsException if communication fails
	 */
	public void requestMode9Vin(VehicleNetwork protocol, int moduleAddress) throws VehicleCommsException {
		verifyModuleCommunicationEnabled(protocol, moduleAddress);

		List<VehicleMessage> msgs = new ArrayList<>();

		// Build: [target address] [09] [02]
		byte[] address = integerToBytes(moduleAddress);
		byte[] service = {0x09, 0x02}; // Mode 09, PID 02
		byte[] data = ArrayUtils.addAll(address, service);

		msgs.add(new VehicleMessage(protocol, data));
		getVehicleComms(protocol).writeMessages(msgs);
	}

	/**
	 * Reads the VIN from a module using Mode 09 PID 02.
	 * 
	 * The VIN is taken as ASCII characters from byte indices 7 to 23 of the response.
	 * 
	 * @param module The module to read the VIN from
	 * @return The VIN as a String, or null if no suitable response was received
	 * @throws VehicleCommsException if communication fails
	 */
	public String readMode9VinFromModule(BaseModule module) throws VehicleCommsException {
		verifyModuleCommunicationEnabled(module.getNetworkProtocol(), module.getAddress());
		
		VehicleMessage message = readMode9Vin(module.getNetworkProtocol(), module.getAddress());
		
		// A length above 23 guarantees that indices 7 through 23 exist, so all 17 characters are
		// read and the data.length bound never ends the loop early.
		if (message != null && message.getData().length > 23) {
			byte[] data = message.getData();
			StringBuilder vin = new StringBuilder();
			
			// VIN characters follow the 4-byte address and the 3 response header bytes
			for (int i = 7; i < data.length && i < 24; i++) {
				vin.append((char) data[i]);
			}
			
			// Each byte is widened directly to char, so only ASCII bytes come out unchanged; trim
			// then drops leading and trailing spaces and control characters.
			String vinString = vin.toString().trim();
			return vinString;
		}
		
		return null;
	}

	/**
	 * Sends a raw UDS-style request to a given node, prefixed internally by a 4-byte big-endian node address.
	 * 
	 * @param protocol      The transport protocol to use (e.g. DOIP or J2534).
	 * @param nodeAddress   The target node's integer address.
	 * @param udsPayload    The raw UDS payload (e.g. 22 00 10).
	 * @throws VehicleCommsException if communication fails.
	 */
	public void sendRawRequest(VehicleNetwork protocol, int nodeAddress, byte[] udsPayload) throws VehicleCommsException {
		// Select appropriate communication channel
		VehicleComms targetComms = (protocol == VehicleNetwork.DOIP) ? doipComms : j2534Comms;
	
		// Ensure connection and filter
		targetComms.connect(protocol);
		// This path does its own connect and filter instead of calling
		// verifyModuleCommunicationEnabled, but it keeps the same order and channel choice.
		targetComms.startMessageFilter(protocol, nodeAddress);
	
		// Compose frame: [4-byte address][UDS payload]
		byte[] frameData = buildFrame(nodeAddress, udsPayload);
		VehicleMessage message = new VehicleMessage(protocol, frameData);
	
		LOG.info("Preparing to write APIM messages");
	
		// Write to the selected communication channel
		targetComms.writeMessages(Collections.singletonList(message));
	}
	
	/**
	 * Builds a UDS frame with CAN ID prefix.
	 * 
	 * @param nodeAddress Target CAN ID.
	 * @param udsPayload  UDS service + sub-service.
	 * @return Byte array with ID prefix + payload.
	 */
	private byte[] buildFrame(int nodeAddress, byte[] udsPayload) {
		// The buffer is sized exactly, so array() returns the whole frame with no padding. For
		// example, node 0x7D0 with payload 22 00 10 yields 00 00 07 D0 22 00 10, and a null
		// payload throws NullPointerException at udsPayload.length.
		ByteBuffer buffer = ByteBuffer.allocate(4 + udsPayload.length);
		buffer.put(ByteBuffer.allocate(4).putInt(nodeAddress).array()); // 4-byte node address
		buffer.put(udsPayload);
		return buffer.array();
	}	
}
