/*
 * Sends extended-data DTC, DTC identification and readiness-group requests to vehicle modules, and
 * hands each batch of replies to ServiceProcessorHelper for parsing. Every public entry connects
 * the comms object for the request's network, wraps the per-module exchange in a Callable and runs
 * it through ServiceProcessorImpl.executeAsync. Interrupts and task failures go to
 * logAndTranslateCommsExceptions. Each exchange enables the module message filter and writes one
 * request whose first four bytes are the big-endian module address. It then flushes the incoming
 * messages and parses them into the processor's responded-module and negative-response
 * collections. The single-read entries reset those collections by key before they start.
 */
package com.melbevan.dsp.domain.application.services;

import com.melbevan.dsp.domain.vehicle.comms.VehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.services.DtcReadinessInput;
import com.melbevan.dsp.domain.vehicle.services.EXTDtcInput;
import com.melbevan.dsp.domain.vehicle.services.ExtDtcIdentificationInput;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtendedDataDTCService {
	private static final Logger LOG = LoggerFactory.getLogger(ExtendedDataDTCService.class);
	/**
	 * Taken from getSingleton(null) when each instance is built; every comms object, filter and
	 * result collection used below is reached through it.
	 */
	private ServiceProcessorImpl serviceProcessorImpl = ServiceProcessorImpl.getSingleton(null);
	private final ServiceProcessorHelper serviceProcessorHelper;
	/**
	 * Static, so one lock guards extExtendedDataDTC across all instances and threads.
	 */
	private static Object syncMsgFilter = new Object();

	public ExtendedDataDTCService(ServiceProcessorHelper serviceProcessorHelper) {
		this.serviceProcessorHelper = serviceProcessorHelper;
	}

	/**
	 * Splits the inputs by network and runs one batch per network, one network after another; an
	 * empty list sends nothing. Example: inputs on networks A, B, A give batch A with the first
	 * and third inputs and batch B with the second. The order of the networks follows HashSet
	 * iteration, not input order.
	 */
	public void readExtendedDataDTCforVW(final List<EXTDtcInput> extInput) throws VehicleCommsException {
		/*
		 * get the list of unique protocols to send the messages on
		 */
		HashSet<VehicleNetwork> lstProtocol = new HashSet<VehicleNetwork>();
		for(EXTDtcInput req:extInput)
		{
			lstProtocol.add(req.getProtocol());
		}
		for(VehicleNetwork vn : lstProtocol)
			{
				List<EXTDtcInput> reqData =new ArrayList<EXTDtcInput>();
				for(EXTDtcInput req:extInput)
				{
					// Networks are compared by reference with ==, so only the identical network
					// object joins the batch.
					if(req.getProtocol()==vn)
						reqData.add(req);
				}
				if(!reqData.isEmpty())
					exeExtendedDataDTCforVW(reqData,vn);
			}
	}

	/**
	 * Connects once for the whole batch, then queues one Callable per input, each doing a single
	 * extExtendedDataDTC exchange. Unlike readEXTDiagnosticTroubleCodes, it does not clear the
	 * "DSP_EXTENDED" results first.
	 */
	public void exeExtendedDataDTCforVW(final List<EXTDtcInput> extInput, final VehicleNetwork vn) throws VehicleCommsException { 
		List<Callable<Void>> callables = new ArrayList<Callable<Void>>();
		final VehicleComms commObj = serviceProcessorImpl.getCommObj(vn);
		/*
		 * connect to the module
		 */
		commObj.connect(vn);
			for(final EXTDtcInput reqData : extInput){
			Callable<Void> asyncCall = new Callable<Void>() {
				public Void call() throws Exception {
					return extExtendedDataDTC(reqData);
				}
			};
			callables.add(asyncCall);
		}

		try {
			serviceProcessorImpl.executeAsync(callables);
		} catch (InterruptedException | ExecutionException e) {
			// Interrupts and task failures are not rethrown as they are but passed to
			// logAndTranslateCommsExceptions.
			serviceProcessorImpl.logAndTranslateCommsExceptions(e);
		}
	}
	@SuppressFBWarnings
	private Void extReadDTC(EXTDtcInput extDTCInput) throws VehicleCommsException {
		// Falls back to a fresh local set when no "DSP_EXTENDED" entry exists, so negative
		// responses parsed in that case are dropped after the call; otherwise the stored set is
		// handed to the parser.
		Set<Map.Entry<Integer, VehicleNetwork>> negRespondedModuleNodes = Collections.synchronizedSet(new HashSet<Map.Entry<Integer, VehicleNetwork>>());
		if(serviceProcessorImpl.getNegativeRespondedModules().containsKey("DSP_EXTENDED")) {
			negRespondedModuleNodes = serviceProcessorImpl.getNegativeRespondedModules().get("DSP_EXTENDED");
		}

		final VehicleNetwork protocol = extDTCInput.getProtocol();
		int moduleAddr = extDTCInput.getModuleAdd();
		serviceProcessorImpl.moduleMsgFilterEnabled(protocol, moduleAddr);
		List<VehicleMessage> vehicleMessages = new ArrayList<VehicleMessage>();
		// putInt writes big-endian, so module address 0x7E0 becomes {0x00, 0x00, 0x07, 0xE0},
		// which fills the first four request bytes.
		byte[] nodeAddress = ByteBuffer.allocate(4).putInt(moduleAddr).array();
		try {
			// Seven requests go out, one per value here, and they differ only in their last byte.
			int []opCounter = {0x01,0x02,0x03,0x04,0x10,0x11,0x12};
			for(int counter : opCounter)
			{
				// Cleared on each pass so every write carries just the current request.
				vehicleMessages.clear();
				vehicleMessages.add(new VehicleMessage(protocol, new byte[] {(byte) nodeAddress[0], (byte) nodeAddress[1], (byte) nodeAddress[2], nodeAddress[3],0x19,0x06,(byte)extDTCInput.getfirstByte(),(byte)extDTCInput.getsecondByte(),(byte)extDTCInput.getfailureByte(),(byte)counter}));
				final VehicleComms commObj = (VehicleComms) serviceProcessorImpl.getCommObj(protocol);
				commObj.writeMessages(vehicleMessages, 500);
				List<VehicleMessage> messages = serviceProcessorImpl.flushIncomingMessages(protocol, 100, 100, 600);
				// True on the seventh pass (0x12) only and false on the six passes before it.
				final boolean isLastCounter = (counter == 0x12);
				serviceProcessorHelper.parseEXTMessageReceived(serviceProcessorImpl.getRespondedModuleNodes(), negRespondedModuleNodes, messages, isLastCounter, protocol);
			}
		} catch (VehicleCommsException e) {
			// Logged and rethrown, so the first failing pass stops the passes that remain.
			LOG.error("EXTReadDTC ", e);
			throw e;
		}
		return null;

	}

	@SuppressFBWarnings
	private Void extExtendedDataDTC(EXTDtcInput extDTCInput) throws VehicleCommsException {
		Set<Map.Entry<Integer, VehicleNetwork>> negRespondedModuleNodes = Collections.synchronizedSet(new HashSet<Map.Entry<Integer, VehicleNetwork>>());
		if(serviceProcessorImpl.getNegativeRespondedModules().containsKey("DSP_EXTENDED")) {
			negRespondedModuleNodes = serviceProcessorImpl.getNegativeRespondedModules().get("DSP_EXTENDED");
		}

		final VehicleNetwork protocol = extDTCInput.getProtocol();
		int moduleAddr = extDTCInput.getModuleAdd();
		// Filter setup, write, flush and parse all run under the shared static lock. Tasks queued
		// together by exeExtendedDataDTCforVW therefore do their exchanges one at a time rather
		// than changing the filter in the middle of another exchange.
		synchronized (syncMsgFilter) {
			serviceProcessorImpl.moduleMsgFilterEnabled(protocol, moduleAddr);
			List<VehicleMessage> vehicleMessages = new ArrayList<VehicleMessage>();
			byte[] nodeAddress = ByteBuffer.allocate(4).putInt(moduleAddr).array();
			try {
				// Same layout as in extReadDTC, but sent once, with 0xFF as the final byte instead
				// of stepping through counter values.
				vehicleMessages.add(new VehicleMessage(protocol, new byte[] {(byte) nodeAddress[0], (byte) nodeAddress[1], (byte) nodeAddress[2], nodeAddress[3],0x19,0x06,(byte)extDTCInput.getfirstByte(),(byte)extDTCInput.getsecondByte(),(byte)extDTCInput.getfailureByte(),(byte)0xFF}));
				final VehicleComms commObj = (VehicleComms) serviceProcessorImpl.getCommObj(protocol);
				commObj.writeMessages(vehicleMessages, 500);
				List<VehicleMessage> messages = serviceProcessorImpl.flushIncomingMessages(protocol, 100, 100, 600);
				serviceProcessorHelper.parseEXTMessageReceivedforVW(serviceProcessorImpl.getRespondedModuleNodes(), negRespondedModuleNodes, messages, protocol);
			} catch (VehicleCommsException e) {
				LOG.error("EXTReadDTC ", e);
				throw e;
			}
		}
		return null;
	}
	/**
	 * Clears the "DSP_EXTENDED" results, connects, and runs a single extReadDTC task for the one
	 * input.
	 */
	public void readEXTDiagnosticTroubleCodes(final EXTDtcInput reqData) throws VehicleCommsException {
		serviceProcessorImpl.clear("DSP_EXTENDED");
		final List<Callable<Void>> callables = new ArrayList<Callable<Void>>();
		final VehicleNetwork protocol = reqData.getProtocol();
		final VehicleComms commObj = serviceProcessorImpl.getCommObj(protocol);

		/*
		 * connect to the module
		 */
		commObj.connect(protocol);

		Callable<Void> asyncCall = new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				return extReadDTC(reqData);
			}
		};
		callables.add(asyncCall);
		try {
			serviceProcessorImpl.executeAsync(callables);
		} catch (InterruptedException | ExecutionException e) {
			serviceProcessorImpl.logAndTranslateCommsExceptions(e);

		}
	}


	/**
	 * The "DSP_EXTENDED" state is reset before each read, as in readEXTDiagnosticTroubleCodes.
	 */
	public void readDtcExtendedDataIdentification(final ExtDtcIdentificationInput reqData) throws VehicleCommsException {
		serviceProcessorImpl.clear("DSP_EXTENDED");
		final List<Callable<Void>> callables = new ArrayList<Callable<Void>>();
		final VehicleNetwork protocol = reqData.getProtocol();

		/*
		 * connect to the module
		 */
		serviceProcessorImpl.getCommObj(protocol).connect(protocol);
		Callable<Void> asyncCall = new Callable<Void>() {
			public Void call() throws Exception {
				return extReadDTCIdentification(reqData);
			}
		};
		callables.add(asyncCall);
		try {
			serviceProcessorImpl.executeAsync(callables);
		} catch (InterruptedException | ExecutionException e) {
			serviceProcessorImpl.logAndTranslateCommsExceptions(e);
		}
	}

	/**
	 * Sends one seven-byte request: four address bytes, two fixed bytes, then the record number.
	 */
	@SuppressFBWarnings
	private Void extReadDTCIdentification(ExtDtcIdentificationInput extDTCIdInput) throws VehicleCommsException {
		Set<Map.Entry<Integer, VehicleNetwork>> negRespondedModuleNodes = Collections.synchronizedSet(new HashSet<Map.Entry<Integer, VehicleNetwork>>());
		if(serviceProcessorImpl.getNegativeRespondedModules().containsKey("DSP_EXTENDED")) {
			negRespondedModuleNodes = serviceProcessorImpl.getNegativeRespondedModules().get("DSP_EXTENDED");
		}

		final VehicleNetwork protocol = extDTCIdInput.getProtocol();
		int moduleAddr = extDTCIdInput.getModuleAdd();
		// The cast keeps only the low eight bits, so record number 0x1FF is sent as 0xFF.
		byte recordNum = (byte)extDTCIdInput.getRecordNum();
		serviceProcessorImpl.moduleMsgFilterEnabled(protocol, moduleAddr);
		List<VehicleMessage> vehicleMessages = new ArrayList<VehicleMessage>();
		byte[] nodeAddress = ByteBuffer.allocate(4).putInt(moduleAddr).array();
		try {
			vehicleMessages.add(new VehicleMessage(protocol, new byte[] {(byte) nodeAddress[0], (byte) nodeAddress[1], (byte) nodeAddress[2], nodeAddress[3],0x19,0x1A, recordNum}));
			final VehicleComms commObj = (VehicleComms) serviceProcessorImpl.getCommObj(protocol);
			commObj.writeMessages(vehicleMessages, 500);
			List<VehicleMessage> messages = serviceProcessorImpl.flushIncomingMessages(protocol, 100, 100, 600);
			serviceProcessorHelper.parseExtIdentificationMessageReceived(serviceProcessorImpl.getRespondedModuleNodes(), negRespondedModuleNodes, messages, protocol);
		} catch (VehicleCommsException e) {
			LOG.error("EXTReadDTCIdentification ", e);
			throw e;
		}
		return null;
	}


	public void reportDtcByReadinessGroupIdentifier(final DtcReadinessInput reqData) throws VehicleCommsException {
		// Resets the "DSP_READINESSGROUP" results, not "DSP_EXTENDED", before the single readiness
		// read.
		serviceProcessorImpl.clear("DSP_READINESSGROUP");
		final List<Callable<Void>> callables = new ArrayList<Callable<Void>>();
		final VehicleNetwork protocol = reqData.getVehicleNetworkProtocol();

		/*
		 * connect to the module
		 */
		serviceProcessorImpl.getCommObj(protocol).connect(protocol);
		Callable<Void> asyncCall = new Callable<Void>() {
			public Void call() throws Exception {
				return readDtcByReadinessGroupIdentifier(reqData);
			}
		};
		callables.add(asyncCall);
		try {
			serviceProcessorImpl.executeAsync(callables);
		} catch (InterruptedException | ExecutionException e) {
			serviceProcessorImpl.logAndTranslateCommsExceptions(e);
		}
	}

	/**
	 * Builds an eight-byte request ending in the readiness id (its low eight bits) and parses the
	 * replies with the responded-module collection only. No negative-response set is passed here,
	 * and unlike extExtendedDataDTC this exchange does not take the static lock.
	 */
	@SuppressFBWarnings
	private Void readDtcByReadinessGroupIdentifier(DtcReadinessInput dtcReadinessInput) throws VehicleCommsException {
		VehicleNetwork protocol = dtcReadinessInput.getVehicleNetworkProtocol();
		int moduleAddr = dtcReadinessInput.getModuleAddr();
		byte readGroupId = (byte) dtcReadinessInput.getReadinessId();
		serviceProcessorImpl.moduleMsgFilterEnabled(protocol, moduleAddr);
		List<VehicleMessage> vehicleMessages = new ArrayList<VehicleMessage>();
		byte[] nodeAddress = ByteBuffer.allocate(4).putInt(moduleAddr).array();
		try {
			vehicleMessages.add(new VehicleMessage(protocol, new byte[] {(byte) nodeAddress[0], (byte) nodeAddress[1], (byte) nodeAddress[2], nodeAddress[3],0x19,0x56,0x33, readGroupId}));
			final VehicleComms commObj = (VehicleComms) serviceProcessorImpl.getCommObj(protocol);
			commObj.writeMessages(vehicleMessages, 500);
			List<VehicleMessage> messages = serviceProcessorImpl.flushIncomingMessages(protocol, 100, 100, 600);
			serviceProcessorHelper.parseDtcReadinessMessageReceived(serviceProcessorImpl.getRespondedModuleNodes(), messages, protocol);
		} catch (VehicleCommsException e) {
			LOG.error("Error retrieving dtcs by readiness group: ", e);
			throw e;
		}
		return null;
	}

}
