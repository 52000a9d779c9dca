/*
 * Sends diagnostic requests over the vehicle networks for a self-test and collects the replies:
 * continuous, historical, permanent, extended, Mode 2 and snapshot DTCs, identifier reads and
 * writes, session changes, ECU reset, IO control and security access. Each request frame starts
 * with the four big-endian bytes of the target node address, followed by the service bytes.
 * Per-module or per-protocol work is wrapped in Callables and run through executeAsync, and the
 * replies from flushIncomingMessages go to the shared RetrieveDTCServiceHelper for parsing.
 * Results build up in shared collections such as mTestResult keyed by test IDs like DSP_CONTDTC,
 * mNegTestResult, respondedModuleNodes and lstReadPID, so a caller clears or resets them before a
 * read and queries them afterwards. Clear, routine, snapshot and format-identifier work goes to
 * helper services that are created lazily.
 */
package com.melbevan.dsp.domain.selftest.service;

import com.melbevan.dsp.domain.utilities.helpers.ServiceHelper;
import com.melbevan.dsp.domain.vehicle.VirtualNetwork;
import com.melbevan.dsp.domain.vehicle.comms.VehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.NegativeResponseException;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.comms.uds.NegativeResponseCode;
import com.melbevan.dsp.domain.vehicle.comms.uds.UdsServiceRequest;
import com.melbevan.dsp.domain.vehicle.data.module.did.EnumeratedDidParameterDecoder;
import com.melbevan.dsp.domain.vehicle.module.BaseModule;
import com.melbevan.dsp.domain.vehicle.module.data.DSPReadPIDData;
import com.melbevan.dsp.domain.vehicle.module.data.DiagnosticTroubleCode;
import com.melbevan.dsp.domain.vehicle.module.data.DiagnosticTroubleCodeFormatIdentifier;
import com.melbevan.dsp.domain.vehicle.module.did.Subfield;
import com.melbevan.dsp.domain.vehicle.services.DTCSnapShotInput;
import com.melbevan.dsp.domain.vehicle.services.DiagSessionInput;
import com.melbevan.dsp.domain.vehicle.services.DtcReadinessInput;
import com.melbevan.dsp.domain.vehicle.services.EXTDtcInput;
import com.melbevan.dsp.domain.vehicle.services.ExtDtcIdentificationInput;
import com.melbevan.dsp.domain.vehicle.services.FuncRetrieveDTCInput;
import com.melbevan.dsp.domain.vehicle.services.GenericNegResponse;
import com.melbevan.dsp.domain.vehicle.services.GenericRoutineInput;
import com.melbevan.dsp.domain.vehicle.services.IOControlServiceInput;
import com.melbevan.dsp.domain.vehicle.services.Mode2DTCInput;
import com.melbevan.dsp.domain.vehicle.services.OnDemandDTCInput;
import com.melbevan.dsp.domain.vehicle.services.ReadMultiplePIDsInput;
import com.melbevan.dsp.domain.vehicle.services.ReadPIDInput;
import com.melbevan.dsp.domain.vehicle.services.RetrieveDTCInput;
import com.melbevan.dsp.domain.vehicle.services.SecurityAccesssInput;
import com.melbevan.dsp.domain.vehicle.services.SelftestService;
import com.melbevan.dsp.domain.vehicle.services.WriteMultiplePIDsInput;
import com.melbevan.dsp.domain.vehicle.services.WritePIDInput;
import com.melbevan.dsp.domain.vehicle.virtualnetwork.VirtualNetworkHelper;
import com.melbevan.etis.runtime.utils.io.ByteCollection;
import com.melbevan.etis.vehicle.manufacturer.VehicleManufacturer;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.log.utils.Formatters;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.user.config.SignalId;
import com.melbevan.otx.services.vehicle.VehicleData;
import com.melbevan.otx.services.vehicle.command.GetVehicleData;
import com.melbevan.otx.services.vehicle.model.Module;
import com.melbevan.otx.services.vehicle.model.Signal;
import com.melbevan.service.vehicle.topology.exceptions.TopologyDataException;
import com.melbevan.service.vehicle.topology.node.SpecificationCategory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang.ArrayUtils;

public class RetrieveDTCService extends SelftestBaseService implements SelftestService {

	/**
	 * Session IDs placed in the byte after service 0x10 by sessionChangeFuncWithRetryOption; the
	 * Boolean argument picks one of these two values.
	 */
	private static final int EXTENDED_SESSION = 0x83;
	private static final int DEFAULT_SESSION = 0x81;
	/**
	 * Upper bound on Mode 2 frame numbers; executeMode2DTC asks for frames 0 to 19 and can stop
	 * earlier.
	 */
	private static final int IMAX_FRAME_NUM = 20;
	/**
	 * Static lock held by funcReadDtc, funcReadPID, funcReadPIDForVW and extExtendedDataDTC, so
	 * their filter setup and request/response exchanges run one at a time even when executeAsync
	 * starts them in parallel.
	 */
	private static Object syncMsgFilter = new Object();
	/**
	 * Instance lock shared by requestSnapShotData and physicalReadPID, so snapshot reads and
	 * physical identifier reads never interleave their filter and flush steps.
	 */
	private final Object syncSnapShot = new Object();
	/**
	 * Routine status reported by getRoutineStatus; -1 is the value
	 * readOnDemandDiagnosticTroubleCodes restores before a new on-demand read.
	 */
	private int routineStat = -1;
	private ClearDTCService clearDtcHelper;
	private RoutineDTCService routineDtcHelper;
	private SnapshotDTCService snapshotDtcHelper;
	private DTCFormatIdentifier dtcFormatIdentifier;
	/**
	 * After a functional DTC read, this holds the requests for modules whose address never showed
	 * up in respondedModuleNodes, first after the functional pass and again after the physical
	 * retry.
	 */
	private final List<RetrieveDTCInput> notRespondedModuleData = new ArrayList<RetrieveDTCInput>();
	/**
	 * One-failure allowance shared by the functional and permanent per-protocol readers: the first
	 * VehicleCommsException sets it and is swallowed, and a second failure is rethrown while it is
	 * still set.
	 */
	private boolean allowapptoProceed = false;
	/**
	 * Defaults to true and is only overwritten when mode2ReadDtc handles frame 0, so
	 * getMode2Started reports true until a Mode 2 read has run.
	 */
	private boolean mode2TestStarted = true;

	private static RetrieveDTCService instance = null;
	/**
	 * Lazily creates the single instance under the class lock; the comms argument only matters on
	 * the first call and is ignored once the instance exists.
	 */
	public static synchronized RetrieveDTCService getSingleton(VehicleComms comms) {
		if (instance == null) {
			instance = new RetrieveDTCService(comms);
		}
		return instance;
	}

	/**
	 * Constructor
	 */
	private RetrieveDTCService( VehicleComms comms) {
		// The helper is created in the constructor because the read methods use the
		// retDTCServHelper field directly instead of going through the getter.
		super(comms);
		getRetrieveDTCServiceHelper();

	}

	@Override
	public void setDoIPComms( VehicleComms doipCommObj) {

		super.setDoIPComms(doipCommObj);
		// Passes the DoIP connection to the tester-present instance keyed by the primary comms
		// object as well, so both share the same DoIP channel.
		DspTesterPresent.getInstance(commObj).setDoIPComms(doipCommObj);

	}

	@Override
    public RetrieveDTCServiceHelper getRetrieveDTCServiceHelper() {
		if (retDTCServHelper==null) {
			retDTCServHelper = new RetrieveDTCServiceHelper(this);
		}
		return retDTCServHelper;
	}

	@Override
	public void disconnectComms() throws VehicleCommsException {
		disconnectCommsObject();
	}

	@Override
	public void readDiagnosticTroubleCodes( List<RetrieveDTCInput> requestData) throws VehicleCommsException {
		// The test ID comes from the first request only: an empty list gives DSP_CONTDTC, and in a
		// mixed list the first entry decides which result set is cleared, while physicalReadDtc
		// still chooses per entry.
		boolean bHistorical = !requestData.isEmpty() && requestData.get(0).isHistoricalDTCRequest();
		String strTestID = bHistorical ? "DSP_HISTORICAL" : "DSP_CONTDTC";

		clear(strTestID);
		// Makes sure a negative-response set exists for this test ID, because physicalReadDtc only
		// writes into the shared set when the key is present and otherwise records into a
		// throwaway local set.
		if (!mNegTestResult.containsKey(strTestID))
			mNegTestResult.put(strTestID, Collections.synchronizedSet(new HashSet<Integer>()));
		readDiagnosticTroubleCodesPhysical(requestData);

	}


	/**
	 * Connects the protocol once, then sends one physicalReadDtc per module in parallel; an
	 * interrupted or failed task is turned back into a comms exception by
	 * logAndTranslateCommsExceptions.
	 */
	private void executeDiagnosticTroubleCodesPhysical(final List<RetrieveDTCInput> requestData, VehicleNetwork vn) throws VehicleCommsException{
		Callable<Void> asyncCall = null;
		final List<Callable<Void>> callables = new ArrayList<Callable<Void>>();
		VehicleComms vehComms = getCommObj(vn);
		vehComms.connect(vn);
		for (final RetrieveDTCInput req : requestData) {
			asyncCall = new Callable<Void>() {
                @Override
				public Void call() throws Exception {
					return physicalReadDtc(req);
				}
			};
			callables.add(asyncCall);
		}
		try {
			executeAsync(callables);
		}
		catch (InterruptedException | ExecutionException e) {
			logAndTranslateCommsExceptions(e);
		}
	}

	/**
	 * Groups the requests by network protocol and runs the groups one after another. Within a
	 * group the modules run in parallel. For example, three HS modules and one DOIP module give
	 * two executeDiagnosticTroubleCodesPhysical calls, one with three tasks and one with one.
	 */
	private void readDiagnosticTroubleCodesPhysical( List<RetrieveDTCInput> requestData) throws VehicleCommsException {
		HashSet<VehicleNetwork> lstProtocol = new HashSet<VehicleNetwork>();
		for (RetrieveDTCInput req : requestData) {
			lstProtocol.add(req.getVehicleNetworkProtocol());
		}

		for (VehicleNetwork vn : lstProtocol) {
			List<RetrieveDTCInput> reqData = new ArrayList<RetrieveDTCInput>();
			for (RetrieveDTCInput req : requestData) {
				if (req.getVehicleNetworkProtocol() == vn) {
					reqData.add(req);
				}
			}
			// Each protocol in the set came from at least one request, so the list is never empty
			// here; the check only guards the call.
			if (!reqData.isEmpty()) {
				executeDiagnosticTroubleCodesPhysical(reqData, vn);
			}
		}
	}

	public void readDTCFormatIdentifier( List<RetrieveDTCInput> requestData) throws VehicleCommsException {
		// Clears the previous format-identifier responses before the physical read refills the
		// same helper map.
		getRetrieveDTCServiceHelper().getDtcFormatIdentifierResponse().clear();
		getDTCFormatIdentifier().readDTCFormatIdentifierPhysical(requestData);
	}

	/**
	 * Functional form of the format-identifier read: one task per protocol entry in the request,
	 * each given the full module list so the identifier service can match responses to modules.
	 */
	public void readDTCFormatIdentifierFunctional(final FuncRetrieveDTCInput requestData) throws VehicleCommsException {
		getRetrieveDTCServiceHelper().getDtcFormatIdentifierResponse().clear();
        List<Callable<Void>> callables = new ArrayList<>();
	  for (final Map.Entry<VehicleNetwork, HashSet<SpecificationCategory>> protocolSpec : requestData.getFuncRetrieveInput().entrySet()) {
			Callable<Void> asyncCall = new Callable<Void>() {
	            @Override
				public Void call() throws Exception {
	            	return getDTCFormatIdentifier().funcReadDtcFormatIdentifier(protocolSpec, requestData.getAllModuleData());
				}
			};
			callables.add(asyncCall);
	 }

		try {
			executeAsync(callables);
		}
	    catch (InterruptedException | ExecutionException e) {
	           logAndTranslateCommsExceptions(e);
			}
	}

