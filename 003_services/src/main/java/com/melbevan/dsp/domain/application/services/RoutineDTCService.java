/*
 * Runs diagnostic routines on vehicle modules: on-demand DTC reads and generic routines. The
 * public entry points group requests by network protocol, connect once per group and handle each
 * request in turn. The on-demand path starts cyclic tester present, changes the session and sends
 * DTC-setting control frames. It then sends a routine start, waits, requests the results and
 * parses the returned DTCs into the service processor. The generic path only sends a start request
 * with optional data bytes, reports whether the module answered positively and collects negative
 * responses in a list that the caller reads and clears. Per-request state lives in plain
 * unsynchronized fields, and stopRoutine clears the in-progress flag so that polling loops end.
 */
package com.melbevan.dsp.domain.application.services;

import com.melbevan.dsp.domain.vehicle.VirtualNetwork;
import com.melbevan.dsp.domain.vehicle.comms.VehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.comms.uds.NegativeResponseCode;
import com.melbevan.dsp.domain.vehicle.comms.uds.UdsServiceRequest;
import com.melbevan.dsp.domain.vehicle.module.BaseModule;
import com.melbevan.dsp.domain.vehicle.module.GdsModule;
import com.melbevan.dsp.domain.vehicle.module.data.DSPReadPIDData;
import com.melbevan.dsp.domain.vehicle.module.data.DiagnosticTroubleCode;
import com.melbevan.dsp.domain.vehicle.services.GenericNegResponse;
import com.melbevan.dsp.domain.vehicle.services.GenericRoutineInput;
import com.melbevan.dsp.domain.vehicle.services.OnDemandDTCInput;
import com.melbevan.etis.vehicle.beans.evis.DTCType;
import com.melbevan.otx.log.utils.Formatters;