	/**
	 * Reads DTCs from one module by physical address. It sends one request, then keeps polling
	 * while the module answers with NRC 0x78, and parses each batch of responses into the shared
	 * responded and negative sets.
	 */
	private Void physicalReadDtc( RetrieveDTCInput retDTCInput) throws VehicleCommsException {
		String strTestID = retDTCInput.isHistoricalDTCRequest() ? "DSP_HISTORICAL" : "DSP_CONTDTC";
		Set<Integer> negRespondedModuleNodes = Collections.synchronizedSet(new HashSet<Integer>());
		if (mNegTestResult.containsKey(strTestID)) {
			negRespondedModuleNodes = mNegTestResult.get(strTestID);
		}

		VehicleNetwork protocol = retDTCInput.getVehicleNetworkProtocol();
		int moduleAddr = retDTCInput.getModuleAddr();
		// Uses the name as it stands: isGDS is true when the input is not marked isGGDSModule, and
		// in that case the request is sent with service byte 0x18 instead of 0x19.
		boolean isGDS = !retDTCInput.isGGDSModule();

		moduleMsgFilterEnabled(protocol, moduleAddr);

		List<VehicleMessage> vehicleMessages = new ArrayList<>();
		// Big-endian address prefix; for example, module 0x7E0 becomes the bytes 00 00 07 E0,
		// which make up the first four bytes of every frame built below.
		byte[] nodeAddress = ByteBuffer.allocate(4).putInt(moduleAddr).array();
		if (isGDS) {
			vehicleMessages.add(new VehicleMessage(protocol, new byte[] {nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x18, 0x00, (byte)0xFF, 0x00 }));
		}
		else {
			// Historical and continuous reads both use 0x19 0x02 and differ only in the mask byte,
			// 0x20 or 0x8F.
			if (retDTCInput.isHistoricalDTCRequest()) {
				vehicleMessages.add(new VehicleMessage(protocol, new byte[] {nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x19, 0x02, 0x20}));
			}
			else {
				vehicleMessages.add(new VehicleMessage(protocol, new byte[]{nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x19, 0x02, (byte)0x8F }));
			}
		}
		try {
			getCommObj(protocol).writeMessages(vehicleMessages,500);
			boolean bPendingResponse = false;
			int bPendingResRetryCount = 0;
			// Pending-response loop. An NRC 0x78 clears the stored NRC, sets bPendingResponse and
			// resets the counter. After that, up to five empty polls spaced 100 ms apart are
			// tolerated before the empty batch is parsed and the loop ends. Any non-pending
			// outcome breaks out at once.
			while (true) {
				List<VehicleMessage> messages = flushIncomingMessages(protocol, 100, 100, 600);
				if (bPendingResponse && messages.isEmpty() && bPendingResRetryCount < 5) {
					delay(100);
					++bPendingResRetryCount;
					continue;
				}
				if (retDTCInput.isHistoricalDTCRequest()) {
					retDTCServHelper.parseHistoricalMessageReceived(respondedModuleNodes, negRespondedModuleNodes, messages);
				}
				else {
					retDTCServHelper.parseMessageReceived(respondedModuleNodes, negRespondedModuleNodes, messages);
				}

				// The last NRC is kept by the helper, so it must be reset here; otherwise the same
				// 0x78 would be seen again on the next pass and the loop would never end.
				if (retDTCServHelper.getLastNRC()!=null && retDTCServHelper.getLastNRC().getCode() == 0x78) {
					retDTCServHelper.setLastNRC(null);
					bPendingResponse = true;
					bPendingResRetryCount = 0;
				}
				else {
					break;
				}
			}
			LOG.debug("Exit the readmsg");
		}
		catch( VehicleCommsException e ){
			LOG.error("physicalReadDtc ", e);
			throw e;
		}
		return null;
	}

	/**
	 * Returns the DTCs stored under the test ID, or a new empty list when that test has no result
	 * yet, so callers never receive null.
	 */
	public List<DiagnosticTroubleCode> getDiagnosticTroubleCodes(  String strTest){
	   if (mTestResult.containsKey(strTest)) {
		   return mTestResult.get(strTest).getDiagnosticTroubleCodes();
	   }
		return new ArrayList<>();
	}

	@Override
	public List<DiagnosticTroubleCode> getDiagnosticTroubleCodes(  String strTest, int moduleAddr){
	   if (mTestResult.containsKey(strTest)) {
		   return mTestResult.get(strTest).getDiagnosticTroubleCodes(moduleAddr);
	   }
		return new ArrayList<>();
	}

	/**
	 * Functional continuous-DTC read. First one broadcast task runs per protocol. Then modules
	 * that did not answer are retried by physical address, and notRespondedModuleData is rebuilt
	 * from whatever is still silent.
	 */
	public void readDiagnosticTroubleCodesFunctional(	final FuncRetrieveDTCInput request) throws VehicleCommsException {

		clear("DSP_CONTDTC");
		if (!mNegTestResult.containsKey("DSP_CONTDTC"))
			mNegTestResult.put("DSP_CONTDTC", Collections.synchronizedSet(new HashSet<Integer>()));

		Callable<Void> asyncCall = null;
		final List<Callable<Void>> callables = new ArrayList<Callable<Void>>();

	  	CommandInvoker commandInvoker = (CommandInvoker) ServiceHelper.getService(CommandInvoker.class);
        // The manufacturer is looked up once before the tasks start, and each task uses it to pick
        // the VW addressing in funcReadDtc.
        VehicleData vehicleManufacturer = (VehicleData) commandInvoker.invoke(new GetVehicleData());

        for (final Map.Entry<VehicleNetwork, HashSet<SpecificationCategory>> protocolSpec : request.getFuncRetrieveInput().entrySet()) {
			asyncCall = new Callable<Void>() {
	            @Override
				public Void call() throws Exception {
					return funcReadDtc(protocolSpec,request, vehicleManufacturer.getVehicleManufacturer());
				}
			};
			callables.add(asyncCall);
		}

	    try {
			executeAsync(callables);
			  // Re-arms the single failure allowance for the next functional read. The catch below
			  // re-arms it when executeAsync throws.
			  allowapptoProceed = false;
	   
	  	notRespondedModuleData.clear();
	  	
        // A module counts as answered only if its address is in respondedModuleNodes, which the
        // parsers fill from reply message IDs.
        for (RetrieveDTCInput req: request.getAllModuleData()) {
            if (!respondedModuleNodes.contains(req.getModuleAddr())) {
            	notRespondedModuleData.add(req);
                LOG.debug("Not Responding  {}" , req.getModuleAddr());
            }
        }
        if (!notRespondedModuleData.isEmpty()) {
            try {
                readDiagnosticTroubleCodesPhysical(notRespondedModuleData);
            } catch (VehicleCommsException e) {
            	// A comms failure during the physical retry ends the method quietly, and
            	// notRespondedModuleData then still lists the modules from the functional pass.
            	return;
            }
        }
        notRespondedModuleData.clear();	
        for (RetrieveDTCInput req: request.getAllModuleData()) {
            if (!respondedModuleNodes.contains(req.getModuleAddr())) {
            	notRespondedModuleData.add(req);
                LOG.debug("Not Responding After Physical request {}" , req.getModuleAddr());
            }
        }
		}
		catch (InterruptedException | ExecutionException e) {
			allowapptoProceed = false;
			logAndTranslateCommsExceptions(e);
		}
	}

	/**
	 * Sends one functional DTC request per repeat on a single protocol under the static filter
	 * lock. Message filters are turned on only for modules of this protocol marked isGGDSModule.
	 * When there are none, lstFilterModuleAddr stays empty and nothing is sent.
	 */
	private Void funcReadDtc( Map.Entry<VehicleNetwork, HashSet<SpecificationCategory>> protocolSpec, FuncRetrieveDTCInput request, VehicleManufacturer manufacturer) throws VehicleCommsException {
		// lock msg filter done from different threads (protocol) at a time
		synchronized (syncMsgFilter) {
			Set<Integer> negRespondedModuleNodes = Collections.synchronizedSet(new HashSet<Integer>());
			if (mNegTestResult.containsKey("DSP_CONTDTC")) {
				negRespondedModuleNodes = mNegTestResult.get("DSP_CONTDTC");
			}

			long startTime = System.currentTimeMillis();
			VehicleNetwork protocol = protocolSpec.getKey();
			VehicleComms vehComms = getCommObj(protocol);
			byte[] nodeAddress;
			int repeats;
			// VW broadcasts switch the comms object to 29-bit node mode, use address 0x700 and
			// send twice. Other manufacturers use the protocol's functional node address and send
			// once.
			if (manufacturer == VehicleManufacturer.VW) {
				vehComms.setIs29bitNode(true);
				nodeAddress = ByteBuffer.allocate(4).putInt(0x700).array();
				repeats = 2;
			} else {
				nodeAddress = ByteBuffer.allocate(4).putInt(getFunctionalNodeAddress(protocol)).array();
				repeats = 1;
			}

			vehComms.connect(protocol);
			
			
            List<Integer> lstFilterModuleAddr = new ArrayList<Integer>();
            for (RetrieveDTCInput req : request.getAllModuleData()) {
                if (req.isGGDSModule() && req.getVehicleNetworkProtocol() == protocol) {
                	lstFilterModuleAddr.add(req.getModuleAddr());
                    moduleMsgFilterEnabled(protocol, req.getModuleAddr());
                }
            }

			for (int i = 0; i < repeats; i++) {
				List<VehicleMessage> vehicleMessages = new ArrayList<>();
				if (!lstFilterModuleAddr.isEmpty()) {
				vehicleMessages.add(new VehicleMessage(protocol, new byte[] {nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x19, 0x02, (byte)0x8F }));
				try {
					vehComms.writeMessages(vehicleMessages, 500);
						long startTimeFlush = System.currentTimeMillis();
						boolean bPendingResponse = false;
						int bPendingResRetryCount = 0;
						// requestReadMsgUntilNoResponse fills the list, and the same five-poll
						// allowance after NRC 0x78 as in physicalReadDtc applies before parsing.
						while (true) {
							List<VehicleMessage> messages = new ArrayList<VehicleMessage>();
							requestReadMsgUntilNoResponse(protocol, messages);
							if (bPendingResponse && messages.isEmpty() && bPendingResRetryCount < 5) {
								delay(100);
								++bPendingResRetryCount;
								continue;
							}

							LOG.debug("*****[SELTTEST SERVICE] flushIncomingMessages() on {} took {} ms *****", protocol,
									System.currentTimeMillis() - startTimeFlush);

							retDTCServHelper.parseMessageReceived(respondedModuleNodes, negRespondedModuleNodes, messages);
							if (retDTCServHelper.getLastNRC() != null && retDTCServHelper.getLastNRC().getCode() == 0x78) {
								retDTCServHelper.setLastNRC(null);
								bPendingResponse = true;
								bPendingResRetryCount = 0;
							} else {
								break;
							}
						}

						LOG.debug("*****[SELTTEST SERVICE] funcReadDtc on {} took {} ms *****", protocol.name(), System.currentTimeMillis() - startTime);

					} catch (VehicleCommsException e) {
						LOG.error("Error reading funcReadDtc", e);
						// First failure across the parallel protocol tasks is logged and absorbed
						// by setting the flag; a later failure while it is set propagates to
						// executeAsync.
						if(allowapptoProceed) throw e;
						allowapptoProceed = true;
					}finally {
						// The 29-bit mode set for VW is turned off in finally, so the shared comms
						// object returns to its default even when the write or parse throws.
						if (manufacturer == VehicleManufacturer.VW) vehComms.setIs29bitNode(false);
				}
			}
		}
		}
		return null;
	}

	/**
	 * Requests one snapshot record for one DTC from one module under the snapshot lock. The frame
	 * is 0x19 0x04, then the two DTC bytes, the failure-type byte and the record byte chosen from
	 * isOBDFreezeFrame and bLastSnapShot.
	 */
	private Void requestSnapShotData( DTCSnapShotInput retDTCInput, boolean bLastSnapShot) throws VehicleCommsException {
		VehicleNetwork protocol = retDTCInput.getVehicleNetworkProtocol();
		int moduleAddr = retDTCInput.getModuleAddr();

		// Records the target module with VirtualNetworkHelper before sending when VirtualNetwork
		// knows the address; an unknown address skips this step but the request still goes out.
		BaseModule baseModule = VirtualNetwork.getInstance().getModule(moduleAddr);
		if(baseModule !=null){
			Module module = new Module(baseModule.getAddress(), baseModule.getName());
			VirtualNetworkHelper.setModule(module);
		}

		// lock msg filter done from different threads (protocol) at a time
		synchronized (syncSnapShot) {

		// The interrupted check sits inside the lock, so a task cancelled while waiting for
		// another snapshot read returns null without touching the bus.
		if (Thread.currentThread().isInterrupted()) {
			LOG.debug("Thread is not alive");
			return null;
		}

		LOG.debug("requestSnapShotData Module {}" , Formatters.hex4uc(moduleAddr));
		moduleMsgFilterEnabled(protocol, moduleAddr);

		List<VehicleMessage> vehicleMessages = new ArrayList<>();
		byte snapshotOrFF;

		// Record byte choice: OBD freeze frame uses 0x00 for the first call and 0xF0 for the last,
		// otherwise 0x10 and 0x11; each callable makes the false call and then the true call.
		if (isOBDFreezeFrame) {
			snapshotOrFF = (byte)(bLastSnapShot ? 0xF0 : 0);
		} else {
			snapshotOrFF = (byte)(bLastSnapShot ? 0x11 : 0x10);
		}

		byte[] nodeAddress = ByteBuffer.allocate(4).putInt(moduleAddr).array();
		vehicleMessages.add(new VehicleMessage(protocol, new byte[] {nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x19, 0x04, (byte)retDTCInput.getDTCNum1(), (byte)retDTCInput.getDTCNum2(),  (byte)retDTCInput.getFailureType(),  snapshotOrFF}));
		try {
			getCommObj(protocol).writeMessages(vehicleMessages,500);
			boolean bPendingResponse = false;
			int bPendingResRetryCount = 0;
			while (true) {
				List<VehicleMessage> messages = flushIncomingMessages(protocol, 100, 100, 600);
				if (bPendingResponse && messages.isEmpty() && bPendingResRetryCount < 5) {
					delay(100);
					++bPendingResRetryCount;
					continue;
				}

				// Same pending-response handling as physicalReadDtc, but responses go to the
				// snapshot parser together with the input so it can attach the data to that DTC.
				retDTCServHelper.parseSnapShotMessageReceived(respondedModuleNodes, messages,retDTCInput );
				if (retDTCServHelper.getLastNRC()!=null && (retDTCServHelper.getLastNRC().getCode()) == 0x78) {
					retDTCServHelper.setLastNRC(null);
					bPendingResponse = true;
					bPendingResRetryCount = 0;
				}
				else {
					break;
				}
			}
			}
		catch( VehicleCommsException e ){
			LOG.error("requestSnapShotData ", e);
			throw e;
		}
		}

		return null;
	}

	/**
	 * Connects each protocol only once while building tasks, and drops any earlier DSP_SNAPSHOT
	 * DTCs for every requested module before the new reads store theirs.
	 */
	private void requestDTCSnapshotsData(final List<DTCSnapShotInput> requestData) throws VehicleCommsException {
		long start = System.currentTimeMillis();
		Callable<Void> asyncCall = null;
		final List<Callable<Void>> callables = new ArrayList<Callable<Void>>();

		HashSet<VehicleNetwork> lstConnectProto = new HashSet<VehicleNetwork>();
		for( final DTCSnapShotInput req : requestData )
		{
			VehicleNetwork protocol = req.getVehicleNetworkProtocol();
			if (!lstConnectProto.contains(protocol)) {
				lstConnectProto.add(protocol);
				getCommObj(protocol).connect(protocol);
			}

			if (mTestResult.containsKey("DSP_SNAPSHOT")) {
				mTestResult.get("DSP_SNAPSHOT").removeDTCs(req.getModuleAddr());
			}

			asyncCall = new Callable<Void>(){
                @Override
				public Void call() throws Exception {
					// isOBDFreezeFrame is an instance field, not a task parameter; every task of
					// this call sets it to false just before its two requestSnapShotData calls.
					isOBDFreezeFrame = false;
					requestSnapShotData( req, false );
					return requestSnapShotData( req, true );
				}
			};
			callables.add(asyncCall);
		}
		try {
			executeAsync(callables);
		}
		catch (InterruptedException | ExecutionException e) {
			logAndTranslateCommsExceptions(e);
		}
		finally {
			LOG.info("Total time taken to retrieve snapshots: {}", System.currentTimeMillis() - start);
		}
	}

	/**
	 * OBD variant of the snapshot read: same per-protocol connect and per-module clearing under
	 * DSP_FREEZEFRAME, with each task setting isOBDFreezeFrame to true.
	 */
	public void requestOBDFreezeFrameData(final List<DTCSnapShotInput> requestData) throws VehicleCommsException {
		Callable<Void> asyncCall = null;
		final List<Callable<Void>> callables = new ArrayList<Callable<Void>>();

		HashSet<VehicleNetwork> lstConnectProto = new HashSet<VehicleNetwork>();
		for( final DTCSnapShotInput req : requestData )
		{
			VehicleNetwork protocol = req.getVehicleNetworkProtocol();
			if (!lstConnectProto.contains(protocol)) {
				lstConnectProto.add(protocol);
				getCommObj(protocol).connect(protocol);
			}

			if (mTestResult.containsKey("DSP_FREEZEFRAME")) {
				mTestResult.get("DSP_FREEZEFRAME").removeDTCs(req.getModuleAddr());
			}

			asyncCall = new Callable<Void>(){
                @Override
				public Void call() throws Exception {
					isOBDFreezeFrame = true;
					requestSnapShotData( req, false );
					return requestSnapShotData( req, true );
				}
			};
			callables.add(asyncCall);
		}
		try {
			executeAsync(callables);
		}
		catch (InterruptedException | ExecutionException e) {
			logAndTranslateCommsExceptions(e);
		}
		finally {
			// Resets the shared flag after the batch, whether it succeeded or failed, so later
			// snapshot reads default to the non-OBD record bytes.
			isOBDFreezeFrame = false;
		}
	}
	
	public void readDTCSnapShotsData( final List<DTCSnapShotInput> requestData) throws VehicleCommsException {
		requestDTCSnapshotsData(requestData);
	}


	public void readJVDTCSnapShotsData( final List<DTCSnapShotInput> requestData) throws VehicleCommsException {

		// The total comes from the helper's last parses; above 100 DTCs no snapshot is requested
		// at all, otherwise the request goes to SnapshotDTCService rather than to this class's
		// requestDTCSnapshotsData.
		int totalDTCs = retDTCServHelper.getTotalDTCs();
		if (totalDTCs>100) {
			LOG.info("Total DTCs are over 100, skipping snapshots. Total DTCs: {}", totalDTCs);
		}else{
			LOG.info("Total DTCs: {}. Retrieving snapshots...", totalDTCs);
			getSnapshotDTCService().requestDTCSnapshotsData(requestData);
		}
	}

	/**
	 * Functional permanent-DTC read using the single-byte 0x0A request. One task runs per
	 * protocol, and the shared failure allowance is re-armed only when executeAsync returns
	 * normally.
	 */
	public void readPermanentDiagnosticTroubleCodesFunctional(final FuncRetrieveDTCInput request) throws VehicleCommsException {
		clear("DSP_PERMANENT");
		if (!mNegTestResult.containsKey("DSP_PERMANENT"))
			mNegTestResult.put("DSP_PERMANENT", Collections.synchronizedSet(new HashSet<Integer>()));

		Callable<Void> asyncCall = null;
		final List<Callable<Void>> callables = new ArrayList<Callable<Void>>();

		for (final Map.Entry<VehicleNetwork, HashSet<SpecificationCategory>> protocolSpec : request.getFuncRetrieveInput().entrySet()) {
			asyncCall = new Callable<Void>() {
	            @Override
				public Void call() throws Exception {
	            	return funcReadPermanentDtc(protocolSpec,request.getAllModuleData());
				}
			};
			callables.add(asyncCall);
		}

		try {
			executeAsync(callables);
			  allowapptoProceed = false;
		}
		catch (InterruptedException | ExecutionException e) {
			logAndTranslateCommsExceptions(e);
		}

	}

	/**
	 * Reads permanent DTCs over UDS
	 */
	public void readUDSPermanentDiagnosticTroubleCodes(final FuncRetrieveDTCInput request) throws VehicleCommsException {

		clear("DSP_PERMANENT");

		if (!mNegTestResult.containsKey("DSP_PERMANENT"))

			mNegTestResult.put("DSP_PERMANENT", Collections.synchronizedSet(new HashSet<Integer>()));

        List<Callable<Void>> callables = new ArrayList<>();

		for (final Map.Entry<VehicleNetwork, HashSet<SpecificationCategory>> protocolSpec : request.getFuncRetrieveInput().entrySet()) {
            Callable<Void> asyncCall = new Callable<Void>() {

	            @Override
				public Void call() throws Exception {
	            	return readUDSPermanentDtc(protocolSpec,request.getAllModuleData());
				}
			};
			callables.add(asyncCall);
		}

		try {
			executeAsync(callables);
			allowapptoProceed = false;
		}

		catch (InterruptedException | ExecutionException e) {
			logAndTranslateCommsExceptions(e);
		}

	}

	/**
	 * Enables filters for every module on the protocol, not only GGDS ones, then sends 0x0A once
	 * and parses a single flush using the longer 200 first argument. It makes no pending-response
	 * retry.
	 */
	private Void funcReadPermanentDtc(Map.Entry<VehicleNetwork, HashSet<SpecificationCategory>> protocolSpec, List<RetrieveDTCInput> allModuleData) throws VehicleCommsException {
		LOG.debug("func Read Permanent DTC");
		Set<Integer> negRespondedModuleNodes = Collections.synchronizedSet(new HashSet<Integer>());
		if (mNegTestResult.containsKey("DSP_PERMANENT")) {
			negRespondedModuleNodes = mNegTestResult.get("DSP_PERMANENT");
		}

		long startTime = System.currentTimeMillis();
		VehicleNetwork protocol = protocolSpec.getKey();

		byte[] nodeAddress = ByteBuffer.allocate(4).putInt(getFunctionalNodeAddress(protocol)).array();
		HashSet<SpecificationCategory> supportedSpecs = protocolSpec.getValue();

		VehicleComms vehComms = getCommObj(protocol);
		vehComms.connect(protocol);
		for (RetrieveDTCInput moduleDTCInput : allModuleData) {

			if (moduleDTCInput.getVehicleNetworkProtocol().equals(protocol)) {
				moduleMsgFilterEnabled(protocol, moduleDTCInput.getModuleAddr());
			}

		}
		List<VehicleMessage> vehicleMessages = new ArrayList<VehicleMessage>();

		// The request is sent only when the protocol's specification set contains GGDS, VW_GGDS or
		// VW_GGDS_2; otherwise the task returns at once without contacting the network.
		if (supportedSpecs.contains(SpecificationCategory.GGDS) || supportedSpecs.contains(SpecificationCategory.VW_GGDS)|| supportedSpecs.contains(SpecificationCategory.VW_GGDS_2)) {
			vehicleMessages.add(new VehicleMessage(protocol, new byte[] {nodeAddress[0], nodeAddress[1], nodeAddress[2],
					nodeAddress[3], 0x0A }));
		}
		else {
			return null;
		}

		try {
			vehComms.writeMessages(vehicleMessages,500);
				long startTimeFlush = System.currentTimeMillis();
				List<VehicleMessage> messages = flushIncomingMessages(protocol, 200, 100, 600);
				LOG.debug("*****[SELTTEST SEVICE] flushIncomingMessages() on {} took {} ms *****", protocol,
						System.currentTimeMillis() - startTimeFlush);

				retDTCServHelper.parseMessageReceived(respondedModuleNodes, negRespondedModuleNodes, messages);
			LOG.debug("*****[SELTTEST SEVICE] fucnReadPermanentDtc on {} took {} ms *****", protocol.name(), System.currentTimeMillis() - startTime);

		} catch (VehicleCommsException e) {
			LOG.error("fucnReadPermanentDtc - Error reading DTCs", e);
			if(allowapptoProceed) throw e;
			allowapptoProceed = true;
		}

		return null;
	}

	/**
	 * Same flow as funcReadPermanentDtc but with request bytes 0x19 0x55 0x33, and with the same
	 * spec gate and one-failure allowance.
	 */
	private Void readUDSPermanentDtc(	Map.Entry<VehicleNetwork, HashSet<SpecificationCategory>> protocolSpec, List<RetrieveDTCInput> allModuleData) throws VehicleCommsException {
		LOG.debug("UDS -Read Permanent DTC");
		Set<Integer> negRespondedModuleNodes = Collections.synchronizedSet(new HashSet<Integer>());

		if (mNegTestResult.containsKey("DSP_PERMANENT")) {


			negRespondedModuleNodes = mNegTestResult.get("DSP_PERMANENT");
		}

		long startTime = System.currentTimeMillis();
		byte[] nodeAddress = ByteBuffer.allocate(4).putInt(0x7DF).array();
		VehicleNetwork protocol = protocolSpec.getKey();

		HashSet<SpecificationCategory> supportedSpecs = protocolSpec.getValue();
		VehicleComms vehComms = getCommObj(protocol);
		vehComms.connect(protocol);
		for (RetrieveDTCInput moduleDTCInput : allModuleData) {

			if (moduleDTCInput.getVehicleNetworkProtocol().equals(protocol)) {
				moduleMsgFilterEnabled(protocol, moduleDTCInput.getModuleAddr());
			}

		}
		List<VehicleMessage> vehicleMessages = new ArrayList<>();

		if (supportedSpecs.contains(SpecificationCategory.GGDS)|| supportedSpecs.contains(SpecificationCategory.VW_GGDS)|| supportedSpecs.contains(SpecificationCategory.VW_GGDS_2)) {
			vehicleMessages.add(new VehicleMessage(protocol, new byte[] {nodeAddress[0], nodeAddress[1], nodeAddress[2],
					nodeAddress[3], 0x19, 0x55, (byte)0x33 }));
		}
		else {
			return null;
		}

		try {
			vehComms.writeMessages(vehicleMessages,500);

			long startTimeFlush = System.currentTimeMillis();
			List<VehicleMessage> messages = flushIncomingMessages(protocol, 200, 100, 600);
			LOG.debug("*****[SELTTEST SEVICE] flushIncomingMessages() on {} took {} ms *****", protocol,
					System.currentTimeMillis() - startTimeFlush);
			retDTCServHelper.parseMessageReceived(respondedModuleNodes, negRespondedModuleNodes, messages);
			LOG.debug("*****[SELTTEST SEVICE] readUDSPermanentDtc on {} took {} ms *****", protocol.name(), System.currentTimeMillis() - startTime);

		} catch (VehicleCommsException e) {
			LOG.error("readUDSPermanentDtc - Error reading DTCs", e);
			if(allowapptoProceed) throw e;

			allowapptoProceed = true;
		}
		return null;

	}