import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoutineDTCService
{
	private static final Logger LOG = LoggerFactory.getLogger(RoutineDTCService.class);
	private static final int BUSY_RESPONSE = 0x21; // BUSY response
	/**
	 * NRC handled only on the non-GDS start path, where key, speed and battery readings are
	 * checked before a retry.
	 */
	private static final int CONDITION_NOT_CORRECT = 0x22;
	private static final int CONDT_ERR_KEY_POS = 1; // key position check failed
	private static final int CONDT_ERR_PCM_ISSUE = 2; // PID value could not be read
	private static final int CONDT_ERR_VSS = 3; // vehicle speed value of non zero
	private static final int CONDT_ERR_VBAT = 4; // battery voltage out of range
	/**
	 * Obtained once in the constructor. Every send, poll, delay, filter and NRC lookup goes
	 * through it, including the shared last-NRC slot that the polling loops reset and read.
	 */
	private final ServiceProcessorImpl serviceProcessorImpl;
	/**
	 * Start attempts for the current request. It is reset per request, and on GDS on every poll,
	 * so the three-attempt limit applies only to non-GDS modules. getRoutineStartCount exposes it.
	 */
	private int nRoutineStartCount;
	/**
	 * True from the first start request until the request finishes, fails or stopRoutine clears
	 * it. Polling loops end when it drops, and checkTesterPresentExceptionAndWrite sends nothing
	 * while it is false.
	 */
	private boolean routineInProgress;
	/**
	 * Sub-code reported in the condition-not-correct exception: one of the CONDT_ERR values, or 0
	 * when every check passed.
	 */
	private int nConditionNotCorrectErrCode;
	/**
	 * Last on-demand request started; stopRoutine takes its protocol, address and routine number
	 * from here.
	 */
	private OnDemandDTCInput onDemandDTCInput;
	/**
	 * Set when a condition-not-correct failure still has attempts left. The catch blocks then
	 * leave the connection and tester present running so the request can be retried, and the
	 * execute methods reset it to false after rethrowing.
	 */
	private boolean bRetryUserActionRequired;
	/**
	 * Negative responses gathered by the generic routine path. The list grows across calls until
	 * clearGenericNegResponse empties it.
	 */
	private final List<GenericNegResponse> genericRoutErr;

	public RoutineDTCService() {
		nRoutineStartCount = 0;
		routineInProgress = false;
		nConditionNotCorrectErrCode = 0;
		onDemandDTCInput = null;
		bRetryUserActionRequired = false;
		genericRoutErr = new ArrayList<>();
		serviceProcessorImpl = ServiceProcessorImpl.getSingleton(null);
	}

	/**
	 * Reads on-demand DTCs, grouped by vehicle network protocol.
	 *
	 * @param requestData
	 * @throws VehicleCommsException
	 */
	public void readOnDemandDTC(final List<OnDemandDTCInput> requestData) throws VehicleCommsException
	{
		// Segregate request data based on vehicle network protocol
		final HashSet<VehicleNetwork> lstProtocol = new HashSet<>();
		// Collects the distinct protocols. Empty input leaves the set empty, so nothing is
		// connected or sent.
		for (final OnDemandDTCInput req : requestData) {
			if (!lstProtocol.contains(req.getVehicleNetworkProtocol())) {
				lstProtocol.add(req.getVehicleNetworkProtocol());
			}
		}

		// Groups follow HashSet iteration order, not input order. An exception from one group ends
		// the call and skips the remaining groups.
		for (final VehicleNetwork vn : lstProtocol) {
			final List<OnDemandDTCInput> reqData = new ArrayList<>();
			for (final OnDemandDTCInput req : requestData) {
				// Group membership is tested with ==, while the set above uses equals.
				if (req.getVehicleNetworkProtocol() == vn) {
					reqData.add(req);
				}
			}
			if (!reqData.isEmpty()) {
				executeOnDemandDTC(reqData, vn);
			}
		}
	}

	/**
	 * Runs generic routines, grouped by vehicle network protocol.
	 *
	 * @param requestData
	 * @throws VehicleCommsException
	 */
	public HashMap<GenericRoutineInput, Boolean> readGenericRoutine(final List<GenericRoutineInput> requestData)
			throws VehicleCommsException
	{
		final HashSet<VehicleNetwork> lstProtocol = new HashSet<>();
		// One result per request. An input equal to one already present replaces its value, and
		// empty input returns an empty map.
		final HashMap<GenericRoutineInput, Boolean> routineData = new HashMap<>();
		// Segregate request data based on vehicle network protocol
		for (final GenericRoutineInput req : requestData) {
			if (!lstProtocol.contains(req.getVehicleNetworkProtocol())) {
				lstProtocol.add(req.getVehicleNetworkProtocol());
			}
		}

		for (final VehicleNetwork vn : lstProtocol) {
			final List<GenericRoutineInput> reqData = new ArrayList<>();
			for (final GenericRoutineInput req : requestData) {
				if (req.getVehicleNetworkProtocol() == vn) {
					reqData.add(req);
				}
			}
			if (!reqData.isEmpty()) {
				routineData.putAll(executeGenericRoutine(reqData, vn));
			}
		}
		return routineData;
	}

	/**
	 * Used for readOnDemandDTC GGDS and GDS module method.
	 *
	 * @param requestData
	 * @param vn
	 * @throws VehicleCommsException
	 */
	private void executeOnDemandDTC(final List<OnDemandDTCInput> requestData, final VehicleNetwork vn)
			throws VehicleCommsException
	{
		// Connects once per protocol group, before any request in it is sent.
		serviceProcessorImpl.getCommObj(vn).connect(vn);
		for (final OnDemandDTCInput req : requestData) {
			try {
				onDemandReadDtc(req);
			} catch (final VehicleCommsException e) {
				LOG.error(e.getMessage(), e);
				// If the failure leaves retries for the user, tester present and the connection
				// stay up; otherwise both are torn down before the exception is rethrown.
				if (!bRetryUserActionRequired) {
					DspTesterPresent.getInstance(serviceProcessorImpl.getCommObj(vn)).stopAllTesterPresent();
					serviceProcessorImpl.disconnectComms();
				}
				// Cleared here so the next request starts without the retry exemption.
				bRetryUserActionRequired = false;
				throw e;
			} finally {
				// Runs on success and on failure, so the flag never stays set between requests.
				routineInProgress = false;
			}
		}
	}

	/**
	 * Used for Generic Routine method.
	 *
	 * @param reqData
	 * @param vn
	 * @throws VehicleCommsException
	 */
	private HashMap<GenericRoutineInput, Boolean> executeGenericRoutine(final List<GenericRoutineInput> reqData,
			final VehicleNetwork vn) throws VehicleCommsException
	{
		serviceProcessorImpl.getCommObj(vn).connect(vn);
		final HashMap<GenericRoutineInput, Boolean> resRoutineData = new HashMap<>();
		for (final GenericRoutineInput req : reqData) {
			try {
				// True only when the start request got a positive reply; refusals are recorded in
				// genericRoutErr rather than thrown.
				final boolean status = readRoutineValue(req);
				resRoutineData.put(req, status);
			} catch (final VehicleCommsException e) {
				LOG.error(e.getMessage(), e);
				if (!bRetryUserActionRequired) {
					// Tester present is not stopped here, because
					// sendGenericRoutineStartAndRequestRoutine already stops it when the retry
					// flag is clear.
					serviceProcessorImpl.disconnectComms();
				}
				bRetryUserActionRequired = false;
				throw e;
			} finally {
				routineInProgress = false;
			}
		}
		return resRoutineData;
	}

	private void onDemandReadDtc(final OnDemandDTCInput retDTCInput) throws VehicleCommsException
	{
		// Counters are per request, and onDemandDTCInput is stored so that stopRoutine targets
		// this request.
		nRoutineStartCount = 0;
		nConditionNotCorrectErrCode = 0;
		onDemandDTCInput = retDTCInput;
		// GGDS module details
		final VehicleNetwork protocol = retDTCInput.getVehicleNetworkProtocol();
		final int moduleAddr = retDTCInput.getModuleAddr();
		final boolean isGDS = !retDTCInput.isGGDSModule();
		serviceProcessorImpl.moduleMsgFilterEnabled(protocol, moduleAddr);

		final List<VehicleMessage> vehicleMessages = new ArrayList<>();
		// Four-byte big-endian address prefix that starts every outgoing frame, e.g. 0x7E0 gives
		// 00 00 07 E0.
		final byte[] nodeAddress = ByteBuffer.allocate(4).putInt(moduleAddr).array();

		// Order matters: tester present and the session change come first, then DTC-setting
		// control, then the routine start and results request. Steps that fail throw, and the
		// caller's catch does the cleanup.
		startFuncTesterPresentAndFuncSessionChangeMsg(moduleAddr, isGDS, protocol);

		sendDTCsettingsAndControlDTCMessage(protocol, vehicleMessages, nodeAddress, isGDS);
		sendRoutineStartAndRequestRoutine(retDTCInput);
	}

	private boolean readRoutineValue(final GenericRoutineInput req) throws VehicleCommsException
	{
		// Generic routines skip the tester-present, session and DTC-setting steps and go straight
		// to the start request.
		nRoutineStartCount = 0;
		nConditionNotCorrectErrCode = 0;
		// GGDS module details
		final VehicleNetwork protocol = req.getVehicleNetworkProtocol();
		final int moduleAddr = req.getModuleAddr();
		serviceProcessorImpl.moduleMsgFilterEnabled(protocol, moduleAddr);
		return sendGenericRoutineStartAndRequestRoutine(req);
	}

	public void sendRoutineStartAndRequestRoutine(final OnDemandDTCInput retDTCInput) throws VehicleCommsException
	{
		final VehicleNetwork protocol = retDTCInput.getVehicleNetworkProtocol();
		try {
			final int moduleAddr = retDTCInput.getModuleAddr();
			final boolean isGDS = !retDTCInput.isGGDSModule();
			final int routineNum = retDTCInput.getRoutineNumber();

			serviceProcessorImpl.moduleMsgFilterEnabled(protocol, moduleAddr);
			// 11000 is added to the millisecond clock, which gives GDS modules an 11-second retry
			// window.
			if (verifyRoutineStartReqIsPositive(isGDS, protocol, moduleAddr, 11000, routineNum)) {
				// If stopRoutine cleared the flag while the start reply was awaited, no results
				// are requested.
				if (routineInProgress) {
					// Waits the request's configured delay before asking for results. The timeout
					// is given in seconds and converted, e.g. 30 becomes 30000 ms.
					serviceProcessorImpl.delay(retDTCInput.getDelayBeforeRequestResultsMs());
					// execute routine
					executeWithRetryOnBusyHandling(isGDS, protocol, moduleAddr,
							retDTCInput.getRoutineTimeOutSecond() * 1000, routineNum);

				}
			}
		}
		catch (final VehicleCommsException e) {
			LOG.error("sendRoutineStartAndRequestRoutine ", e);
			// The flag is cleared here only on a full teardown; with the retry flag set, the
			// caller's finally block clears it.
			if (!bRetryUserActionRequired) {
				DspTesterPresent.getInstance(serviceProcessorImpl.getCommObj(protocol)).stopAllTesterPresent();
				serviceProcessorImpl.disconnectComms();
				routineInProgress = false;
			}
			throw e;
		}
	}

	public boolean sendGenericRoutineStartAndRequestRoutine(final GenericRoutineInput req)
			throws VehicleCommsException
	{
		final VehicleNetwork protocol = req.getVehicleNetworkProtocol();
		try {
			final int moduleAddr = req.getModuleAddr();
			final boolean isGDS = !req.isGGDSModule();
			final int routineNum = req.getRoutineNumber();
			// Seconds converted to milliseconds. Response-pending NRCs are tolerated for this long
			// after the start request.
			final int pendingTimeMs = req.getPendingTimeOutSecond() * 1000;
			final List<Integer> routineData = req.getRoutineData();

			serviceProcessorImpl.moduleMsgFilterEnabled(protocol, moduleAddr);

			// NRCs never throw on this path; exceptions come from the comms layer, including an
			// error stored by tester present.
			return verifyGenericRoutineStartReqIsPositive(isGDS, protocol, moduleAddr, 11000, routineNum, routineData,
					pendingTimeMs);
		}
		catch (final VehicleCommsException e) {
			LOG.error("sendRoutineStartAndRequestRoutine ", e);
			if (!bRetryUserActionRequired) {
				DspTesterPresent.getInstance(serviceProcessorImpl.getCommObj(protocol)).stopAllTesterPresent();
				serviceProcessorImpl.disconnectComms();
			}
			throw e;
		}
	}

	// DTC Off service on functional node address
	// Control DTC Setting service on functional node address and on physical
	// node address (Both services are needed)
	private void sendDTCsettingsAndControlDTCMessage(final VehicleNetwork protocol,
			final List<VehicleMessage> vehicleMessages, final byte[] nodeAddress, final boolean isGDS)
			throws VehicleCommsException
	{
		// Up to three attempts; each failed attempt waits 2 s before the next.
		int nCtrlDTCSetCount = 0;
		do {
			// dtcSettingFuncMsg reports a negative reply only for non-GDS targets, so GDS targets
			// always take the else branch.
			if (!dtcSettingFuncMsg(isGDS) && !isGDS) {
				serviceProcessorImpl.delay(2000);
				nCtrlDTCSetCount++;
			} else {
				serviceProcessorImpl.delay(100);

				final VehicleComms commObj = serviceProcessorImpl.getCommObj(protocol);

				// Each responding GDS module gets its own tester present and a DTC-setting frame
				// ending 0x85 0x02, written one module at a time.
				final List<BaseModule> lstRespondModules = VirtualNetwork.getInstance().getRespondingModules();
				for (final BaseModule resMod : lstRespondModules) {
					if (resMod instanceof GdsModule) {
						DspTesterPresent.getInstance(commObj).startTesterPresent(resMod.getAddress(),
								resMod.getNetworkProtocol(), 2);
						final byte[] gdsNodeAddress = ByteBuffer.allocate(4).putInt(resMod.getAddress()).array();
						vehicleMessages.add(new VehicleMessage(resMod.getNetworkProtocol(),
								new byte[] { gdsNodeAddress[0], gdsNodeAddress[1], gdsNodeAddress[2], gdsNodeAddress
									[3],
									(byte) 0x85, (byte) 0x02 }));
						commObj.writeMessages(vehicleMessages, 500);
						// writeMessages takes the whole list, so the list is cleared after each
						// write to avoid resending earlier frames.
						vehicleMessages.clear();
					}
				}
				// Controlling DTC Setting on the module's physical node address
				vehicleMessages.add(new VehicleMessage(protocol, new byte[] { nodeAddress[0], nodeAddress[1],
					nodeAddress[2], nodeAddress[3], (byte) 0x85, (byte) 0x01 }));

				commObj.writeMessages(vehicleMessages, 500);
				vehicleMessages.clear();

				// Collects whatever arrived after the physical-address frame; the three numbers
				// are passed through unchanged to the processor's flush.
				final List<VehicleMessage> messagesReq = serviceProcessorImpl.flushIncomingMessages(protocol, 100,
						100, 600);

				// Checking for Negative Response
				if (isGDS || (!messagesReq.isEmpty()
						&& !serviceProcessorImpl.getServiceProcessorHelper().checkNegativeResponse(messagesReq, 0)))
				{
					// Leaves after one attempt for GDS targets whatever the reply. Non-GDS targets
					// leave only when a reply came and none of it was negative, so an empty reply
					// counts as a failure.
					break;
				}
				// The NRC is logged and cleared so it does not leak into the next attempt's
				// checks.
				if (serviceProcessorImpl.getServiceProcessorHelper().getLastNRC() != null) {
					LOG.info("Control DTC settings NRC:{} ",
							Formatters.hex4uc(serviceProcessorImpl.getServiceProcessorHelper().getLastNRC()
							.getCode()));
					serviceProcessorImpl.getServiceProcessorHelper().setLastNRC(null);
				}
				serviceProcessorImpl.delay(2000);
				++nCtrlDTCSetCount;
			}
		} while (nCtrlDTCSetCount < 3);

		// Reached only after three failed attempts. The failure is logged, not thrown, and the
		// on-demand read carries on to the routine start.
		if (nCtrlDTCSetCount == 3) {
			LOG.info("Failed to set Control DTC Setting service while test module {}",
					Formatters.hex4uc(serviceProcessorImpl.getIntegerValueFromHexaByte(nodeAddress)));
		}
	}

	/**
	 * Acts only while an on-demand routine is in progress; otherwise it returns null without
	 * sending anything.
	 */
	public Void stopRoutine() throws VehicleCommsException
	{
		if (routineInProgress && onDemandDTCInput != null) {
			// Cleared before sending, so any polling loop that checks the flag ends at its next
			// check.
			routineInProgress = false;
			final VehicleNetwork protocol = onDemandDTCInput.getVehicleNetworkProtocol();
			final VehicleComms commObj = serviceProcessorImpl.getCommObj(protocol);
			final int moduleAddr = onDemandDTCInput.getModuleAddr();
			final int routineNum = onDemandDTCInput.getRoutineNumber();
			serviceProcessorImpl.moduleMsgFilterEnabled(protocol, moduleAddr);

			final byte[] nodeAddress = ByteBuffer.allocate(4).putInt(moduleAddr).array();

			final List<BaseModule> lstRespondModules = VirtualNetwork.getInstance().getRespondingModules();
			try {
				final List<VehicleMessage> vehicleMessagesReq = new ArrayList<>();
				for (final BaseModule resMod : lstRespondModules) {
					// Only a responder with the stored address gets the stop frame; if none is in
					// the responding list, nothing is sent.
					if (resMod.getAddress() == moduleAddr) {
						if (resMod instanceof GdsModule) {
							// The GDS stop frame is 32 r1 00, with r1 the routine number as one
							// byte, e.g. 0x4A gives 32 4A 00.
							final String strRoutNum = String.format("%02X", routineNum);
							final int r1 = Integer.decode("0x" + strRoutNum.substring(0, 2));
							vehicleMessagesReq.add(new VehicleMessage(protocol,
									new byte[] { nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3],
										(byte) 0x32, (byte) r1, (byte) 0 }));
						} else {
							// The non-GDS stop is 31 02 r1 r2, with the routine number split into
							// high and low bytes, e.g. 0x0203 gives r1 0x02 and r2 0x03.
							final String strRoutNum = String.format("%04X", routineNum);
							final int r1 = Integer.decode("0x" + strRoutNum.substring(0, 2));
							final int r2 = Integer.decode("0x" + strRoutNum.substring(2, 4));
							vehicleMessagesReq.add(new VehicleMessage(protocol,
									new byte[] { nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3],
										(byte) 0x31, (byte) 2, (byte) r1, (byte) r2 }));
						}
						commObj.writeMessages(vehicleMessagesReq, 500);
						vehicleMessagesReq.clear();
						// Replies to the stop are drained and discarded.
						serviceProcessorImpl.flushIncomingMessages(protocol, 100, 100, 600);
					}
				}
			}
			catch (final VehicleCommsException e) {
				LOG.error("stopRoutine ", e);
				// Any comms failure during the stop disconnects before the exception is rethrown.
				serviceProcessorImpl.disconnectComms();
				throw e;
			}
			LOG.info("Stop routine called!");
		}
		return null;
	}

	/**
	 * Sends one start request, then polls. It returns true on a positive reply and throws on an
	 * unrecoverable NRC or on silence. It returns false when attempts or time run out. GDS targets
	 * are limited by the time window, because their count is reset on every poll; non-GDS targets
	 * are limited to three attempts.
	 */
	private boolean verifyRoutineStartReqIsPositive(final boolean bGDS, final VehicleNetwork protocol,
			final int moduleAddr, final int retryTimeoutSec, final int routineNum) throws VehicleCommsException
	{
		final long exitTimeMs = System.currentTimeMillis() + retryTimeoutSec;
		// Fixed 6-second limit on response-pending NRCs for non-GDS targets, measured from entry
		// and not from the first pending reply.
		final long pendingTimeMs = System.currentTimeMillis() + 6000;
		// Set before the first send, because checkTesterPresentExceptionAndWrite writes nothing
		// while it is false.
		routineInProgress = true;

		sendRoutineStartMessage(bGDS, protocol, moduleAddr, routineNum);

		do {
			if (bGDS) {
				nRoutineStartCount = 0;
			}

			// Reset before each poll, so a null after isOnDemandRespondPositive means that no
			// matching NRC arrived.
			serviceProcessorImpl.getServiceProcessorHelper().setLastNRC(null);
			final List<VehicleMessage> messagesReq = serviceProcessorImpl.flushIncomingMessages(protocol, 100, 100,
					600);

			if (isOnDemandRespondPositive(serviceProcessorImpl.getRespondedModuleNodes(), messagesReq, moduleAddr,
					protocol)) {
				return true;
			}

			if (serviceProcessorImpl.getServiceProcessorHelper().getLastNRC() != null
					&& serviceProcessorImpl.getServiceProcessorHelper().getLastNRC() != NegativeResponseCode.success) {
				// Response pending means polling continues without a resend. For GDS, setting the
				// count has no effect on the loop, since the count is reset each poll and the loop
				// runs on time.
				if (serviceProcessorImpl.getServiceProcessorHelper().getLastNRC().getCode() == BaseServiceProcessor.PENDING_CODE) {
					serviceProcessorImpl.delay(100);
					if (!bGDS) {
						if (System.currentTimeMillis() > pendingTimeMs) {
							LOG.debug("pending message time out occurred");
							throw new VehicleCommsException(String.format("DSP Negative Exception: NRC:%s", Formatters
									.hex4uc(serviceProcessorImpl.getServiceProcessorHelper().getLastNRC().getCode())
									));
						} else {
							LOG.debug("retry the pending message");
						}
					} else {
						nRoutineStartCount = 3;
					}
				} else if (serviceProcessorImpl.getServiceProcessorHelper().getLastNRC().getCode() == BUSY_RESPONSE) {
					// Busy: non-GDS resends after 2 s while attempts remain, so the third busy
					// reply ends the loop and returns false. GDS resends after 700 ms each time
					// until the window closes.
					++nRoutineStartCount;
					if (bGDS || nRoutineStartCount < 3) {
						serviceProcessorImpl.delay(bGDS ? 700 : 2000);
						sendRoutineStartMessage(bGDS, protocol, moduleAddr, routineNum);
					}
				} else if (!bGDS
						&& serviceProcessorImpl.getServiceProcessorHelper().getLastNRC()
						.getCode() == CONDITION_NOT_CORRECT) {
					// If the vehicle checks fail, the call throws with the sub-code. It is marked
					// retryable by the user while fewer than three attempts were used, e.g. on the
					// first failure the count becomes 1 and the flag is true.
					if (!handleConditionNotCorrect()) {
						++nRoutineStartCount;
						bRetryUserActionRequired = (nRoutineStartCount < 3);
						throw new VehicleCommsException(String.format(
								"DSP Negative Exception: NRC:%s SubCode:%d",
								Formatters.hex4uc(serviceProcessorImpl.getServiceProcessorHelper().getLastNRC()
								.getCode()), nConditionNotCorrectErrCode));
					}
					// The checks passed, so the attempt is counted and the start is resent after 2
					// s if fewer than three attempts were used.
					++nRoutineStartCount;
					if (nRoutineStartCount < 3) {
						serviceProcessorImpl.delay(2000);
						sendRoutineStartMessage(false, protocol, moduleAddr, routineNum);
					}

				} else {
					// Any other NRC aborts the start.
					throw new VehicleCommsException(String.format("DSP Negative Exception: NRC:%s", Formatters
							.hex4uc(serviceProcessorImpl.getServiceProcessorHelper().getLastNRC().getCode())));
				}
			} else if (routineInProgress) {
				// No matching reply and no NRC: silence throws while the routine is live, but
				// after a stop the loop just ends.
				throw new VehicleCommsException("DSP No Response Exception");
			}
		} while (((bGDS && System.currentTimeMillis() <= exitTimeMs) || (!bGDS && nRoutineStartCount < 3))
				&& routineInProgress);
		LOG.info("Failed to start routine while testing module {} negative response code was {}",
				Formatters.hex4uc(moduleAddr), serviceProcessorImpl.getServiceProcessorHelper().getLastNRC() == null
				? null : Formatters.hex4uc(serviceProcessorImpl
				.getServiceProcessorHelper().getLastNRC().getCode()));
		// Drains leftover replies so they are not read as answers to the next request.
		serviceProcessorImpl.flushIncomingMessages(protocol);
		return false;
	}

	/**
	 * Generic counterpart of the start check. It polls for a positive reply and records every NRC
	 * it sees into genericRoutErr. It returns false instead of throwing when the module refuses or
	 * stays silent.
	 */
	private boolean verifyGenericRoutineStartReqIsPositive(final boolean bGDS, final VehicleNetwork protocol,
			final int moduleAddr, final int retryTimeoutSec, final int routineNum, final List<Integer> routineData,
			final int pendingTimeMs) throws VehicleCommsException
	{
		final long exitTimeMs = System.currentTimeMillis() + retryTimeoutSec;
		final long pendingTimeoutMs = System.currentTimeMillis() + pendingTimeMs;
		routineInProgress = true;
		// Remembers a response-pending phase, so a later silent poll keeps waiting until
		// pendingTimeoutMs instead of ending.
		boolean isNegativeResponseOnGenericRoutine = false;

		sendGenericRoutineStartMessage(bGDS, protocol, moduleAddr, routineNum, routineData);
		do {
			if (bGDS) {
				nRoutineStartCount = 0;
			}

			serviceProcessorImpl.getServiceProcessorHelper().setLastNRC(null);
			final List<VehicleMessage> messagesReq = serviceProcessorImpl.flushIncomingMessages(protocol, 100, 100,
					600);

			if (isGenericRoutineRespond(serviceProcessorImpl.getRespondedModuleNodes(), messagesReq, moduleAddr,
					protocol)) {
				return true;
			}

			if (serviceProcessorImpl.getServiceProcessorHelper().getLastNRC() != null
					&& serviceProcessorImpl.getServiceProcessorHelper().getLastNRC() != NegativeResponseCode.success) {
				if (serviceProcessorImpl.getServiceProcessorHelper().getLastNRC().getCode() == BaseServiceProcessor.PENDING_CODE) {
					isNegativeResponseOnGenericRoutine = true;
					serviceProcessorImpl.delay(100);

					if (!bGDS && System.currentTimeMillis() <= pendingTimeoutMs) {
						LOG.debug("retry the pending message");
						// continue in a do-while jumps to the loop condition; the non-GDS count is
						// unchanged, so polling goes on.
						continue;
					} else {
						// A pending reply past its window, or any pending reply on GDS, ends
						// non-GDS polling; the NRC is still recorded below.
						nRoutineStartCount = 3;
					}
				}
				// collect all Invalid Status codes into List.
				final GenericNegResponse negres = new GenericNegResponse();
				negres.setModuleaddr(moduleAddr);
				negres.setRoutinedata(routineData);
				negres.setErrcode(serviceProcessorImpl.getServiceProcessorHelper().getLastNRC().getCode());
				genericRoutErr.add(negres);
			} else {
				if (isNegativeResponseOnGenericRoutine && System.currentTimeMillis() <= pendingTimeoutMs) {
					continue;
				}

				// Silence ends non-GDS polling; GDS targets keep polling until exitTimeMs whatever
				// the count.
				nRoutineStartCount = 3;
			}
		} while (((bGDS && System.currentTimeMillis() <= exitTimeMs) || (!bGDS && nRoutineStartCount < 3))
				&& routineInProgress);
		serviceProcessorImpl.flushIncomingMessages(protocol);
		return false;
	}

	public List<GenericNegResponse> getGenericNegResponse()
	{
		// Returns the live list, not a copy, so later calls keep appending to what the caller
		// holds.
		return genericRoutErr;
	}

	public void clearGenericNegResponse()
	{
		genericRoutErr.clear();
	}

	private void sendRoutineStartMessage(final boolean bGDS, final VehicleNetwork protocol, final int moduleAddr,
			final int routineNum) throws VehicleCommsException
	{
		final byte[] nodeAddress = ByteBuffer.allocate(4).putInt(moduleAddr).array();
		int r1;
		int r2 = 0;
		// GDS takes one byte from %02X, e.g. 0x4A gives r1 0x4A. Non-GDS splits %04X into two
		// bytes, e.g. 0x0203 gives r1 0x02 and r2 0x03.
		if (bGDS) {
			final String strRoutNum = String.format("%02X", routineNum);
			r1 = Integer.decode("0x" + strRoutNum.substring(0, 2));
		} else {
			final String strRoutNum = String.format("%04X", routineNum);
			r1 = Integer.decode("0x" + strRoutNum.substring(0, 2));
			r2 = Integer.decode("0x" + strRoutNum.substring(2, 4));
		}
		final List<VehicleMessage> vehicleMessagesReq = new ArrayList<>();
		// The GDS start frame is 31 r1 00; the non-GDS start frame is 31 01 r1 r2.
		if (bGDS) {
			vehicleMessagesReq.add(new VehicleMessage(protocol, new byte[] { nodeAddress[0], nodeAddress[1],
				nodeAddress[2], nodeAddress[3], 0x31, (byte) r1, (byte) 0x00 }));
		} else {
			vehicleMessagesReq.add(new VehicleMessage(protocol, new byte[] { nodeAddress[0], nodeAddress[1],
				nodeAddress[2], nodeAddress[3], 0x31, (byte) 0x01, (byte) r1, (byte) r2 }));
		}
		// Sends nothing if routineInProgress is false or no tester-present object exists.
		checkTesterPresentExceptionAndWrite(protocol, vehicleMessagesReq);
		// Fixed 180 ms pause after each send, before the caller polls.
		serviceProcessorImpl.delay(180);
	}

	/*
	 * for {protocol} start routine requests, send {31 01 r1 r2} plus the routine
	 * data bytes for Non-GDS modules, {31 r1 00} for GDS modules.
	 */
	private void sendGenericRoutineStartMessage(final boolean bGDS, final VehicleNetwork protocol,
			final int moduleAddr, final int routineNum, final List<Integer> routineData) throws VehicleCommsException
	{
		final byte[] nodeAddress = ByteBuffer.allocate(4).putInt(moduleAddr).array();
		int r1, r2 = 0;
		if (bGDS) {
			final String strRoutNum = String.format("%02X", routineNum);
			r1 = Integer.decode("0x" + strRoutNum.substring(0, 2));
		} else {
			final String strRoutNum = String.format("%04X", routineNum);
			r1 = Integer.decode("0x" + strRoutNum.substring(0, 2));
			r2 = Integer.decode("0x" + strRoutNum.substring(2, 4));
		}
		final List<VehicleMessage> vehicleMessagesReq = new ArrayList<>();
		if (bGDS) {
			vehicleMessagesReq.add(new VehicleMessage(protocol, new byte[] { nodeAddress[0], nodeAddress[1],
				nodeAddress[2], nodeAddress[3], 0x31, (byte) r1, (byte) 0x00 }));
		} else {
			final byte[] b1 = new byte[] { nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x31,
				(byte) 0x01, (byte) r1, (byte) r2 };
			// Routine data bytes follow r2 only for non-GDS targets; GDS frames ignore
			// routineData.
			if (!routineData.isEmpty()) {
				vehicleMessagesReq.add(new VehicleMessage(protocol, appendRoutineBytes(b1, routineData)));
			} else {
				vehicleMessagesReq.add(new VehicleMessage(protocol, b1));
			}
		}
		checkTesterPresentExceptionAndWrite(protocol, vehicleMessagesReq);
		serviceProcessorImpl.delay(180);
	}

	/**
	 * Builds a frame with one extra byte per datum: the header is copied first, then each datum's
	 * low byte. For example, an 8-byte header with data [0x12, 0x0304] gives 10 bytes ending 12
	 * 04.
	 */
	public byte[] appendRoutineBytes(final byte[] b1, final List<Integer> routineData)
	{
		int i = b1.length;
		final byte[] b2 = new byte[b1.length + routineData.size()];
		for (final Integer routineDatum : routineData) {
			// %04X followed by substring(2,4) takes the low byte of values up to 0xFFFF, e.g.
			// 0x1A2B gives 0x2B.
			final String strRoutNum = String.format("%04X", routineDatum);
			final int k = Integer.decode("0x" + strRoutNum.substring(2, 4));
			b2[i] = (byte) k;
			i += 1;
		}
		System.arraycopy(b1, 0, b2, 0, b1.length);
		return b2;
	}

	/**
	 * Requests routine results and polls until a positive reply arrives (parsed into DTCs), an
	 * error occurs, a stop happens or the window ends. The window is the caller's timeout in ms.
	 */
	private void executeWithRetryOnBusyHandling(final boolean bGDS, final VehicleNetwork protocol, final int moduleAddr,
			final int retryTimeoutSec, final int routineNum) throws VehicleCommsException
	{
		final long exitTimeMs = System.currentTimeMillis() + retryTimeoutSec;
		// Same 6-second pending limit as the start check, measured from when results were first
		// requested.
		final long pendingTimeMs = System.currentTimeMillis() + 6000;

		sendRoutineMessage(bGDS, protocol, moduleAddr, routineNum);

		do {
			serviceProcessorImpl.getServiceProcessorHelper().setLastNRC(null);
			final List<VehicleMessage> messagesReq = serviceProcessorImpl.flushIncomingMessages(protocol, 100, 100,
					600);
			if (isOnDemandRespondPositive(serviceProcessorImpl.getRespondedModuleNodes(), messagesReq, moduleAddr,
					protocol)) {
				// Parses every message from this poll, not only those from the target module.
				parseOnDemandMessageReceived(serviceProcessorImpl.getRespondedModuleNodes(), bGDS, messagesReq, protocol);
				return;
			}
			if (serviceProcessorImpl.getServiceProcessorHelper().getLastNRC() != null
					&& serviceProcessorImpl.getServiceProcessorHelper().getLastNRC() != NegativeResponseCode.success) {
				if (serviceProcessorImpl.getServiceProcessorHelper().getLastNRC().getCode() == BaseServiceProcessor.PENDING_CODE) {
					// 0x78 is 'request correctly received - response pending'
					serviceProcessorImpl.delay(100);
					if (!bGDS && System.currentTimeMillis() > pendingTimeMs) {
						LOG.debug("pending message time out occurred");
						throw new VehicleCommsException(String.format("DSP Negative Exception: Result NRC:%s", Formatters.hex4uc(serviceProcessorImpl.getServiceProcessorHelper().getLastNRC().getCode()))
								);
					} else {
						LOG.debug("retry the pending message");
					}
				} else // Any other NRC codes
				{
					// 33 equals BUSY_RESPONSE (0x21). Busy replies are resent after 700 ms for
					// both module types with no attempt limit; only the window bounds them.
					if (serviceProcessorImpl.getServiceProcessorHelper().getLastNRC().getCode() == 33) {
						// BUSY response: wait and resend
						serviceProcessorImpl.delay(700);
						sendRoutineMessage(bGDS, protocol, moduleAddr, routineNum);
					} else {
						throw new VehicleCommsException(String.format("DSP Negative Exception: Result NRC:%s", Formatters.hex4uc(serviceProcessorImpl.getServiceProcessorHelper().getLastNRC().getCode()))
								);
					}
				}
			} else {
				// Silence after a stop ends polling; silence while the routine is live throws.
				if (!routineInProgress) {
					break;
				} else {
					throw new VehicleCommsException("Routine Results - DSP No Response Exception");
				}
			}
		} while (System.currentTimeMillis() <= exitTimeMs && (routineInProgress));
		// Window expired or routine stopped: GDS returns quietly, and non-GDS always throws a
		// timeout here.
		serviceProcessorImpl.flushIncomingMessages(protocol);
		if (!bGDS) {
			throw new VehicleCommsException("DSP Routine Time out");
		}
	}

	private void sendRoutineMessage(final boolean bGDS, final VehicleNetwork protocol, final int moduleAddr,
			final int routineNum) throws VehicleCommsException
	{
		final byte[] nodeAddress = ByteBuffer.allocate(4).putInt(moduleAddr).array();
		int r1;
		int r2 = 0;
		if (bGDS) {
			final String strRoutNum = String.format("%02X", routineNum);
			r1 = Integer.decode("0x" + strRoutNum.substring(0, 2));
		} else {
			final String strRoutNum = String.format("%04X", routineNum);
			r1 = Integer.decode("0x" + strRoutNum.substring(0, 2));
			r2 = Integer.decode("0x" + strRoutNum.substring(2, 4));
		}

		final List<VehicleMessage> vehicleMessagesReq = new ArrayList<>();
		if (bGDS) {
			// The results request frame is 33 r1 for GDS and 31 03 r1 r2 for non-GDS.
			vehicleMessagesReq.add(new VehicleMessage(protocol, new byte[] { nodeAddress[0], nodeAddress[1],
				nodeAddress[2], nodeAddress[3], 0x33, (byte) r1 }));
		} else {
			vehicleMessagesReq.add(new VehicleMessage(protocol, new byte[] { nodeAddress[0], nodeAddress[1],
				nodeAddress[2], nodeAddress[3], (byte) 0x31, (byte) 0x03, (byte) r1, (byte) r2 }));
		}

		checkTesterPresentExceptionAndWrite(protocol, vehicleMessagesReq);
		serviceProcessorImpl.delay(180);
	}

	private void startFuncTesterPresentAndFuncSessionChangeMsg(final int moduleAddr, final boolean bGDSModule,
			final VehicleNetwork onDemandModprotocol) throws VehicleCommsException
	{
		final List<VehicleNetwork> networkProtocols = VirtualNetwork.getInstance().getNetworkProtocols();
		// Tester present starts on the functional address of every known protocol, not only the
		// target's.
		for (final VehicleNetwork protocol : networkProtocols) {

			// To start cyclic Tester present on Protocol functional node address
			DspTesterPresent.getInstance(serviceProcessorImpl.getCommObj(protocol)).startTesterPresent(
					serviceProcessorImpl.getFunctionalNodeAddress(protocol), protocol, 2);
		}
		serviceProcessorImpl.delay(100);
		// A failed session change aborts the on-demand read before any DTC-setting frame is sent.
		if (!serviceProcessorImpl.getSessionService().sessionChangeFuncWithRetryOption(true, !bGDSModule, moduleAddr, onDemandModprotocol)) {
			throw new VehicleCommsException("DSP Failed to Extend Session");
		}
	}

	private boolean dtcSettingFuncMsg(final boolean bGDSModule)
	{
		final List<VehicleNetwork> networkProtocols = VirtualNetwork.getInstance().getNetworkProtocols();
		final List<VehicleMessage> vehicleMessages = new ArrayList<>();
		// One frame per protocol, sent to its functional address. For non-GDS targets, the first
		// negative reply returns false and the remaining protocols are not sent to.
		for (final VehicleNetwork protocol : networkProtocols) {
			try {
				// Controlling DTC off for functional node address
				final byte[] nodeAddress7DF = ByteBuffer.allocate(4).putInt(
						serviceProcessorImpl.getFunctionalNodeAddress(protocol)).array();
				vehicleMessages.add(new VehicleMessage(protocol, new byte[] { nodeAddress7DF[0], nodeAddress7DF[1],
					nodeAddress7DF[2], nodeAddress7DF[3], (byte) 0x85, (byte) 0x82 }));
				serviceProcessorImpl.getCommObj(protocol).writeMessages(vehicleMessages, 500);
				if (!bGDSModule) {
					final List<VehicleMessage> messagesReq = serviceProcessorImpl.flushIncomingMessages(protocol,
							100, 100, 600);

					// Checking for Negative Response
					if (serviceProcessorImpl.getServiceProcessorHelper().checkNegativeResponse(messagesReq, 0)) {
						if (serviceProcessorImpl.getServiceProcessorHelper().getLastNRC() != null) {
							LOG.info("DTC settings NRC:{} ",
									Formatters.hex4uc(serviceProcessorImpl.getServiceProcessorHelper().getLastNRC()
									.getCode()));
							serviceProcessorImpl.getServiceProcessorHelper().setLastNRC(null);
						}
						return false;
					}
				}
			}
			catch (final VehicleCommsException ex) {
				// Comms errors are logged and that protocol is skipped; they never make the method
				// return false.
				LOG.error("dtcSettingFuncMsg ", ex);
			}
			// Clearing after the try also runs after a caught error, so a failed frame is not
			// resent with the next protocol.
			vehicleMessages.clear();
		}
		return true;
	}

	private void checkTesterPresentExceptionAndWrite(final VehicleNetwork protocol,
			final List<VehicleMessage> vehicleMessagesReq)
			throws VehicleCommsException
	{
		// Writes only while a routine is in progress and tester present exists. An error recorded
		// by tester present is rethrown instead of writing.
		if ((DspTesterPresent.getTesterPresentObject() != null) && routineInProgress) {
			if (DspTesterPresent.getTesterPresentObject().getException() != null) {
				throw DspTesterPresent.getTesterPresentObject().getException();
			}
			serviceProcessorImpl.getCommObj(protocol).writeMessages(vehicleMessagesReq, 500);
		}
	}

	/**
	 * Checks key state, vehicle speed and battery voltage in that order and leaves in
	 * nConditionNotCorrectErrCode the code of the first stage that failed. It returns true, with
	 * code 0, only when all three pass.
	 */
	private boolean handleConditionNotCorrect() throws VehicleCommsException
	{
		int rawVal = 0;
		// Starts at the key stage. If no key PID data comes back, rawVal stays 0, the mask test
		// fails and this code remains.
		nConditionNotCorrectErrCode = CONDT_ERR_KEY_POS;
		serviceProcessorImpl.readPIDvalue(0x07E0, VehicleNetwork.HS, 0xA45F); // key

		if (!serviceProcessorImpl.getReadPIDData().isEmpty()) {
			rawVal = serviceProcessorImpl.getIntegerValueFromHexaByte(((DSPReadPIDData) serviceProcessorImpl
					.getReadPIDData().get(0)).getRawByte());
		}

		// The key stage passes if any bit of the mask is set in the raw value.
		if ((rawVal & 0xBF000000) != 0) {
			nConditionNotCorrectErrCode = CONDT_ERR_VSS;
			String strVal = serviceProcessorImpl.readPIDvalue(2016, VehicleNetwork.HS, 62477); // Vehicle
																												// Speed

			rawVal = 0;
			if (!serviceProcessorImpl.getReadPIDData().isEmpty()) {
				rawVal = serviceProcessorImpl.getIntegerValueFromHexaByte(((DSPReadPIDData) serviceProcessorImpl
						.getReadPIDData().get(0)).getRawByte());
			}

			// A raw speed below 1 passes. A non-zero speed keeps CONDT_ERR_VSS unless the speed
			// read returned null.
			if (rawVal < 1) {
				nConditionNotCorrectErrCode = CONDT_ERR_VBAT;
				strVal = serviceProcessorImpl.readPIDvalue(0x07E0, VehicleNetwork.HS, 0xF442); // Battery
																													// Voltage
				if (strVal != null) {
					final double battVolt = Double.parseDouble(strVal);
					// The accepted range is strictly between 11.5 and 15.5, e.g. 12.6 passes and
					// 15.5 fails.
					if (battVolt > 11.5 && battVolt < 15.5) {
						nConditionNotCorrectErrCode = 0;
						return true;
					}
				}
			}
			// A null from the last read attempted overrides the code with CONDT_ERR_PCM_ISSUE.
			// That read is the speed read, or the battery read when the speed passed.
			if (strVal == null) {
				nConditionNotCorrectErrCode = CONDT_ERR_PCM_ISSUE;
			}
		}
		return false;
	}

	public int getRoutineStartCount()
	{
		return nRoutineStartCount;
	}

	/**
	 * Records every responder whose frame has more than four bytes. For positive on-demand DTC or
	 * sub-node read replies it extracts DTCs, and NRCs go to the helper.
	 */
	private void parseOnDemandMessageReceived(final Set<Map.Entry<Integer, VehicleNetwork>> respondedModuleNodes,
			final boolean bGDS, final List<VehicleMessage> messages, final VehicleNetwork protocol)
	{
		for (final VehicleMessage message : messages) {
			boolean bParseDTCs = false;
			// Frames of four bytes or fewer are skipped.
			if (message.getData().length > 4) {
				final int moduleAddr = VirtualNetwork.getInstance().getResponseModuleAddr(message);
				// Records the sender's own address, whereas the positive check records the target
				// address.
				respondedModuleNodes.add(new AbstractMap.SimpleImmutableEntry<>(moduleAddr, protocol));
				final UdsServiceRequest udsReq = message.getServiceRequest();
				if (message.getNegativeResponseCode() != NegativeResponseCode.success) {
					serviceProcessorImpl.getServiceProcessorHelper().handleNegativeResponse(message);
					LOG.debug("Module {} responded with NRC {}", Formatters.hex4uc(moduleAddr),
							message.getNegativeResponseCode());
				} else {
					if (udsReq == UdsServiceRequest.readOnDemandDTCGds) {
						bParseDTCs = true;
					} else if (udsReq == UdsServiceRequest.readDataByIdentifierSubNode) {
						bParseDTCs = true;
					}
					if (bParseDTCs) {
						parseOnDemandDTCCodes(bGDS, moduleAddr, message, protocol);
					}
				}
			}
		}
	}

	private void parseOnDemandDTCCodes(final boolean bGDS, final int moduleAddr, final VehicleMessage message,
			final VehicleNetwork protocol)
	{
		// DTC data starts after a fixed prefix of 6 bytes for GDS and 8 otherwise, followed by one
		// routine status byte.
		final int ignoreBytes = (bGDS) ? 6 : 8;
		final int nRoutineInfoSize = 1;
		// Response Data: 19 07 DC F2 00 DTC Data Routine Status (00)

		// Response Data: 19 07 DC F2 00 08 DTC 26 00 DTC 28 00 DTC 26 00 01 01
		// FF 01 Data
		// Routine Status (00)
		final byte[] codeBytesStatus = Arrays.copyOfRange(message.getData(), ignoreBytes, ignoreBytes
				+ nRoutineInfoSize);
		final String rawValStatus = ServiceProcessorHelper.byteArrayToHexString(codeBytesStatus);
		// The status is the second hex digit of the status byte read as a decimal digit, e.g. 0x01
		// gives 1; a hex letter in that position gives -1.
		if (rawValStatus.length() == 2) {
			final int routineStat = Character.digit(rawValStatus.charAt(1), 10);
			serviceProcessorImpl.setRoutineStatus(routineStat);
			LOG.debug("Routine Status {} ", routineStat);
		}

		// The remaining bytes are cut into DTCs of 2 (GDS) or 3 bytes and any remainder is
		// dropped. For example, a 19-byte non-GDS reply gives (19-8-1)/3 = 3 DTCs at offsets 9, 12
		// and 15, with one byte left over.
		final int incByte = (bGDS) ? 2 : 3;
		//26B8 (DTC Data)26 (i.e: 2+6= 8 bytes)
		final int numOfDTCs = (message.getData().length - ignoreBytes - nRoutineInfoSize) / incByte;

		for (int i = 0; i < numOfDTCs; i++) {
			final int nStartPos = ignoreBytes + nRoutineInfoSize + i * incByte;
			final byte[] codeBytes = Arrays.copyOfRange(message.getData(), nStartPos, nStartPos + incByte);
			final DiagnosticTroubleCode dtc = new DiagnosticTroubleCode(true, moduleAddr, codeBytes,
					DTCType.ON_DEMAND, protocol);
			LOG.debug("DTC: {}", dtc.getCodeAsString());
			// Stored under the DSP_ONDEMAND key for the responding module.
			serviceProcessorImpl.addDTCs("DSP_ONDEMAND", moduleAddr, dtc);
		}

	}

	/**
	 * Scans one poll for replies from moduleAddr and returns true on the first positive on-demand
	 * DTC or sub-node read reply, setting the last NRC to success. A negative reply sets the last
	 * NRC and ends the scan, except response-pending, which moves on to the next message. If
	 * nothing matches, the last NRC is left as the caller set it.
	 */
	public boolean isOnDemandRespondPositive(final Set<Map.Entry<Integer, VehicleNetwork>> respondedModuleNodes,
			final List<VehicleMessage> messages, final int moduleAddr, final VehicleNetwork protocol)
	{
		boolean bRespond = false;
		for (final VehicleMessage message : messages) {
			if (message.getData().length > 4) {
				final int mAddr = VirtualNetwork.getInstance().getResponseModuleAddr(message);
				if (mAddr != moduleAddr) {
					continue;
				}
				respondedModuleNodes.add(new AbstractMap.SimpleImmutableEntry<>(moduleAddr, protocol));
				final UdsServiceRequest udsReq = message.getServiceRequest();
				// A negative flag without an NRC code is stored as serviceNotSupported, so callers
				// still see a failure.
				if (message.isNegativeResponse()) {
					if (message.getNegativeResponseCode() != NegativeResponseCode.success) {
						LOG.debug("Module {} - service [{}] responded with NRC {}", Formatters.hex4uc(moduleAddr),
								udsReq, message.getNegativeResponseCode());
						serviceProcessorImpl.getServiceProcessorHelper().setLastNRC(message.getNegativeResponseCode());
						if (serviceProcessorImpl.getServiceProcessorHelper().getLastNRC().getCode() == BaseServiceProcessor.PENDING_CODE) {
							// 0x78 Pending message
							continue;
						}
						serviceProcessorImpl.getServiceProcessorHelper().handleNegativeResponse(message);
					} else {
						serviceProcessorImpl.getServiceProcessorHelper().setLastNRC(
								NegativeResponseCode.serviceNotSupported);
					}
					break;
				}
				if (udsReq == UdsServiceRequest.readOnDemandDTCGds) {
					serviceProcessorImpl.getServiceProcessorHelper().setLastNRC(NegativeResponseCode.success);
					bRespond = true;
					break;
				}
				if (udsReq == UdsServiceRequest.readDataByIdentifierSubNode) {
					serviceProcessorImpl.getServiceProcessorHelper().setLastNRC(NegativeResponseCode.success);
					bRespond = true;
					break;
				}
			}
		}
		return bRespond;
	}

	/**
	 * Same scan as isOnDemandRespondPositive, but only a sub-node read reply counts as positive.
	 */
	public boolean isGenericRoutineRespond(final Set<Map.Entry<Integer, VehicleNetwork>> respondedModuleNodes,
			final List<VehicleMessage> messages, final int moduleAddr, final VehicleNetwork protocol)
	{
		boolean bRespond = false;
		for (final VehicleMessage message : messages) {
			if (message.getData().length > 4) {
				final int mAddr = VirtualNetwork.getInstance().getResponseModuleAddr(message);
				if (mAddr != moduleAddr) {
					continue;
				}
				respondedModuleNodes.add(new AbstractMap.SimpleImmutableEntry<>(moduleAddr, protocol));
				final UdsServiceRequest udsReq = message.getServiceRequest();
				if (message.isNegativeResponse()) {
					if (message.getNegativeResponseCode() != NegativeResponseCode.success) {
						LOG.debug("Module {} - service [{}] responded with NRC {}", Formatters.hex4uc(moduleAddr),
								udsReq, message.getNegativeResponseCode());
						serviceProcessorImpl.getServiceProcessorHelper().setLastNRC(message.getNegativeResponseCode());
						if (serviceProcessorImpl.getServiceProcessorHelper().getLastNRC().getCode() == BaseServiceProcessor.PENDING_CODE) {
							//Request correctly received - response pending
							continue;
						}
						serviceProcessorImpl.getServiceProcessorHelper().handleNegativeResponse(message);
					} else {
						serviceProcessorImpl.getServiceProcessorHelper().setLastNRC(
								NegativeResponseCode.serviceNotSupported);
					}
					break;
				}
				if (udsReq == UdsServiceRequest.readDataByIdentifierSubNode) {
					serviceProcessorImpl.getServiceProcessorHelper().setLastNRC(NegativeResponseCode.success);
					bRespond = true;
					break;
				}
			}
		}
		return bRespond;
	}

	/**
	 * Sends one routine start and checks a single poll. It returns true if any sub-node read reply
	 * arrived and false if none did, and throws if such a reply carries an NRC. It connects on its
	 * own and uses no tester present, retries or routineInProgress.
	 */
	public boolean verifyEnginePull(final int moduleAddr, final int routineNum, final boolean bGDS,
			final VehicleNetwork protocol)
			throws VehicleCommsException
	{
		// Responders and the last NRC are reset so the checks below see only this exchange.
		serviceProcessorImpl.getRespondedModuleNodes().clear();
		serviceProcessorImpl.getServiceProcessorHelper().setLastNRC(null);
		final VehicleComms vehComms = serviceProcessorImpl.getCommObj(protocol);
		vehComms.connect(protocol);
		serviceProcessorImpl.moduleMsgFilterEnabled(protocol, moduleAddr);
		int r1;
		int r2 = 0;
		final byte[] nodeAddress = ByteBuffer.allocate(4).putInt(moduleAddr).array();
		if (bGDS) {
			final String strRoutNum = String.format("%02X", routineNum);
			r1 = Integer.decode("0x" + strRoutNum.substring(0, 2));
		} else {
			final String strRoutNum = String.format("%04X", routineNum);
			r1 = Integer.decode("0x" + strRoutNum.substring(0, 2));
			r2 = Integer.decode("0x" + strRoutNum.substring(2, 4));
		}
		final List<VehicleMessage> vehicleMessagesReq = new ArrayList<>();
		if (bGDS) {
			vehicleMessagesReq.add(new VehicleMessage(protocol, new byte[] { nodeAddress[0], nodeAddress[1],
				nodeAddress[2], nodeAddress[3], 0x31, (byte) r1, (byte) 0x00 }));
		} else {
			vehicleMessagesReq.add(new VehicleMessage(protocol, new byte[] { nodeAddress[0], nodeAddress[1],
				nodeAddress[2], nodeAddress[3], 0x31, (byte) 0x01, (byte) r1, (byte) r2 }));
		}
		vehComms.writeMessages(vehicleMessagesReq, 500);

		final List<VehicleMessage> messages = serviceProcessorImpl.flushIncomingMessages(protocol, 200, 100, 600);

		boolean bRespond = false;
		// Replies are not filtered by address: any sub-node read reply counts, and the target
		// address is the one recorded.
		for (final VehicleMessage message : messages) {
			if (message.getData().length > 4) {
				final UdsServiceRequest udsReq = message.getServiceRequest();
				if (udsReq == UdsServiceRequest.readDataByIdentifierSubNode) {
					int moduleAddress = 0;
					if (message.getNetworkProtocol() == VehicleNetwork.DOIP) {
						moduleAddress = message.getMessageId();
					} else {
						moduleAddress = message.getMessageId() - 8;
					}
					serviceProcessorImpl.getRespondedModuleNodes().add(
							new AbstractMap.SimpleImmutableEntry<>(moduleAddr, protocol));
					bRespond = true;
					if (message.getNegativeResponseCode() != NegativeResponseCode.success) {
						serviceProcessorImpl.getServiceProcessorHelper().handleNegativeResponse(message);
						throw new VehicleCommsException(String.format(
								"DSP Negative Response Exception: NRC:%s",
								(message.getNegativeResponseCode().getCode())));
					}
				}
			}
		}
		return bRespond;
	}
}