	/**
	 * Both checks delegate to the base class; the test ID selects which negative set in
	 * mNegTestResult is consulted.
	 */
	public Boolean isModuleRespondNegative(int moduleAddr, String strTestID) {
		return checkModuleRespondNegative(moduleAddr, strTestID);
	}

	public Boolean isModuleResponded(int moduleAddr, boolean bNTResult) {
		return checkModuleResponded(moduleAddr, bNTResult);
	}

	/**
	 * Resets the routine status and the helper's last NRC before the on-demand read, so a stale
	 * NRC from an earlier call is not taken as this routine's answer.
	 */
	public void readOnDemandDiagnosticTroubleCodes( List<OnDemandDTCInput> requestData) throws VehicleCommsException {
		clear("DSP_ONDEMAND");
		routineStat = -1;
		getRetrieveDTCServiceHelper().setLastNRC(null);
		getRoutineDTCService().readOnDemandDTC(requestData);
	}

	public HashMap<GenericRoutineInput, Boolean> readGenericRoutine( List<GenericRoutineInput> requestData) throws VehicleCommsException {
		getRoutineDTCService().clearGenericNegResponse();
		getRetrieveDTCServiceHelper().setLastNRC(null);
		return getRoutineDTCService().readGenericRoutine(requestData);
	}

	/**
	 * This method is used to send routine Start for VW
	 */
	public void retryRoutineStartAndRequestRoutine( List<OnDemandDTCInput> requestData) throws VehicleCommsException {

		for (OnDemandDTCInput retDTCInput : requestData) {
			getRoutineDTCService().sendRoutineStartAndRequestRoutine(retDTCInput);
		}
	}
	/**
	 * Sends a routine start to one module and reports whether any reply of the read-by-identifier
	 * sub-node type came back. It clears the shared respondedModuleNodes first, so it erases
	 * responders recorded by earlier reads.
	 */
	public boolean verifyEnginePull( int moduleAddr, int routineNum, boolean bGDS, VehicleNetwork protocol) throws VehicleCommsException {

		respondedModuleNodes.clear();
		getRetrieveDTCServiceHelper().setLastNRC(null);
		VehicleComms vehComms = getCommObj(protocol);
		vehComms.connect(protocol);
		moduleMsgFilterEnabled(protocol, moduleAddr);
		byte[] nodeAddress = ByteBuffer.allocate(4).putInt(moduleAddr).array();
		int r1,r2=0;
		// Non-GDS requests carry one routine byte taken from the first two hex digits of the
		// formatted number; GDS requests carry two bytes, for example 0x0203 formats as 0203 and
		// gives r1 0x02 and r2 0x03.
		if (!bGDS) {
			String strRoutNum = String.format("%02X", routineNum);
			r1 = Integer.decode("0x" +strRoutNum.substring(0,2));
		} else {
			String strRoutNum = String.format("%04X", routineNum);
			r1 = Integer.decode("0x" +strRoutNum.substring(0,2));
			r2 = Integer.decode("0x" +strRoutNum.substring(2,4));
		}

		List<VehicleMessage> vehicleMessagesReq = new ArrayList<>();
		if (!bGDS) {
			vehicleMessagesReq.add(new VehicleMessage(protocol, new byte[] {nodeAddress[0], nodeAddress[1], nodeAddress[2],
					nodeAddress[3], 0x31, (byte)r1, 0 }));
		} else {
			vehicleMessagesReq.add(new VehicleMessage(protocol, new byte[] {nodeAddress[0], nodeAddress[1], nodeAddress[2],
					nodeAddress[3], 0x31, 1, (byte)r1,(byte) r2 }));
		}
		vehComms.writeMessages(vehicleMessagesReq,500);
		List<VehicleMessage> messages = flushIncomingMessages(protocol, 200, 100, 600);
		boolean bRespond = false;
		for (VehicleMessage message : messages) {
			if (message.getData().length > 4 && message.getServiceRequest() == UdsServiceRequest.readDataByIdentifierSubNode) {
				// Non-DoIP replies carry the module address plus 8, so 0x7E8 maps back to 0x7E0;
				// DoIP message IDs are used as they are.
				int moduleAddress = message.getNetworkProtocol()==VehicleNetwork.DOIP?message.getMessageId() : message.getMessageId() - 8;
				respondedModuleNodes.add(moduleAddress);
				bRespond = true;
				// A negative reply is recorded by the helper and then turned into an exception
				// carrying the NRC code, so a true return always means every matching reply was
				// positive.
				if (message.getNegativeResponseCode() != NegativeResponseCode.success) {
					retDTCServHelper.handleNegativeResponse(message);
					throw new VehicleCommsException(String.format("DSP Negative Response Exception: NRC:%s",message.getNegativeResponseCode().getCode() ));
				}
			}
		}

		return bRespond;
	}

	public Void stopRoutine() throws VehicleCommsException {
		return getRoutineDTCService().stopRoutine();
	}

	/**
	 * Broadcasts the session change on every known protocol, starting with the target module's
	 * protocol, and returns true when the last pass had no rejection and at least one write
	 * succeeded. With bRetry a negative reply or a failed D100 check waits 2 s and starts again,
	 * for up to three attempts in total.
	 */
	public boolean sessionChangeFuncWithRetryOption( Boolean enterExtendedSession,
                                                     boolean bRetry, int onDemandModuleAddr, VehicleNetwork onDemandModprotocol) {

		List<VehicleMessage> vehicleMessages = new ArrayList<>();

		byte targetSession = (byte)(enterExtendedSession ? EXTENDED_SESSION : DEFAULT_SESSION);
		int nSessionChangeCount = 0;
		boolean bSuccess, bD100Success, bCommsOk;
		List<VehicleNetwork> lstOrderVN = arrangeProtocolOrder(onDemandModprotocol);

		// bD100Success is reset on every pass, so each retry reads identifier 0xD100 from the
		// on-demand module again.
		do{
			bSuccess = true;
			bCommsOk = false;
			bD100Success =false;
			for (VehicleNetwork protocol : lstOrderVN) {
				try {
					byte[] nodeAddress7DF = ByteBuffer.allocate(4).putInt(getFunctionalNodeAddress(protocol)).array();
					VehicleComms vehComms = getCommObj(protocol);
					vehComms.connect(protocol);

					vehicleMessages.clear();
					vehicleMessages.add(new VehicleMessage(protocol, new byte[] { nodeAddress7DF[0], nodeAddress7DF[1], nodeAddress7DF[2],
							nodeAddress7DF[3], 0x10, targetSession }));

					vehComms.writeMessages(vehicleMessages,500);

					bCommsOk = true;
					List<VehicleMessage> messagesReq;
					if( !bRetry ){
						messagesReq = flushIncomingMessages(protocol, 100, 100, 600);
						// Without retry the count is forced to 3, so the do-while ends after one
						// pass whatever the replies contain.
						nSessionChangeCount = 3;
					}
					else{
						messagesReq = flushIncomingMessages(protocol, 100, 100, 600);
						if (retDTCServHelper.checkNegativeResponse( messagesReq, onDemandModuleAddr)) {
							if (retDTCServHelper.getLastNRC()!=null){
								LOG.info("sessionChange NRC:{} ",Formatters.hex4uc( retDTCServHelper.getLastNRC().getCode()));
								retDTCServHelper.setLastNRC(null);
							}
							nSessionChangeCount++;
							delay(2000);
						    bSuccess = false;
							break;
						}

						if(onDemandModuleAddr!=-1 && !bD100Success){
							// 53504 is 0xD100; readPIDvalue fills lstReadPID, and a raw value of 3
							// is what the code accepts as the module being in session 3.
							readPIDvalue(onDemandModuleAddr, onDemandModprotocol, 53504);
							int rawD100Val = 0;
							if(!lstReadPID.isEmpty()){
								rawD100Val = getIntegerValueFromHexaByte(lstReadPID.get(0).getRawByte());
							}
							if(rawD100Val==3){
								bD100Success = true;
							}else{
								++nSessionChangeCount;
								if(nSessionChangeCount<3){
									delay(2000);
									bSuccess = false;
									break;
								}else{
									LOG.info("Module is not in Session 3");
									return true;
								}
							}
						}
					}
				}
				catch( VehicleCommsException ex ){
					LOG.error("sessionChangeFunctional ", ex);
					setModuleDownFlag(false);
				}
			}//for loop

		}while (!bSuccess && nSessionChangeCount<3);
		delay(100);
		return bSuccess && bCommsOk;
	}

	/**
	 * Per-module form of the session change, sent by physical address on each protocol in order.
	 * With bRetry an empty reply list on the module's own protocol marks the module as down, and a
	 * negative reply causes up to three attempts with 2 s between them.
	 */
	private void changeDiagnosticSessionWithRetryOption(	 DiagSessionInput diagSess, VehicleNetwork modProtocol, boolean bRetry) {

		List<VehicleMessage> vehicleMessages = new ArrayList<>();
		byte[] nodeAddress = ByteBuffer.allocate(4).putInt(diagSess.getModuleAddr()).array();
		byte targetSession = (byte)diagSess.getDiagSession().getSessionId();
		int nSessionChangeCount = 0;
		boolean bSuccess;
		List<VehicleNetwork> lstOrderVN = arrangeProtocolOrder(modProtocol);

		do {
			bSuccess = true;

			for (VehicleNetwork protocol : lstOrderVN) {
				try {
					VehicleComms vehComms = getCommObj(protocol);
					vehComms.connect(protocol);
					vehicleMessages.clear();
					vehicleMessages.add(new VehicleMessage(protocol, new byte[] { nodeAddress[0], nodeAddress[1], nodeAddress[2],
							nodeAddress[3], 0x10, targetSession }));
					vehComms.writeMessages(vehicleMessages,500);

					List<VehicleMessage> messagesReq;
					if (!bRetry) {
						nSessionChangeCount = 3;
					} else {
						messagesReq = flushIncomingMessages(protocol, 100, 100, 600);
						boolean hasModulePoweredDown = messagesReq.isEmpty();
						if (protocol == modProtocol) {
							LOG.info("Setting module down flag to " + hasModulePoweredDown);
							setModuleDownFlag(hasModulePoweredDown);
						}
						// Passes 0 as the module address, unlike the functional version, which
						// passes the on-demand module.
						if (retDTCServHelper.checkNegativeResponse(messagesReq, 0)) {
							if (retDTCServHelper.getLastNRC() != null) {
								LOG.info("sessionChange NRC:{} ",Formatters.hex4uc(retDTCServHelper.getLastNRC().getCode()));
								retDTCServHelper.setLastNRC(null);
							}
							nSessionChangeCount++;
							delay(2000);
							bSuccess = false;
							break;
						}
					}
				} catch (VehicleCommsException ex) {
					LOG.error("diagSessionChange ", ex);
				}
			}// for loop

		} while (!bSuccess && nSessionChangeCount < 3);
		delay(100);
	}

	/**
	 * Builds the protocol list with the given protocol moved to the front and the rest in
	 * VirtualNetwork order; for example, networks [HS, DOIP] with target DOIP give [DOIP, HS].
	 */
	private List<VehicleNetwork> arrangeProtocolOrder( VehicleNetwork onDemandModprotocol){

		List<VehicleNetwork> lstOrderVN = new ArrayList<VehicleNetwork>();

		for( VehicleNetwork protocol :VirtualNetwork.getInstance().getNetworkProtocols()){
			if (protocol == onDemandModprotocol){
				lstOrderVN.add(0, protocol);
			} else {
				lstOrderVN.add(protocol);
			}
		}
		return lstOrderVN;
	}
	/**
	 * Physical single-identifier read through readPIDByIdentifier, returning the converted value
	 * of the first entry in lstReadPID, or null when nothing was stored.
	 */
	public  String readPIDvalue( int moduleAddr, VehicleNetwork protocol, int readPID) throws VehicleCommsException{

		ReadMultiplePIDsInput request = new ReadMultiplePIDsInput(false);
		request.addReadPIDInputData(protocol, SpecificationCategory.GGDS, moduleAddr, readPID);
		readPIDByIdentifier(request);
		if (!lstReadPID.isEmpty()) {
			return lstReadPID.get(0).getConvertedValue();
		}
		return null;
	}
	public void sessionChangeFunctional( Boolean enterExtendedSession) {
		sessionChangeFuncWithRetryOption(enterExtendedSession, true, -1, VehicleNetwork.HS);
	}

	public void changeDiagnosticSession(DiagSessionInput diagSess) {
		changeDiagnosticSessionWithRetryOption(diagSess, VehicleNetwork.HS, true);
	}

	/**
	 * Resets every known protocol through its functional node address and then disconnects;
	 * per-protocol failures are only logged by ecuResetPhysical.
	 */
	public void ecuResetFunctional() throws VehicleCommsException {

		List<VehicleNetwork> networkProtocols = VirtualNetwork.getInstance().getNetworkProtocols();
		for (VehicleNetwork protocol :networkProtocols) {
			ecuResetPhysical(protocol, getFunctionalNodeAddress(protocol));
		}
		disconnectComms();

	}


	/**
	 * Sends 0x11 0x01 to the given address and does not wait for a reply. A message filter is set
	 * up only for physical targets, and the broadcast address 0x7DF skips it.
	 */
	public void ecuResetPhysical(VehicleNetwork protocol, int targetNodeAddress) {

		List<VehicleMessage> vehicleMessages = new ArrayList<>();
		try {
			VehicleComms vehComms = getCommObj(protocol);
			vehComms.connect(protocol);
			if(0x7DF!=targetNodeAddress){
				moduleMsgFilterEnabled(protocol, targetNodeAddress);
			}
			byte[] nodeAddress7DF = ByteBuffer.allocate(4).putInt(targetNodeAddress).array();
			vehicleMessages.add(new VehicleMessage(protocol, new byte[]{ nodeAddress7DF[0], nodeAddress7DF[1], nodeAddress7DF[2],nodeAddress7DF[3], 0x11, 0x01}));
			vehComms.writeMessages(vehicleMessages,500);

		}
		catch( VehicleCommsException ex ){
			LOG.error("ecuResetPhysical ", ex);
		}
		vehicleMessages.clear();
	}

	public void setRoutineStatus( int stat) {
		routineStat = stat;
	}

	public int getRoutineStatus() {
		return routineStat;
	}

	public void setLastUpdateTimeStamp() {
	    // Ten M letters select the full month name, so the stored text looks like "March 5 - 02:07
	    // PM"; the parseLong of valueOf round trip gives back the same millisecond value.
	    DateFormat formatter = new SimpleDateFormat ("MMMMMMMMMM d - hh:mm aaa");
	    long milliSeconds = Long.parseLong(String.valueOf(System.currentTimeMillis()));
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTimeInMillis(milliSeconds);
	    setLastUpdatedTime(formatter.format(calendar.getTime()));
	}

	public void clearDiagnosticTroubleCodes( List<RetrieveDTCInput> requestData) throws VehicleCommsException {
		clear("DSP_CLEARDTC");
		getClearDtcService().clearDiagnosticTroubleCodes(requestData);
	}

	public void readMode4ClearDiagnosticTroubleCodes( final List<RetrieveDTCInput> requestData) throws VehicleCommsException{
		getClearDtcService().readMode4ClearDiagnosticTroubleCodes(requestData);

	    }

	/**
	 * The four getters below create their service on first use without locking and keep that
	 * object for later calls.
	 */
	private ClearDTCService getClearDtcService() {
		if (clearDtcHelper==null) {
			clearDtcHelper = new ClearDTCService();
		}
		return clearDtcHelper;
	}

	private RoutineDTCService getRoutineDTCService() {
		if (routineDtcHelper==null) {
			routineDtcHelper = new RoutineDTCService();
		}
		return routineDtcHelper;
	}

	private SnapshotDTCService getSnapshotDTCService() {
		if (snapshotDtcHelper==null) {
			snapshotDtcHelper = new SnapshotDTCService();
		}
		return snapshotDtcHelper;
	}

	private DTCFormatIdentifier getDTCFormatIdentifier() {
		if (dtcFormatIdentifier==null) {
			dtcFormatIdentifier = new DTCFormatIdentifier();
		}
		return dtcFormatIdentifier;
	}
	public void clearAllDiagnosticTroubleCodesFunctional( final FuncRetrieveDTCInput request) throws VehicleCommsException {
		clear("DSP_CLEARDTC");
		getClearDtcService().clearDtcsFunctional(request);
	}

	public void readMode4ClearDTCFunctional( final FuncRetrieveDTCInput request) throws VehicleCommsException {
		getClearDtcService().readMode4Functional(request);

    }

	public void readMode4AdditionalCall( final FuncRetrieveDTCInput request) throws VehicleCommsException {
		getClearDtcService().readMode4AdditionalCall(request);

    }

	public Set<Integer> getRespondedModuleNodes() {
		return respondedModuleNodes;
	}
	/**
	 * Builds one task per protocol for functional requests or one per module for physical
	 * requests, then runs them together; failures come back as comms exceptions.
	 */
	private void executeReadPIDByIdentifier(	final ReadMultiplePIDsInput request) throws VehicleCommsException {

	 final List<Callable<Void>> callables = new ArrayList<Callable<Void>>();

		try {
			if (request.isFunctional()) {
				addCallablesForFunctional(request, callables);
			}
			else {
				addCallablesForPhysicalReadPid(request, callables);
			}

			executeAsync(callables);
		}
		catch (InterruptedException | ExecutionException e) {
			logAndTranslateCommsExceptions(e);
		}

	}

	@Override
	public void readPIDByIdentifier(final ReadMultiplePIDsInput request) throws VehicleCommsException{
		// The stored PID list is reset first so getReadPIDData reflects only this request.
		clearReadPIDDataList();
		executeReadPIDByIdentifier(request);
	}

	private void addCallablesForPhysicalReadPid(final ReadMultiplePIDsInput request, List<Callable<Void>> callables) {
		Callable<Void> asyncCall;
		for ( final ReadPIDInput readPidInput : request.getAllModuleData()) {
			asyncCall = new Callable<Void>() {
                @Override
				public Void call() throws Exception {
					return physicalReadPID(readPidInput);
				}
			};
			callables.add(asyncCall);
		}
	}

	private void addCallablesForFunctional(final ReadMultiplePIDsInput request, List<Callable<Void>> callables) {
		Callable<Void> asyncCall;
		for (final Map.Entry<VehicleNetwork, HashSet<SpecificationCategory>> protocolSpec : request.getFuncRetrieveInput().entrySet()) {
			asyncCall = new Callable<Void>() {
                @Override
				public Void call() throws Exception {
                    // The manufacturer is checked inside each task when it runs, so VW vehicles
                    // use the two-send 29-bit broadcast for every protocol.
                    if (getVehicleManufacturerName() == VehicleManufacturer.VW) {
						return funcReadPIDForVW(protocolSpec, request);
									}
					return funcReadPID(protocolSpec, request);
				}
			};
			callables.add(asyncCall);
		}

	}

	/**
	 * Reads one identifier from one module with service 0x22 and the two big-endian PID bytes. The
	 * exchange runs only when VirtualNetwork knows the module, and under the snapshot lock.
	 */
	private Void physicalReadPID(	final ReadPIDInput readPidInput) throws VehicleCommsException {

		byte[] nodeAddress = ByteBuffer.allocate(4).putInt(readPidInput.getModuleAddr()).array();
		VehicleNetwork protocol = readPidInput.getVehicleNetworkProtocol();

		BaseModule baseModule = VirtualNetwork.getInstance().getModule(readPidInput.getModuleAddr());
		if (baseModule != null) {
		Module module = new Module(baseModule.getAddress(),baseModule.getName());
		VirtualNetworkHelper.setModule(module);

		synchronized (syncSnapShot) {
		// Negative replies go into a local set that is dropped when the method ends; only the
		// helper's own records and respondedModuleNodes keep results.
		Set<Integer> negLocalRespondedModuleNodes = Collections.synchronizedSet(new HashSet<Integer>());
		VehicleComms vehComms = getCommObj(protocol);
		vehComms.connect(protocol);

		int nPIDAddr = readPidInput.getPIDAddress();
		byte[] pidAddrByte = ByteBuffer.allocate(2).putShort((short) nPIDAddr).array();

		moduleMsgFilterEnabled(protocol, readPidInput.getModuleAddr());

		List<VehicleMessage> vehicleMessages = new ArrayList<VehicleMessage>();
		vehicleMessages.add(new VehicleMessage(protocol, new byte[] { nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x22, pidAddrByte[0], pidAddrByte[1] }));
		try {
			vehComms.writeMessages(vehicleMessages,500);
			List<VehicleMessage> messages = flushIncomingMessages(protocol, 100, 100, 600);
			// When the input names a spec, its string form is passed so the helper can decode the
			// reply for that spec.
			if (readPidInput.getSpec() != null) {
				retDTCServHelper.parseMessageReceived(respondedModuleNodes, negLocalRespondedModuleNodes, messages, readPidInput.getSpec().toString());
			}
			else {
				retDTCServHelper.parseMessageReceived(respondedModuleNodes, negLocalRespondedModuleNodes, messages);
			}
		}
		catch (VehicleCommsException e) {
			LOG.error("Error reading DTCs",e);
		}
		}
		}
		return null;
	}

	/**
	 * Broadcasts one 0x22 read on a protocol. The PID comes from the last GGDS module on this
	 * protocol in the request, so all of them are expected to share it; when there is none, PID
	 * 0x0000 is sent.
	 */
	private Void funcReadPID( Map.Entry<VehicleNetwork, HashSet<SpecificationCategory>> protocolSpec, final ReadMultiplePIDsInput request)
			throws VehicleCommsException {
		synchronized (syncMsgFilter) {
			Set<Integer> negLocalRespondedModuleNodes = Collections.synchronizedSet(new HashSet<Integer>());
			LOG.debug("funcReadPID");
			long startTime = System.currentTimeMillis();
			VehicleNetwork protocol = protocolSpec.getKey();

			byte[] nodeAddress = ByteBuffer.allocate(4).putInt(getFunctionalNodeAddress(protocol)).array();
			VehicleComms vehComms = getCommObj(protocol);
			vehComms.connect(protocol);

			int nPIDAddr = 0;
			for (ReadPIDInput req : request.getAllModuleData()) {
				if (req.isGGDSModule() && req.getVehicleNetworkProtocol() == protocol) {
					moduleMsgFilterEnabled(protocol, req.getModuleAddr());
					nPIDAddr = req.getPIDAddress();
				}
			}

			// Splits the PID into high and low bytes via its four-digit hex form, for example
			// 0xD100 becomes D1 and 00.
			String strPIDAddr = String.format("%04X", nPIDAddr);
			int nPIDAddr1 = Integer.decode("0x" + strPIDAddr.substring(0, 2));
			int nPIDAddr2 = Integer.decode("0x" + strPIDAddr.substring(2, 4));

			List<VehicleMessage> vehicleMessages = new ArrayList<VehicleMessage>();
			vehicleMessages.add(new VehicleMessage(protocol, new byte[] { nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x22, (byte)nPIDAddr1, (byte)nPIDAddr2 }));

			try {
				vehComms.writeMessages(vehicleMessages,500);

				long startTimeFlush = System.currentTimeMillis();
				List<VehicleMessage> messages = flushIncomingMessages(protocol, 200, 100, 600);
				LOG.debug("*****[SELTTEST SEVICE] flushIncomingMessages() on {} took {} ms *****", protocol,
						System.currentTimeMillis() - startTimeFlush);

				retDTCServHelper.parseMessageReceived(respondedModuleNodes, negLocalRespondedModuleNodes, messages);
				LOG.debug("*****[SELTTEST SEVICE] fucnReadPID on {} took {} ms *****", protocol.name(), System.currentTimeMillis() - startTime);

			} catch (VehicleCommsException e) {
				LOG.error("Error reading DTCs", e);
			}
		}

		return null;
	}

	/**
	 * VW form of funcReadPID: 29-bit node mode, address 0x700 and two sends, each parsed on its
	 * own; errors are only logged.
	 */
	private Void funcReadPIDForVW( Map.Entry<VehicleNetwork, HashSet<SpecificationCategory>> protocolSpec, final ReadMultiplePIDsInput request)
			throws VehicleCommsException {

		// lock msg filter done from different threads (protocol) at a time
		synchronized (syncMsgFilter) {
			Set<Integer> negLocalRespondedModuleNodes = Collections.synchronizedSet(new HashSet<Integer>());
			LOG.debug("funcReadPID");
			long startTime = System.currentTimeMillis();

			VehicleNetwork protocol = protocolSpec.getKey();
			VehicleComms vehComms = getCommObj(protocol);
			vehComms.setIs29bitNode(true);
			byte[] nodeAddress = ByteBuffer.allocate(4).putInt(0x700).array();
			vehComms.connect(protocol);

			int nPIDAddr = 0;
			for (ReadPIDInput req : request.getAllModuleData()) {
				if (req.isGGDSModule() && req.getVehicleNetworkProtocol() == protocol) {
					moduleMsgFilterEnabled(protocol, req.getModuleAddr());
					nPIDAddr = req.getPIDAddress();
				}
			}

			String strPIDAddr = String.format("%04X", nPIDAddr);
			int nPIDAddr1 = Integer.decode("0x" + strPIDAddr.substring(0, 2));
			int nPIDAddr2 = Integer.decode("0x" + strPIDAddr.substring(2, 4));

			for (int i = 0; i < 2; i++) {
				List<VehicleMessage> vehicleMessages = new ArrayList<VehicleMessage>();
				vehicleMessages.add(new VehicleMessage(protocol, new byte[] { nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x22, (byte) nPIDAddr1, (byte) nPIDAddr2 }));
				try {
					vehComms.writeMessages(vehicleMessages, 500);

					long startTimeFlush = System.currentTimeMillis();
					List<VehicleMessage> messages = flushIncomingMessages(protocol, 200, 100, 600);
					LOG.debug("*****[SELTTEST SEVICE] flushIncomingMessages() on {} took {} ms *****", protocol, System.currentTimeMillis() - startTimeFlush);

					retDTCServHelper.parseMessageReceived(respondedModuleNodes, negLocalRespondedModuleNodes, messages);
					LOG.debug("*****[SELTTEST SEVICE] fucnReadPID on {} took {} ms *****", protocol.name(), System.currentTimeMillis() - startTime);

				} catch (VehicleCommsException e) {
					LOG.error("Error reading DTCs", e);
				} finally {
					// Clears 29-bit mode after each send, so the second pass of the loop runs with
					// the flag already reset by the first pass's finally.
					vehComms.setIs29bitNode(false);
				}
			}
		}
		return null;
	}

	@Override
	public List<DSPReadPIDData> getReadPIDData() {
		return lstReadPID;
	}

	/**
	 * Clears earlier Mode 2 results, then reads frames for each module grouped by protocol, one
	 * module at a time.
	 */
	public void readMode2DiagnosticTroubleCodes( final List<Mode2DTCInput> requestData) throws VehicleCommsException {
		clear("DSP_MODE2");
		readMode2DTC(requestData);
	}

	public void requestFreezeFrameData( boolean request) {
		retDTCServHelper.requestFreezeFrameData(request);
	}

	private void readMode2DTC( final List<Mode2DTCInput> requestData) throws VehicleCommsException {
		HashSet<VehicleNetwork> lstProtocol = new HashSet<VehicleNetwork>();
		for (Mode2DTCInput req : requestData) {
			lstProtocol.add(req.getVehicleNetworkProtocol());
		}

		for (VehicleNetwork vn : lstProtocol) {
			List<Mode2DTCInput> reqData = new ArrayList<Mode2DTCInput>();
			for (Mode2DTCInput req : requestData) {
				if (req.getVehicleNetworkProtocol() == vn) {
					reqData.add(req);
				}
			}
			if (!reqData.isEmpty()) {
				executeMode2DTC(reqData, vn);
			}
		}
	}

	/**
	 * For each module, asks for frames 0 to 19 in turn. It stops early when DSP_MODE2 holds as
	 * many DTCs for the module as its continuous DTC list, or when the done flag is set. A comms
	 * error disconnects and is rethrown.
	 */
	private void executeMode2DTC( final List<Mode2DTCInput> requestData, VehicleNetwork vn) throws VehicleCommsException{

		VehicleComms vehComms = getCommObj(vn);
		vehComms.connect(vn);

		for (final Mode2DTCInput req : requestData) {
			VehicleNetwork protocol = req.getVehicleNetworkProtocol();
			int moduleAddr = req.getModuleAddr();
			moduleMsgFilterEnabled(protocol, moduleAddr);

			// The helper's list of processed Mode 2 DTCs is reset per module, so a DTC seen for
			// one module is not skipped for the next.
			retDTCServHelper.resetAlreadyProcessedMode2DTCList();
			AtomicBoolean bMode2DataDone = new AtomicBoolean(false);
			for (int icurFrameNo = 0; icurFrameNo < IMAX_FRAME_NUM; icurFrameNo++) {

				try {
					mode2ReadDtc(req, icurFrameNo, bMode2DataDone);

					if (mTestResult.containsKey("DSP_MODE2")) {
						boolean isReceivedAllDTCs = mTestResult.get("DSP_MODE2").checkDTCCountMatched(moduleAddr,
								req.getContDTCList().size());

						if (isReceivedAllDTCs) {
							LOG.debug(
									"Received all DTCs which are there in continous DTC list for module :: {} So skipping the rest of mode 2 frame requests",
									moduleAddr);
							break;
						}
					}
					if (bMode2DataDone.get()) {
						LOG.debug("Freeze Frame ended.");
						break;
					}
				} catch (VehicleCommsException e) {
					LOG.error(e.getMessage(), e);
					disconnectComms();
					throw e;
				}

			}
		}
	}

	/**
	 * Broadcasts 0x02 0x02 with the frame number to the protocol's functional address, waits 50
	 * ms, then parses. A false return from the parser marks Mode 2 as finished.
	 */
	private void mode2ReadDtc( Mode2DTCInput retDTCInput, int iCurFrameNum, AtomicBoolean bMode2DataDone) throws VehicleCommsException {


			VehicleNetwork protocol = retDTCInput.getVehicleNetworkProtocol();

			List<VehicleMessage> vehicleMessages = new ArrayList<VehicleMessage>();
			byte[] nodeAddress = ByteBuffer.allocate(4).putInt(getFunctionalNodeAddress(protocol)).array();
			vehicleMessages.add(new VehicleMessage(protocol, new byte[] { nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x02, 0x02, (byte)iCurFrameNum }));
			try {
				getCommObj(protocol).writeMessages(vehicleMessages,500);

				delay(50);
				List<VehicleMessage> messages = flushIncomingMessages(protocol, 100, 100, 600);
				if (!retDTCServHelper.parseMode2MessageReceived(respondedModuleNodes, messages, retDTCInput, iCurFrameNum,bMode2DataDone)) {
					bMode2DataDone.set(true);
				}
				// Only the frame-0 reply decides whether the Mode 2 test started; later frames
				// leave the flag unchanged.
				mode2TestStarted =  iCurFrameNum == 0 ? isModuleResponded(retDTCInput.getModuleAddr(), false) : mode2TestStarted ;

			}
			catch( VehicleCommsException e ){
					LOG.error("Mode2ReadDtc ", e);
					throw e;
			}

		}

	/**
	 * Walks the supported-PID pages of one freeze frame. It requests page nextPid (0x00, 0x20,
	 * 0x40...), decodes the indexes the page lists, and asks for each listed PID one at a time. It
	 * moves to the next page only while the last listed index equals the next page number.
	 */
	public void mode2FreezeFrameData( Mode2DTCInput retDTCInput, int iCurFrameNum, DiagnosticTroubleCode dtc) throws VehicleCommsException {



			VehicleNetwork protocol = retDTCInput.getVehicleNetworkProtocol();
			Map<String, Integer> fuelTrimDataBpidData = new HashMap<>();

			List<VehicleMessage> vehicleMessages = new ArrayList<VehicleMessage>();
			byte[] nodeAddress = ByteBuffer.allocate(4).putInt(getFunctionalNodeAddress(protocol)).array();
			int nextPid = 0;
			try {

				List<Integer> indexes;

				do {
					vehicleMessages.clear();
					vehicleMessages.add(new VehicleMessage(protocol, new byte[] { nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x02, (byte)nextPid, (byte)iCurFrameNum }));
					VehicleComms vehComms = getCommObj(protocol);
					vehComms.writeMessages(vehicleMessages,500);

					delay(50);
					List<VehicleMessage> messages = flushIncomingMessages(protocol, 100, 100, 600);
					@SuppressWarnings("PMD.LooseCoupling")
					ByteCollection retIndexByte = retDTCServHelper.parseMode2IndexMessageReceived(respondedModuleNodes, messages, retDTCInput);
					getFuelSystemPIDsBdata(retDTCInput.getModuleAddr(), messages, fuelTrimDataBpidData);
					indexes = retDTCServHelper.decodeByteCollection(retIndexByte, nextPid);
					// After the step, an index equal to nextPid is the next page request itself
					// and is not sent alone. For example, indexes [0x01, 0x05, 0x20] from page
					// 0x00 send 0x01 and 0x05 on their own, then loop with page 0x20.
					nextPid += 0x20;
					for (Integer index : indexes) {
						if (nextPid != index.intValue()) {
							vehicleMessages.clear();
							vehicleMessages.add(new VehicleMessage(protocol, new byte[] { nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x02, (byte)index.intValue(), (byte)iCurFrameNum }));
							vehComms.writeMessages(vehicleMessages,500);
							List<VehicleMessage> messages2 = flushIncomingMessages(protocol);
							retDTCServHelper.parseMode2DIDFromMessageReceived(iCurFrameNum, messages2, retDTCInput, dtc,fuelTrimDatabyteBpidData);
						}
					}
				}
				while (!indexes.isEmpty() && nextPid ==  indexes.get(indexes.size()-1).intValue() && (nextPid <= 0xFF));

			}
			catch( VehicleCommsException e ){
				LOG.error("Mode2ReadDtc ", e);
				throw e;
			}
}

	/**
	 * The overloads below only forward to the inherited subfield lookups; the first uses node
	 * address 0 and no DID spec.
	 */
	public Subfield getSignalSubfield( SignalId signalId) {
		return getSubField(signalId, 0, null);
	}

	public Subfield getSignalSubfield( SignalId signalId, int nodeAddress, String didSpec) {
		return getSubField(signalId, nodeAddress, didSpec);
	}

	public Subfield getSignalSubfield( Signal signal, Application application) {
		return getSubField(signal, application);
	}

	public Map<Signal, Subfield> getSignalsSubFields( List<Signal> signals, Application application) {
		return getSubFields(signals, application);
	}


	private boolean bNTKeyStatePassed = false;
	/**
	 * Starts true, so isModuleDown reports down until a session change on the module's own
	 * protocol sets it from the reply.
	 */
	private boolean bModuleDown = true;

	public boolean isNTKeyStatePassed() {
		return bNTKeyStatePassed;
	}

	@Override
	public void setNTKeyStatePassedFlag( boolean bKeyONPassed) {
		bNTKeyStatePassed = bKeyONPassed;
	}

	public boolean isModuleDown() {
		return bModuleDown;
	}

	public void setModuleDownFlag( boolean bflag) {
		bModuleDown = bflag;
	}

	/**
	 * Clears every stored result collection, including the static real-time list and the helper's
	 * per-module NRC map, so the next read starts from an empty state.
	 */
	public void resetAllExistingData(){
		mTestResult.clear();
		respondedModuleNodes.clear();
		notRespondedModuleData.clear();
		lstReadPID.clear();
		lstRealTimeCurrentReadPID.clear();
		mNegTestResult.clear();
		getRetrieveDTCServiceHelper().getModuleNegResponseCode().clear();
	}

	/**
	 * Static list that keeps real-time current readings across calls; the copy-on-write type lets
	 * readRealTimeCurrent remove entries while it iterates over it.
	 */
	private static List<DSPReadPIDData> lstRealTimeCurrentReadPID = new CopyOnWriteArrayList<DSPReadPIDData>();
	/**
	 * A functional read replaces the whole list. A physical read keeps other modules' entries and
	 * replaces only those whose module address matches a requested module, then appends the new
	 * results from lstReadPID.
	 */
	public void readRealTimeCurrent( final ReadMultiplePIDsInput request) throws VehicleCommsException{
		lstReadPID.clear();
		if (request.isFunctional())
			lstRealTimeCurrentReadPID.clear();
		executeReadPIDByIdentifier(request);
		
		for(DSPReadPIDData pid: lstRealTimeCurrentReadPID){
			for(ReadPIDInput readPIDData: request.getAllModuleData()){
				if(!request.isFunctional() && pid.getModuleAddr()==readPIDData.getModuleAddr()){
					lstRealTimeCurrentReadPID.remove(pid);
					break;
				}
			}
		}
		lstRealTimeCurrentReadPID.addAll(lstReadPID);
		
	}
	
	public List<DSPReadPIDData> getRealTimeCurrentData() {
		return lstRealTimeCurrentReadPID;
	}
	
	public void clearRealTimeCurrentData() {
		lstRealTimeCurrentReadPID.clear();
	}

	private String autoPopulateVin = null;
	public String getAutoPopulateVin() {
		return autoPopulateVin;
	}

	public void setAutoPopulateVin( String autoPopulateVin) {
		this.autoPopulateVin = autoPopulateVin;
	}

	/**
	 * Stops tester-present on both the primary and DoIP comms before shutting the executor down,
	 * so keep-alive traffic ends before the worker threads go.
	 */
	public void stopAllProcess() {
		DspTesterPresent.getInstance(commObj).stopAllTesterPresent();
		DspTesterPresent.getInstance(getDoIPComms()).stopAllTesterPresent();
		shutDownExecutor(true);
	}

	 /**
	  * IO control frame: 0x2F, the two DID bytes, then the subfunction parameter, the control
	  * state as two big-endian bytes (state 1 becomes 00 01) and the control mask, in that order.
	  * Only J2534-caused comms errors are rethrown.
	  */
	 public void requestIOControl ( final IOControlServiceInput iocontrolInput) throws VehicleCommsException {

	    byte[] nodeAddress = ByteBuffer.allocate(4).putInt( iocontrolInput.getModuleAddr()).array();
	    int didAddress = iocontrolInput.getDataIdentifier().getId();
	    byte[] didId = ByteBuffer.allocate(2).putShort((short)didAddress).array();
	    VehicleNetwork protocol = iocontrolInput.getProtocol();

		VehicleComms vehComms = getCommObj(protocol);
		vehComms.connect(protocol);

		moduleMsgFilterEnabled(protocol, iocontrolInput.getModuleAddr());

	    List<VehicleMessage> vehicleMessages = new ArrayList<>();

	    byte[] requestData =  new byte[] {nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x2F, didId[0], didId[1]} ;

	    int controlStateInt = iocontrolInput.getControlState();
	    byte[] controlState =  ByteBuffer.allocate(2).putShort((short)controlStateInt).array();

	    byte[] controlMask = iocontrolInput.getControlMask();

	    byte[] subfunctionparam =  iocontrolInput.getSubfunctionParameter();
	    requestData = ArrayUtils.addAll(requestData,subfunctionparam );
	    requestData = ArrayUtils.addAll(requestData,controlState  );
	    requestData = ArrayUtils.addAll(requestData, controlMask);

	    VehicleMessage requestMessage = new VehicleMessage(protocol, requestData);
	    vehicleMessages.add(requestMessage);
	    Set<Integer> negLocalRespondedModuleNodes = Collections.synchronizedSet(new HashSet<Integer>());

		try {
			vehComms.writeMessages(vehicleMessages,500);
			List<VehicleMessage> messages = flushIncomingMessages(protocol, 100, 100, 600);
			retDTCServHelper.parseMessageReceived(respondedModuleNodes, negLocalRespondedModuleNodes, messages);
		}
		catch( VehicleCommsException e ){
			// The cause's message text decides the outcome: if it contains J2534Exception the
			// error is rethrown as a device failure, otherwise it is only logged.
			if( e.getCause() != null && e.getCause().getMessage() != null && e.getCause().getMessage().contains("J2534Exception") ){
				LOG.error("Device Connection Failed ", e);
				throw e ;
			}
			LOG.error("Error while requestSecurityAccess!!", e);
		}
	}

	/**
	 * Sends a seed request or a key for the given subfunction and returns the seed string stored
	 * by the helper. If the module answered negatively and no seed is stored, a
	 * NegativeResponseException carrying the helper's service NRC is thrown.
	 */
	public String requestSecurityAccess ( final SecurityAccesssInput securityInput) throws VehicleCommsException {

		byte[] nodeAddress = ByteBuffer.allocate(4).putInt( securityInput.getModuleAddr()).array();
		VehicleNetwork protocol = securityInput.getVehicleNetworkProtocol();

		VehicleComms vehComms = getCommObj(protocol);
		vehComms.connect(protocol);

		moduleMsgFilterEnabled(protocol, securityInput.getModuleAddr());

		List<VehicleMessage> vehicleMessages = new ArrayList<>();

		if( securityInput.isRequestSeed() ){
			vehicleMessages.add(new VehicleMessage(protocol, new byte[] {nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x27, (byte) securityInput.getSubFunParameter() } ));
		}
		else{
			// The key is parsed from hex; keys of 16 bytes or more send their first 16 bytes,
			// shorter keys send only the first three, so a key under three bytes fails while the
			// frame is built.
			byte[] key = DatatypeConverter.parseHexBinary(securityInput.getSecurityKey());
			if (key.length >= 16) {
				vehicleMessages.add(new VehicleMessage(protocol, new byte[] {nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x27, (byte) securityInput.getSubFunParameter() ,key[0],key[1],key[2],key[3],key[4],key[5],key[6],key[7],key[8],key[9],key[10],key[11],key[12],key[13],key[14],key[15]} ));
			} else {
				vehicleMessages.add(new VehicleMessage(protocol, new byte[] {nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x27, (byte) securityInput.getSubFunParameter() ,key[0],key[1],key[2]} ));
			}
		}
		Set<Integer> negLocalRespondedModuleNodes = Collections.synchronizedSet(new HashSet<Integer>());
		try {
			vehComms.writeMessages(vehicleMessages,500);
			List<VehicleMessage> messages = flushIncomingMessages(protocol, 100, 100, 600);
			retDTCServHelper.parseMessageReceived(respondedModuleNodes, negLocalRespondedModuleNodes, messages);
		}
		catch( VehicleCommsException e ){
			if( e.getCause() != null && e.getCause().getMessage() != null && e.getCause().getMessage().contains("J2534Exception") ){
				LOG.error("Device Connection Failed ", e);
				throw e ;
			}
			LOG.error("Error while requestSecurityAccess!!", e);
		}
		if( negLocalRespondedModuleNodes.contains(securityInput.getModuleAddr()) && (getRetrieveDTCServiceHelper().getSecuritySeedStr()== null) ){
			throw new NegativeResponseException("DSP Negative Response Exception", retDTCServHelper.getSvcNRC());
		}
		return getRetrieveDTCServiceHelper().getSecuritySeedStr();
	}

	public int getStartRoutineCount() {
		return getRoutineDTCService().getRoutineStartCount();
	}

	public Map<String, Set<Integer>> getNegativeRespondedModules() {
		return mNegTestResult;
	}

	public List<GenericNegResponse> readGenericNegResponse() {
		return getRoutineDTCService().getGenericNegResponse();
	}

	public boolean getMode2Started() {
		return mode2TestStarted;

	}
	public EnumeratedDidParameterDecoder getEnumDecoder(){
		return getEnumDidParamDecoder();
	}
	/* This API is for getting data bytes from mode 02 responses for fuel system */
	public void getFuelSystemPIDsBdata(int inputModuleAddr, List<VehicleMessage> messages, Map<String, Integer> fuelTrimDatabyteBpidData) {
		BigInteger mask = BigInteger.ZERO;
		// Shifting zero still gives zero, so the mask starts empty before the OR.
		mask = mask.shiftLeft(1);
		int iNumECUsRespondedtoPid1D = 0;
		for (VehicleMessage message : messages) {
			if (message.getData().length > 4) {
				int moduleAddr;
				if (message.getNetworkProtocol() == VehicleNetwork.DOIP) {
					moduleAddr = message.getMessageId();
				} else {
					moduleAddr = message.getMessageId() - 8;
				}

				UdsServiceRequest udsReq = message.getServiceRequest();
				if (message.getNegativeResponseCode() != NegativeResponseCode.success) {
					getRetrieveDTCServiceHelper().handleNegativeResponse(message);
				}

				if (udsReq == UdsServiceRequest.readMode2) {
					byte[] codeBytesDid = Arrays.copyOfRange(message.getData(), 5, 6);
					String rawValDid = RetrieveDTCServiceHelper.byteArrayToHexString(codeBytesDid);
					byte[] snapData = Arrays.copyOfRange(message.getData(), 7, message.getData().length);
					if (rawValDid.equals("00") && moduleAddr == inputModuleAddr) {
						// getInt needs at least four data bytes after offset 7; a shorter PID 0x00
						// reply throws from the ByteBuffer.
						int value = ByteBuffer.wrap(snapData).getInt();
						fuelTrimDatabyteBpidData.put(PID_00, value);
					} else if (rawValDid.equals("1D")) {
						// Example: two modules answer PID 0x1D with data 03 and 30, giving mask
						// 0x33 and a count of 2; intValue keeps only the low 32 bits of the
						// combined value.
						BigInteger data = new BigInteger(1, snapData);
						mask = mask.or(data);
						iNumECUsRespondedtoPid1D++;
					}
				}
			}
		}
		if (iNumECUsRespondedtoPid1D > 0) {
			fuelTrimDatabyteBpidData.put(PID_1D, mask.intValue());
			fuelTrimDatabyteBpidData.put(PID_1D_ECU_RES, iNumECUsRespondedtoPid1D);
		}
		// Replaces the stored map with the caller's map instead of merging into it.
		setFuelTrimDatabyteBpidData(fuelTrimDatabyteBpidData);
	}
	private Map<String, Integer> fuelTrimDatabyteBpidData = new HashMap<>();
	public Map<String, Integer> getFuelTrimDatabyteBpidData() {
		return fuelTrimDatabyteBpidData;
	}
	public void setFuelTrimDatabyteBpidData( Map<String, Integer> fuelTrimDatabyteBpidData) {
		this.fuelTrimDatabyteBpidData = fuelTrimDatabyteBpidData;
	}


	public static final String PID_00 = "PID_00";
	public static final String PID_1D_ECU_RES = "PID_1D_NumofECUsRES";
	public static final String PID_1D = "PID_1D";


	/**
	 * Builds the virtual network instance.
	 */
	@Override
	public void createVirtualNetworkInstance() {
		// Builds the network only once: vehicle data is fetched through the command invoker, the
		// manufacturer is set on the primary comms object, and both comms objects are handed to
		// the builder. Topology errors are only logged.
		if (VirtualNetwork.getInstance() == null) {
			try {
				CommandInvoker commandInvoker = (CommandInvoker) ServiceHelper.getService(CommandInvoker.class);
        		VehicleData vehicleData = (VehicleData) commandInvoker.invoke(new GetVehicleData());
				commObj.setVehicleManufacturer(vehicleData.getVehicleManufacturer());
				VirtualNetworkHelper.buildVirtualNetwork(vehicleData, commObj, super.getDoIPComms(), commandInvoker , true);
			} catch (TopologyDataException e) {
				LOG.error("Exception is ", e);
			}
		}
	}


	/**
	 * Clears DSP_EXTENDED, connects the requested protocol and runs the extended-data read for a
	 * single module as one task through the executor.
	 */
	public void readEXTDiagnosticTroubleCodes(final EXTDtcInput reqData) throws VehicleCommsException {

		clear("DSP_EXTENDED");
		Callable<Void> asyncCall = null;
		final List<Callable<Void>> callables = new ArrayList<Callable<Void>>();
		VehicleNetwork protocol = reqData.getProtocol();
		VehicleComms vehComms = getCommObj(protocol);
		vehComms.connect(protocol);
		asyncCall = new Callable<Void>() {
		@Override
		public Void call() throws Exception {
			return extReadDTC(reqData);

		}
		};
		callables.add(asyncCall);
		try {
			executeAsync(callables);

		}
		catch (InterruptedException | ExecutionException e) {
			logAndTranslateCommsExceptions(e);
		}

	}

	/**
	 * Single-module read of DTC extended-data identification with one task through the executor;
	 * the protocol is connected before the task starts.
	 */
	public void readDtcExtendedDataIdentification(final ExtDtcIdentificationInput reqData) throws VehicleCommsException {
		Callable<Void> asyncCall = null;
		final List<Callable<Void>> callables = new ArrayList<Callable<Void>>();
		VehicleNetwork protocol = reqData.getProtocol();
		VehicleComms vehComms = getCommObj(protocol);
		vehComms.connect(protocol);
		asyncCall = new Callable<Void>() {
		@Override
		public Void call() throws Exception {
			return extReadDTCIdentification(reqData);

		}
		};
		callables.add(asyncCall);
			try {
				executeAsync(callables);
			}
			catch (InterruptedException | ExecutionException e) {
				logAndTranslateCommsExceptions(e);
			}
	}

	/**
	 * Connects the protocol and runs the readiness-group read as one executor task, so failures
	 * come back through logAndTranslateCommsExceptions.
	 */
	public void reportDtcByReadinessGroupIdentifier(final DtcReadinessInput reqData) throws VehicleCommsException {
		Callable<Void> asyncCall = null;
		final List<Callable<Void>> callables = new ArrayList<Callable<Void>>();
		VehicleNetwork protocol = reqData.getVehicleNetworkProtocol();
		VehicleComms vehComms = getCommObj(protocol);
		vehComms.connect(protocol);
		asyncCall = new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				return readDtcByReadinessGroupIdentifier(reqData);
			}
		};
		callables.add(asyncCall);
		try {
			executeAsync(callables);
		}
		catch (InterruptedException | ExecutionException e) {
			logAndTranslateCommsExceptions(e);
		}
	}

	@SuppressFBWarnings
	private Void readDtcByReadinessGroupIdentifier(DtcReadinessInput dtcReadinessInput) throws VehicleCommsException {
		VehicleNetwork protocol = dtcReadinessInput.getVehicleNetworkProtocol();
		int moduleAddr = dtcReadinessInput.getModuleAddr();
		byte readGroupId = (byte) dtcReadinessInput.getReadinessId();

		moduleMsgFilterEnabled(protocol, moduleAddr);
		List<VehicleMessage> vehicleMessages = new ArrayList<>();
		byte[] nodeAddress = ByteBuffer.allocate(4).putInt(moduleAddr).array();

		try {
			vehicleMessages.add(new VehicleMessage(protocol , new byte[] {nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x19, 0x56, 0x33, readGroupId }));
			getCommObj(protocol).writeMessages(vehicleMessages,500);
			List<VehicleMessage> messages = flushIncomingMessages(protocol, 100, 100, 600);
			retDTCServHelper.parseDtcReadinessMessageReceived(respondedModuleNodes,messages);
		}
		catch( VehicleCommsException e ){
			LOG.error("Error retrieving dtcs by readiness group: ",e);
			throw e;
		}
		return null;
	}

	@SuppressFBWarnings
	private Void  extReadDTCIdentification( final ExtDtcIdentificationInput extDTCIdInput) throws VehicleCommsException {

		Set<Integer> negRespondedModuleNodes = Collections.synchronizedSet(new HashSet<Integer>());
		if (mNegTestResult.containsKey("DSP_EXTENDED")) {
			negRespondedModuleNodes = mNegTestResult.get("DSP_EXTENDED");
		}

		VehicleNetwork protocol = extDTCIdInput.getProtocol();
		int moduleAddr = extDTCIdInput.getModuleAdd();
		byte recordNum = (byte)extDTCIdInput.getRecordNum();

		moduleMsgFilterEnabled(protocol, moduleAddr);

		List<VehicleMessage> vehicleMessages = new ArrayList<>();
		byte[] nodeAddress = ByteBuffer.allocate(4).putInt(moduleAddr).array();
		try {
			vehicleMessages.add(new VehicleMessage(protocol , new byte[]{nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x19, 0x1A, recordNum }));
			getCommObj(protocol).writeMessages(vehicleMessages,500);
			List<VehicleMessage> messages = flushIncomingMessages(protocol, 100, 100, 600);
			retDTCServHelper.parseExtIdentificationMessageReceived(respondedModuleNodes, negRespondedModuleNodes, messages);

		}
		catch( VehicleCommsException e ){
			LOG.error("EXTReadDTCIdentification ", e);
			throw e;
		}


		return null;
	}


	/**
	 * Clears earlier VW extended-data responses, then handles the inputs protocol by protocol,
	 * with each protocol's modules read in parallel.
	 */
	public void readExtendedDataDTCforVW( final List<EXTDtcInput> extInput) throws VehicleCommsException{
		getRetrieveDTCServiceHelper().getExtendedDataRespones().clear();
		HashSet<VehicleNetwork> lstProtocol = new HashSet<VehicleNetwork>();
		for (EXTDtcInput req : extInput) {
			lstProtocol.add(req.getProtocol());
		}

		for (VehicleNetwork vn : lstProtocol) {
			List<EXTDtcInput> reqData = new ArrayList<EXTDtcInput>();
			for (EXTDtcInput req : extInput) {
				if (req.getProtocol() == vn) {
					reqData.add(req);
				}
			}
			if (!reqData.isEmpty()) {
				exeExtendedDataDTCforVW(reqData, vn);
			}
		}
	}

	public void exeExtendedDataDTCforVW( final List<EXTDtcInput> extInput, VehicleNetwork vn) throws VehicleCommsException {

		Callable<Void> asyncCall = null;
		final List<Callable<Void>> callables = new ArrayList<Callable<Void>>();
		VehicleComms vehComms = getCommObj(vn);
		vehComms.connect(vn);
		for(final EXTDtcInput reqData: extInput){
			asyncCall = new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					return extExtendedDataDTC(reqData);

				}
			};
			callables.add(asyncCall);
		}

		try {
			executeAsync(callables);
		}
		catch (InterruptedException | ExecutionException e) {
			logAndTranslateCommsExceptions(e);
		}

	}




	@SuppressFBWarnings
	private Void extReadDTC( final EXTDtcInput extDTCInput) throws VehicleCommsException {

		Set<Integer> negRespondedModuleNodes = Collections.synchronizedSet(new HashSet<Integer>());
		if (mNegTestResult.containsKey("DSP_EXTENDED")) {
			negRespondedModuleNodes = mNegTestResult.get("DSP_EXTENDED");
		}

		VehicleNetwork protocol = extDTCInput.getProtocol();
		int moduleAddr = extDTCInput.getModuleAdd();
			moduleMsgFilterEnabled(protocol, moduleAddr);

			List<VehicleMessage> vehicleMessages = new ArrayList<>();
			byte[] nodeAddress = ByteBuffer.allocate(4).putInt(moduleAddr).array();
			try {
				int[] opCounter = {1,2,3,4,16,17,18};
				for (int counter : opCounter) {

					vehicleMessages.clear();
					vehicleMessages.add(new VehicleMessage(protocol, new byte[]{nodeAddress[0], nodeAddress[1], nodeAddress[2],nodeAddress[3], 0x19, 0x06, (byte) extDTCInput.getfirstByte(), (byte) extDTCInput.getsecondByte(), (byte) extDTCInput.getfailureByte(), (byte) counter }));
					getCommObj(protocol).writeMessages(vehicleMessages,500);
					List<VehicleMessage> messages = flushIncomingMessages(protocol, 100, 100, 600);
					boolean isLastCounter = counter == 18;
					retDTCServHelper.parseEXTMessageReceived(respondedModuleNodes,negRespondedModuleNodes, messages, isLastCounter);
				}

			} catch (VehicleCommsException e) {
				LOG.error("EXTReadDTC ", e);
				throw e;
			}
		return null;
	}

	@SuppressFBWarnings
	private Void extExtendedDataDTC( final EXTDtcInput extDTCInput) throws VehicleCommsException {

		Set<Integer> negRespondedModuleNodes = Collections.synchronizedSet(new HashSet<Integer>());
		if (mNegTestResult.containsKey("DSP_EXTENDED")) {
			negRespondedModuleNodes = mNegTestResult.get("DSP_EXTENDED");
		}
		VehicleNetwork protocol = extDTCInput.getProtocol();
		int moduleAddr = extDTCInput.getModuleAdd();

		// lock msg filter done from different threads (protocol) at a time
		synchronized (syncMsgFilter) {
			moduleMsgFilterEnabled(protocol, moduleAddr);

			List<VehicleMessage> vehicleMessages = new ArrayList<>();
			byte[] nodeAddress = ByteBuffer.allocate(4).putInt(moduleAddr).array();
			try {

				vehicleMessages.add(new VehicleMessage(protocol, new byte[]{nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x19, 0x06, (byte) extDTCInput.getfirstByte(), (byte) extDTCInput.getsecondByte(), (byte) extDTCInput.getfailureByte(), (byte) 0xFF}));
				getCommObj(protocol).writeMessages(vehicleMessages, 500);
				List<VehicleMessage> messages = flushIncomingMessages(protocol, 100, 100, 600);

				retDTCServHelper.parseEXTMessageReceivedforVW(respondedModuleNodes, negRespondedModuleNodes, messages);

			} catch (VehicleCommsException e) {
				LOG.error("EXTReadDTC ", e);
				throw e;
			}
		}

			return null;
		}

	/**
	 * Replaced with a new synchronized list on each writePidByIdentifier call, so getErrorPIDData
	 * returns the failures of the latest write only, and null before the first one.
	 */
	private List<Integer> errorPidData;
	/**
	 * This API is for writing PIDs to the vehicle
	 */
	public void writePidByIdentifier(final WriteMultiplePIDsInput request) throws VehicleCommsException {
        List<Callable<Void>> callables = new ArrayList<>();
		errorPidData = Collections.synchronizedList(new ArrayList<>());
		try {
			addCallablesForPhysicalWritePid(request, callables);
			executeAsync(callables);
		}
		catch (InterruptedException | ExecutionException e) {
			logAndTranslateCommsExceptions(e);
		}
	}

	private void addCallablesForPhysicalWritePid(final WriteMultiplePIDsInput request, List<Callable<Void>> callables) {
        Callable<Void> asyncCall;
        for (final WritePIDInput writePidInput : request.getAllModuleData()) {
			asyncCall = new Callable<Void>() {
                @Override
				public Void call() throws Exception {
					return writePidData(writePidInput);
				}
			};
			callables.add(asyncCall);
		}

	}

	/**
	 * Writes one identifier with frame 0x2E, the two PID bytes and the value bytes. Unlike
	 * physicalReadPID, the module lookup result is used without a null check, so the address must
	 * be known to VirtualNetwork.
	 */
	private Void writePidData(	final WritePIDInput writePidInput) throws VehicleCommsException {
		LOG.info("started writing pid to vehicle");
		byte[] nodeAddress = ByteBuffer.allocate(4).putInt(writePidInput.getModuleAddr()).array();
		VehicleNetwork protocol = writePidInput.getVehicleNetworkProtocol();

		BaseModule baseModule = VirtualNetwork.getInstance().getModule(writePidInput.getModuleAddr());
		Module module = new Module(baseModule.getAddress(),baseModule.getName());
		VirtualNetworkHelper.setModule(module);
			VehicleComms vehComms = getCommObj(protocol);
			vehComms.connect(protocol);

			int nPIDAddr = writePidInput.getPIDAddress();
			byte[] pidAddrByte = ByteBuffer.allocate(2).putShort((short) nPIDAddr).array();

			moduleMsgFilterEnabled(protocol, writePidInput.getModuleAddr());

			List<VehicleMessage> vehicleMessages = new ArrayList<>();
		byte[] initialByte = new byte[] { nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x2E, pidAddrByte[0], pidAddrByte[1] };
		byte[] changedValue = writePidInput.getPidValue().toArray();

		byte[] combinedArray = new byte[initialByte.length + changedValue.length];
		ByteBuffer buff = ByteBuffer.wrap(combinedArray);
		buff.put(initialByte);
		buff.put(changedValue);

		vehicleMessages.add(new VehicleMessage(protocol, buff.array()));
			try {
				vehComms.writeMessages(vehicleMessages,500);
				List<VehicleMessage> messages = flushIncomingMessages(protocol, 100, 100, 600);
				for (VehicleMessage message : messages) {
					// A reply counts as a failure when it is longer than four bytes and carries an
					// NRC other than success and 0x78; a pending 0x78 is neither recorded nor
					// polled again.
					if (message.getData().length > 4 && message.getNegativeResponseCode() != NegativeResponseCode.success && message.getNegativeResponseCode().getCode() != 0x78) {
						errorPidData.add(writePidInput.getPIDAddress());
						retDTCServHelper.setLastNRC(message.getNegativeResponseCode());
						getRetrieveDTCServiceHelper().handleNegativeResponse(message);
					}
				}
			}
			catch( VehicleCommsException e ){
				// A comms exception also counts as a failed write for this PID, so callers see it
				// in getErrorPIDData without the exception being rethrown.
				errorPidData.add(writePidInput.getPIDAddress());

				LOG.error("Error writing PID",e);
			}
			LOG.info("completed writing pid to vehicle");
		return null;
	}

	public List<Integer> getErrorPIDData() {
		return errorPidData;
	}

	public Set<Integer> getMode4Response() {
			return getClearDtcService().getMode4Response();
	}


	public Map<DiagnosticTroubleCode, byte[]> getExtendedDataRespones() {
		return getRetrieveDTCServiceHelper().getExtendedDataRespones();
	}


	public Map<Integer, DiagnosticTroubleCodeFormatIdentifier> getDtcFormatIdentifierResponse() {
		return getRetrieveDTCServiceHelper().getDtcFormatIdentifierResponse();
	}

	public Set<Integer> getClearDTCnegResponse() {
		return getClearDtcService().getClearDTCnegResponse();
	}

	/**
	 * Picks the record bytes in requestSnapShotData; set by each snapshot task and reset after the
	 * OBD freeze-frame batch.
	 */
	private boolean isOBDFreezeFrame = false;

	public boolean getIsOBDFreezeFrame() {
		return isOBDFreezeFrame;
	}

	public Map<Integer, NegativeResponseCode> getModuleNegResponseCode() {
		return getRetrieveDTCServiceHelper().getModuleNegResponseCode();
	}

}
