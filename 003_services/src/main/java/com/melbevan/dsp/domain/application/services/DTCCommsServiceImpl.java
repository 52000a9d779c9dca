/*
 * Reads diagnostic trouble codes from the vehicle through a ServiceProcessor and a CommandInvoker,
 * and turns them into a DTCList of DTC beans, optionally with snapshot records. readAllCMDTCs
 * queries every module on the virtual network, adds historical codes from the key-state node,
 * sorts modules into format-04 and legacy groups and reads permanent codes for each group.
 * readModuleDTCs instead runs the tests named in one module's SELF_TEST_ parameter, with KOEO and
 * KOER first checked against engine RPM. Both entry points fetch the services and network first,
 * keep them and the two module lists in fields of the single instance, and clear them in finally
 * after disconnecting. Each received code is stored on its BaseModule and converted by setDTC, and
 * snapshot records are then requested for the stored codes and matched back onto list entries.
 */
package com.melbevan.dsp.domain.application.services;

import com.melbevan.dsp.domain.utilities.helpers.ServiceHelper;
import com.melbevan.dsp.domain.vehicle.VirtualNetwork;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.module.BaseModule;
import com.melbevan.dsp.domain.vehicle.module.GgdsModule;
import com.melbevan.dsp.domain.vehicle.module.data.DSPReadPIDData;
import com.melbevan.dsp.domain.vehicle.module.data.DSPSnapShotDIDInfo;
import com.melbevan.dsp.domain.vehicle.module.data.DSPSnapShotData;
import com.melbevan.dsp.domain.vehicle.module.data.DiagnosticTroubleCode;
import com.melbevan.dsp.domain.vehicle.services.DTCSnapShotCommand;
import com.melbevan.dsp.domain.vehicle.services.FuncRetrieveDTCCommand;
import com.melbevan.dsp.domain.vehicle.services.FuncRetrievePermanentDTCCommand;
import com.melbevan.dsp.domain.vehicle.services.ReadMultiplePIDsInput;
import com.melbevan.dsp.domain.vehicle.services.RetrieveDTCCommand;
import com.melbevan.dsp.domain.vehicle.services.RetrieveDTCInput;
import com.melbevan.dsp.domain.vehicle.services.RetrieveUDSPermanentDTCCommand;
import com.melbevan.dsp.domain.vehicle.services.ServiceProcessor;
import com.melbevan.etis.vehicle.beans.evis.DTC;
import com.melbevan.etis.vehicle.beans.evis.DTCList;
import com.melbevan.etis.vehicle.beans.evis.DTCType;
import com.melbevan.etis.vehicle.beans.evis.ProtocolType;
import com.melbevan.etis.vehicle.beans.evis.Snapshot;
import com.melbevan.etis.vehicle.beans.evis.SnapshotList;
import com.melbevan.etis.vehicle.beans.evis.SnapshotPID;
import com.melbevan.etis.vehicle.beans.evis.SnapshotPIDList;
import com.melbevan.etis.vehicle.manufacturer.VehicleManufacturer;
import com.melbevan.otx.api.complextool.command.GetModuleForComplexTool;
import com.melbevan.otx.api.complextool.exceptions.ComplexToolException;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.application.model.ApplicationBuilder;
import com.melbevan.otx.services.vehicle.VehicleData;
import com.melbevan.otx.services.vehicle.command.GetVehicleData;
import com.melbevan.otx.services.vehicle.comms.DTCCommsService;
import com.melbevan.otx.services.vehicle.comms.exception.DTCCommsServiceException;
import com.melbevan.otx.services.vehicle.comms.model.DTCTestType;
import com.melbevan.otx.services.vehicle.model.Module;
import com.melbevan.otx.services.vehicle.model.Parameter;
import com.melbevan.service.vehicle.topology.node.SpecificationCategory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Core logic for reading DTCs based on the selected test (CONT, HISTORICAL and
 * MODEA).
 */
public class DTCCommsServiceImpl implements DTCCommsService {
	public static final Logger LOG = LoggerFactory.getLogger(DTCCommsServiceImpl.class);
	/**
	 * Set at the start of each public read and nulled in its finally block, so the private helpers
	 * only work inside one of those calls.
	 */
	private ServiceProcessor serviceProcessor;
	private CommandInvoker commandInvoker;
	private VirtualNetwork virtualNWInstance;

	/**
	 * Modules that support format-04 DTCs, as judged by supportsFormat04DTC; only these feed
	 * readUDSPermanentDtcFunctional. Filled by determineModules or the MODEA branch and emptied
	 * when each public read ends.
	 */
	private final List<BaseModule> obdUDSModules = new ArrayList<BaseModule>();
	/**
	 * Modules without format-04 support, or every module when the manufacturer is not one of the
	 * two checked in determineModules; only these feed readPermanentDtcFunctional.
	 */
	private final List<BaseModule> legacyOBDModules = new ArrayList<BaseModule>();

	private static final String SNAPSHOT_FIRST_EVENT = "selftest.snapshot.first.event";
	private static final String SNAPSHOT_LAST_EVENT = "selftest.snapshot.last.event";

	/**
	 * The one shared instance, so the fields above are per-call state that two overlapping calls
	 * would both read and overwrite.
	 */
	private static DTCCommsServiceImpl instance = null;

	/**
	 * RPM boundary for the key tests: processKOEO accepts 0 to 5 inclusive, and processKOER
	 * accepts anything above 5.
	 */
	static final int KOEO_KOER_RPM_VAL = 5;

	/**
	 * Returns instance of DTCCommsServiceImpl
	 *
	 */
	public static synchronized DTCCommsServiceImpl getSingleton() {
		// Lazy creation under the class lock, so concurrent first calls still get a single
		// instance.
		if (instance == null) {
			instance = new DTCCommsServiceImpl();
		}
		return instance;
	}

	/**
	 * Private constructor for DTCCommsServiceImpl
	 *
	 */
	private DTCCommsServiceImpl() {
	}

	/**
	 * Reads all DTCs and returns the list
	 *
	 * @param includeSnapshots key to read snapshot or not
	 * 
	 */
	@Override
	public DTCList readAllCMDTCs(boolean includeSnapshots) throws DTCCommsServiceException {
		serviceProcessor = ServiceHelper.getService(ServiceProcessor.class);
		commandInvoker = ServiceHelper.getService(CommandInvoker.class);
		DTCList dtcList = new DTCList();
		try {
			// The virtual network is created before it is fetched, because every later step reads
			// its modules and addresses.
			serviceProcessor.createVirtualNetworkInstance();
			this.virtualNWInstance = VirtualNetwork.getInstance();
			serviceProcessor.setNTKeyStatePassedFlag(true);

			// Empties every module's stored codes first; otherwise codes left from an earlier read
			// would reach the snapshot request and the historical duplicate check.
			clearExistingDTC();
			readAllDtcFunctional(dtcList);
			// Runs after the functional read so addNewDTCIntoModule can drop historical codes that
			// the key-state module already reported.
			readHistoricalDTCPhysical(dtcList);

			// Module classification comes after the first two reads and before the permanent
			// reads, which only query modules found in the two lists it fills.
			determineModules();
			readPermanentDtcFunctional(dtcList);
			readUDSPermanentDtcFunctional(dtcList);

			if (includeSnapshots) {
				readDtcSnapshotData(dtcList);
			}
		} catch (VehicleCommsException e) {
			LOG.error("Error retrieving DTCs from service", e);
			// VehicleCommsException and any other failure are both wrapped in
			// DTCCommsServiceException, with different messages.
			throw new DTCCommsServiceException("Error retrieving DTCs from service", e);
		} catch (Exception ex) {
			LOG.error("Unexpected error in readAllCMDTCs", ex);
			throw new DTCCommsServiceException("Unexpected error in readAllCMDTCs", ex);
		} finally {
			try {
				// Runs on success and on failure; if disconnecting throws, that exception replaces
				// any exception already thrown from the try block.
				serviceProcessor.setNTKeyStatePassedFlag(false);
				serviceProcessor.disconnectComms();
				legacyOBDModules.clear();
				obdUDSModules.clear();
				serviceProcessor = null;
				commandInvoker = null;
				virtualNWInstance = null;
			} catch (VehicleCommsException e) {
				LOG.error("Failed to disconnect comms ", e);
				throw new DTCCommsServiceException("Failed to disconnect comms ", e);
			}
		}
		return dtcList;
	}

	/**
	 * Reads DTCs for the specified module address and returns the list
	 *
	 * @param nodeAddress      module address
	 * @param dtcTestType      selected DTCTestType
	 * @param includeSnapshots key to read snapshot or not
	 * 
	 */
	@Override
	public DTCList readModuleDTCs(int nodeAddress, DTCTestType dtcTestType, boolean includeSnapshots)
			throws DTCCommsServiceException {
		serviceProcessor = ServiceHelper.getService(ServiceProcessor.class);
		commandInvoker = ServiceHelper.getService(CommandInvoker.class);
		DTCList dtcList = new DTCList();
		try {
			serviceProcessor.createVirtualNetworkInstance();
			this.virtualNWInstance = VirtualNetwork.getInstance();
			serviceProcessor.setNTKeyStatePassedFlag(true);

			// A node address unknown to the virtual network leaves the list empty and raises no
			// error.
			BaseModule baseModule = virtualNWInstance.getModule(nodeAddress);
			if (baseModule != null) {
				// Clears only this module's stored codes, so the CONT read and the historical
				// duplicate check start from nothing.
				baseModule.getDiagnosticTroubleCodes().clear();
				Module module = getModule(nodeAddress);
				// A node unknown to the network, or one for which getModule returns null, leaves the
				// list empty without an error.
				if (module != null) {
					// KOER and KOEO first check engine RPM and then run the same test list as
					// every other test type.
					switch (dtcTestType) {
					case KOER:
						processKOER(dtcList, module, baseModule, dtcTestType);
						break;
					case KOEO:
						processKOEO(dtcList, module, baseModule, dtcTestType);
						break;
					default:
						processCMDTCS(dtcList, module, baseModule, dtcTestType);
						break;
					}
					if (includeSnapshots) {
						// Snapshots are requested for the codes stored on all modules on the
						// network, not only on this one.
						readDtcSnapshotData(dtcList);
					}
				}
			}
		} catch (Exception ex) {
			LOG.error("Error in readModuleDTCs", ex);
			// Any failure, including the RPM and ignition checks thrown from the process methods,
			// is wrapped with the cause's message appended.
			throw new DTCCommsServiceException("Error in readModuleDTCs: " + ex.getMessage(), ex);
		} finally {
			try {
				serviceProcessor.setNTKeyStatePassedFlag(false);
				serviceProcessor.disconnectComms();
				if (virtualNWInstance != null) {
					// Unlike readAllCMDTCs, this path also resets the virtual network data when it
					// finishes.
					virtualNWInstance.resetData();
				}
				legacyOBDModules.clear();
				obdUDSModules.clear();
				serviceProcessor = null;
				commandInvoker = null;
				virtualNWInstance = null;
			} catch (VehicleCommsException e) {
				LOG.error("Failed to disconnect comms ", e);
				throw new DTCCommsServiceException("Failed to disconnect comms ", e);
			}
		}
		return dtcList;
	}

	/**
	 * Runs each test name from the module's SELF_TEST_ parameter in order, appending to the same
	 * list. Because DTCCommsServiceException is thrown inside a lambda and from methods without a
	 * throws clause, it is unchecked, and the first failure stops the remaining tests.
	 */
	private void processCMDTCS(DTCList dtcList, Module module, BaseModule baseModule, DTCTestType dtcTestType) {
		List<String> testList = getValidListOfTests(module, dtcTestType.name());
		// Null entries are skipped and names are upper-cased, so "cont" and "CONT" both select the
		// CONT branch.
		testList.stream().filter(Objects::nonNull).map(String::toUpperCase).forEach(testVal -> {
			switch (testVal) {
			case "CONT":
			case "HISTORICAL": {
				// For example the list "CONT ~ HISTORICAL" reads the current codes first, so the
				// historical pass then drops any code the CONT pass already stored on the module.
				boolean isHistorical = testVal.equals("HISTORICAL");
				String dspType = isHistorical ? "DSP_HISTORICAL" : "DSP_CONTDTC";
				List<RetrieveDTCInput> dtcInput = new ArrayList<RetrieveDTCInput>();
				// A request for exactly one module, with the historical flag chosen by the test
				// name.
				dtcInput.add(getDTCInputRequest(module.getNodeAddress(), baseModule, isHistorical));
				try {
					serviceProcessor.readDiagnosticTroubleCodes(dtcInput);
					// The type string selects which stored result set is returned for this node
					// and protocol.
					List<DiagnosticTroubleCode> dtcs = serviceProcessor.getDiagnosticTroubleCodes(dspType,
							module.getNodeAddress(), baseModule.getNetworkProtocol());
					if (isHistorical) {
						// Historical codes are merged with the duplicate check, while current
						// codes are added without one.
						addNewDTCIntoModule(dtcs, baseModule, dtcList);
					} else {
						getModuleDTCList(dtcList, dtcs, baseModule);
					}
				} catch (VehicleCommsException e) {
					LOG.error("Error while reading {} DTCs for module {}",
							new Object[] { testVal, module.getAcronym(), e });
					throw new DTCCommsServiceException(
							String.format("Error while reading %s DTCs for module %s", testVal, module.getAcronym()), e);
				}
				break;
			}
			case "MODEA":
				try {
					// Puts the module into the matching group for that read; the lists start empty
					// because the previous call cleared them in its finally block.
					if (virtualNWInstance.supportsFormat04DTC(module.getNodeAddress())) {
						obdUDSModules.add(baseModule);
						// Besides this module, the permanent read only queries group members that
						// pass its own protocol and spec filters.
						readUDSPermanentDtcFunctional(dtcList);
					} else {
						legacyOBDModules.add(baseModule);
						readPermanentDtcFunctional(dtcList);
					}
				} catch (VehicleCommsException e) {
					LOG.error("Error while reading MODEA DTCs for module {}", module.getAcronym(), e);
					throw new DTCCommsServiceException("Error while reading MODEA DTCs", e);
				}
				break;
			default:
				// Unknown names are skipped, so a test list made only of unknown names adds no
				// codes and raises no error.
				LOG.debug("Skipping unrecognized test type: {}", testVal);
			}
		});
	}

	private void processKOEO(DTCList dtcList, final Module module, final BaseModule baseModule,
			DTCTestType dtcTestType) {
		// getRPMLevel returns -1 when no RPM value could be read, which falls outside both
		// accepted ranges, so both key tests then throw.
		int rpmLevel = getRPMLevel(serviceProcessor);
		// For example a reading of 3 passes to the ignition check, while 6 or -1 throws.
		if (rpmLevel <= KOEO_KOER_RPM_VAL && rpmLevel >= 0) {
			// The test list runs only if the ignition reply has a bit inside the mask set; a
			// failed read counts as false and throws.
			if (readIgnitionPidData()) {
				processCMDTCS(dtcList, module, baseModule, dtcTestType);
			} else {
				throw new DTCCommsServiceException("Unable to read ignition PID data");
			}
		} else {
			throw new DTCCommsServiceException(
					String.format("RPM level %d is not within the expected range of 0–%d", rpmLevel, KOEO_KOER_RPM_VAL));
		}
	}

	private void processKOER(DTCList dtcList, final Module module, final BaseModule baseModule,
			DTCTestType dtcTestType) {
		int rpmLevel = getRPMLevel(serviceProcessor);
		// For example 812 passes and 5 throws; no ignition check is made on this path.
		if (rpmLevel > KOEO_KOER_RPM_VAL) {
			processCMDTCS(dtcList, module, baseModule, dtcTestType);
		} else {
			throw new DTCCommsServiceException(
					String.format("RPM level %d is below required minimum of %d", rpmLevel, KOEO_KOER_RPM_VAL));
		}
	}

	/**
	 * Builds the {@link RetrieveDTCInput} for the module
	 */
	public RetrieveDTCInput getDTCInputRequest(int moduleAddr, BaseModule baseModule, boolean bHistoryData) {
		// The third argument marks the request for GGDS handling when the module is a GgdsModule.
		return new RetrieveDTCInput(moduleAddr, baseModule.getNetworkProtocol(), baseModule instanceof GgdsModule,
				bHistoryData);
	}

	private void readAllDtcFunctional(DTCList dtcList) throws VehicleCommsException {
		// A single functional command carries one entry for every module on the network, so all
		// modules are queried in one invoke.
		List<BaseModule> allModules = virtualNWInstance.getModules();
		FuncRetrieveDTCCommand retDTCcmd = new FuncRetrieveDTCCommand();
		for (BaseModule module : allModules) {
			retDTCcmd.addModuleForDTCRequest(module.getNetworkProtocol(), module.getAddress(),
					module instanceof GgdsModule ? SpecificationCategory.GGDS : SpecificationCategory.GDS);
		}
		List<DiagnosticTroubleCode> dtcs = commandInvoker.invoke(retDTCcmd);
		// Codes whose address matches no network module are dropped here.
		getDTCList(dtcList, dtcs);
	}

	private void readHistoricalDTCPhysical(DTCList dtcList) throws VehicleCommsException {
		RetrieveDTCCommand retDTCcmd = new RetrieveDTCCommand();
		retDTCcmd.setbHistoricalDTC(true);
		// Only the key-state node is asked for historical codes.
		BaseModule module = virtualNWInstance.getModule(virtualNWInstance.getKeyStateNodeAddress());
		// If the key-state node is not on the network, the command is still invoked, but with no
		// module added and with its result ignored.
		if (module != null) {
			retDTCcmd.addModuleForDTCRequest(module.getAddress(), module.getNetworkProtocol(),
					module instanceof GgdsModule ? SpecificationCategory.GGDS : SpecificationCategory.GDS, true);
		}
		List<DiagnosticTroubleCode> dtcs = commandInvoker.invoke(retDTCcmd);
		if (module != null) {
			addNewDTCIntoModule(dtcs, module, dtcList);
		}
	}

	private void readPermanentDtcFunctional(DTCList dtcList) throws VehicleCommsException {
		FuncRetrievePermanentDTCCommand retDTCcmd = new FuncRetrievePermanentDTCCommand();
		for (BaseModule module : legacyOBDModules) {
			// Only modules on the HS network are queried, each by the OBD address the network maps
			// it to, not by its own address.
			if (module.getNetworkProtocol() == VehicleNetwork.HS) {
				int moduleAddr = virtualNWInstance.getobdAddress(module.getAddress());
				retDTCcmd.addModuleForDTCRequest(module.getNetworkProtocol(), moduleAddr,
						module instanceof GgdsModule ? SpecificationCategory.GGDS : SpecificationCategory.GDS);
			}
		}

		// The command is invoked even when no module qualified.
		List<DiagnosticTroubleCode> dtcs = commandInvoker.invoke(retDTCcmd);
		getDTCList(dtcList, dtcs);
	}

	private void readUDSPermanentDtcFunctional(DTCList dtcList) throws VehicleCommsException {
		RetrieveUDSPermanentDTCCommand retDTCcmd = new RetrieveUDSPermanentDTCCommand();
		for (BaseModule module : obdUDSModules) {

			// Format-04 permanent codes are requested only from HS modules whose spec is GGDS.
			if (module.getNetworkProtocol() == VehicleNetwork.HS && module.getSpec().equals(SpecificationCategory.GGDS)) {
				int moduleAddr = virtualNWInstance.getobdAddress(module.getAddress());
				retDTCcmd.addModuleForDTCRequest(module.getNetworkProtocol(), moduleAddr,
						module instanceof GgdsModule ? SpecificationCategory.GGDS : SpecificationCategory.GDS);
			}
		}

		List<DiagnosticTroubleCode> dtcs = commandInvoker.invoke(retDTCcmd);
		getDTCList(dtcList, dtcs);
	}

	private void readDtcSnapshotData(DTCList dtcList) throws VehicleCommsException {
		List<BaseModule> allModules = virtualNWInstance.getModules();
		DTCSnapShotCommand snapshotCmd = new DTCSnapShotCommand();
		// Vehicle data is read once because its manufacturer is both passed with each snapshot
		// request and later used to rebuild DTC ids.
		VehicleData vehicleData = commandInvoker.invoke(new GetVehicleData());
		for (BaseModule module : allModules) {
			for (DiagnosticTroubleCode dtcObj : module.getDiagnosticTroubleCodes()) {
				byte[] dtcVal = dtcObj.getValue();
				// The request needs the first three code bytes, so codes of two bytes or fewer get
				// no snapshot.
				if (dtcVal.length > 2) {
					snapshotCmd.addModuleForDTCRequest(module.getAddress(), module.getNetworkProtocol(),
							module instanceof GgdsModule ? SpecificationCategory.GGDS : SpecificationCategory.GDS,
							dtcVal[0], dtcVal[1], dtcVal[2],
							vehicleData.getVehicleManufacturer().equals(VehicleManufacturer.VW));
				}
			}
		}
		// All snapshot requests go out in one invoke, and the returned codes carry the records
		// that are matched back onto list entries.
		List<DiagnosticTroubleCode> dtcs = commandInvoker.invoke(snapshotCmd);
		addSnapShotDTCDataIntoDTCList(dtcs, dtcList, vehicleData);
	}

	/**
	 *
	 * determine the module list (i.e. FORD or Others ) this is required for reading
	 * the next generation permanent DTC data.
	 *
	 */
	public void determineModules() {
		// Both groups are rebuilt from scratch, so repeated calls do not add any module twice.
		legacyOBDModules.clear();
		obdUDSModules.clear();
		virtualNWInstance.resetData(); // reset the responding modules
		VehicleData vd = commandInvoker.invoke(new GetVehicleData());

		// Only for these two manufacturers are modules split by format-04 support; for others, or
		// when no vehicle data is returned, every module is treated as legacy.
		if (vd != null && (vd.getVehicleManufacturer() == VehicleManufacturer.FORD
				|| vd.getVehicleManufacturer() == VehicleManufacturer.LINCOLN)) {

			try {
				// A failure part way through is logged and swallowed, leaving the modules
				// classified so far in the groups and the rest left out.
				identifyObdModules(virtualNWInstance.getModules());
			} catch (Exception e) {
				LOG.error("Exception occurred during OBD module classification: ", e);
			}
		} else {
			legacyOBDModules.addAll(virtualNWInstance.getModules());
		}
	}

	/**
	 * Filter responding modules into UDS (format 04) and legacy OBD modules
	 *
	 * @param respondingModules modules from the virtual network
	 */
	private void identifyObdModules(List<BaseModule> respondingModules) {
		for (BaseModule baseModule : respondingModules) {
			// Classification uses the module's own address here, while the permanent reads use its
			// mapped OBD address.
			if (virtualNWInstance.supportsFormat04DTC(baseModule.getAddress())) {
				obdUDSModules.add(baseModule);
			} else {
				legacyOBDModules.add(baseModule);
			}
		}
	}

	/**
	 * Adds only codes for this module's address whose text is not already stored on the module,
	 * compared ignoring case, so a repeated code yields one DTC entry.
	 */
	private void addNewDTCIntoModule(List<DiagnosticTroubleCode> dtcs, BaseModule module, DTCList dtcList) {
		for (DiagnosticTroubleCode dspDTC : dtcs) {
			if (dspDTC.getModuleAddress() == module.getAddress()) {
				boolean bDTCAlreadyExist = false;
				List<DiagnosticTroubleCode> moduleExistingDTCs = module.getDiagnosticTroubleCodes();
				for (DiagnosticTroubleCode moduleDtcObj : moduleExistingDTCs) {
					if (moduleDtcObj.getCodeAsString().compareToIgnoreCase(dspDTC.getCodeAsString()) == 0) {
						bDTCAlreadyExist = true;
						break;
					}
				}
				if (!bDTCAlreadyExist) {
					module.addDiagnosticTroubleCode(dspDTC);
					setDTC(module, dtcList, dspDTC);
				}
			}
		}
	}

	/**
	 * For each entry in the list, gathers snapshot records from every returned code at the entry's
	 * node address.
	 */
	private void addSnapShotDTCDataIntoDTCList(List<DiagnosticTroubleCode> dtcs, DTCList dtcList,
			VehicleData vehicleData) {
		for (DTC dtc : dtcList.getDTCs()) {
			// The node address string was written by setDTC with String.valueOf, so it parses back
			// to the same int.
			int nodeAddress = Integer.parseInt(dtc.getNodeAddress());
			// The snapshot read returns one code per record, so every matching code adds its
			// records to the entry's one list, each record once.
			SnapshotList snapshotList = new SnapshotList();
			List<String> snapshotEventList = new ArrayList<String>();
			for (DiagnosticTroubleCode dtcObj : dtcs) {
				if (dtcObj.getModuleAddress() == nodeAddress) {
					addSnapShotData(dtcObj, dtc, vehicleData, snapshotList, snapshotEventList);
				}
			}
		}
	}

	private void addSnapShotData(DiagnosticTroubleCode dtcObj, DTC dtc, VehicleData vehicleData,
			SnapshotList snapshotList, List<String> snapshotEventList) {
		// Only current and historical entries receive snapshots.
		if (dtc.getDtcType().equals(DTCType.CMDTC) || dtc.getDtcType().equals(DTCType.HISTORICAL)) {
			// Status and failure type are trimmed and upper-cased as setDTC stores them, so the
			// exact equals checks below can match.
			String failureType = dtcObj.getFailureType().trim().toUpperCase(Locale.ENGLISH);
			String statusByte = dtcObj.getStatusCode().trim().toUpperCase(Locale.ENGLISH);
			// VW ids carry six digits, built as setDTC builds them.
			String dtcId = VehicleManufacturer.VW.equals(vehicleData.getVehicleManufacturer()) && dtcObj.getValue().length > 2
					? "dtc_" + dtcObj.getCodeAsString().replace(" ", "").substring(0, 6) : dtcObj.getDtcId();
			if (dtc.getDTCId().equalsIgnoreCase(dtcId) && dtc.getDTCStatusBit().equals(statusByte)
					&& dtc.getDTCFailureType().equals(failureType)) {
				for (DSPSnapShotData modSnapData : dtcObj.getSnapShotList()) {
					// Skips a record whose code, status, failure type and event were already added
					// for this entry.
					if (isDuplicateSnapshot(snapshotEventList, modSnapData, false)) {
						continue;
					}
					String event = modSnapData.isFirstEventData() ? SNAPSHOT_FIRST_EVENT : SNAPSHOT_LAST_EVENT;
					// For this manufacturer only, an explicit event type replaces the first/last
					// label, and an unmapped type gives a null event.
					if (VehicleManufacturer.JMC.equals(vehicleData.getVehicleManufacturer())
							&& modSnapData.getEventType() != null) {
						event = setSnapshotEventType(modSnapData.getEventType());
					}
					Snapshot snapshot = new Snapshot(event, modSnapData.getRawData());
					SnapshotPIDList pidList = new SnapshotPIDList();
					for (DSPSnapShotDIDInfo modDIDInfo : modSnapData.getSnapShotDIDList()) {
						SnapshotPID snapshotPID = new SnapshotPID(modDIDInfo.getDIDName(),
								modDIDInfo.getConvertedData(), modDIDInfo.getUnitString(),
								Integer.toHexString(modDIDInfo.getDIDId()));
						pidList.getSnapshotPIDs().add(snapshotPID);
					}
					snapshot.setSnapshotPIDList(pidList);
					snapshotList.getSnapshots().add(snapshot);
				}
				// Set again for every matching code; it is always the same list object, which
				// keeps growing.
				dtc.setSnapshotList(snapshotList);
			}
		}
	}

	/**
	 * Turns one stored code into a DTC bean and appends it to the list. Callers have already
	 * stored the code on the module, so if conversion throws, the module keeps the code while the
	 * list lacks its entry.
	 */
	private void setDTC(BaseModule module, DTCList dtcList, DiagnosticTroubleCode dspDTC) {
		try {
			DTC dtc = new DTC();
			dtc.setNodeAddress(String.valueOf(dspDTC.getModuleAddress()));
			// For this manufacturer, and codes longer than two bytes, the id is built from the
			// code text and no transform is set; the snapshot matcher rebuilds ids the same way.
			if (module.getVehMan().equals(VehicleManufacturer.VW) && dspDTC.getValue().length > 2) {
				dtc.setDTCId("dtc_"
						+ dspDTC.getCodeAsString().replace(" ", "").substring(0, 6).toUpperCase(Locale.ENGLISH));
			} else {
				dtc.setDTCId(dspDTC.getDtcId());
				// The formatted code is used as the DTC transform
				dtc.setDTCTransform(dspDTC.getFormattedCode());
			}

			// Failure type and status are left unset when missing and otherwise normalised to
			// trimmed upper case.
			if (dspDTC.getFailureType() != null) {
				dtc.setDTCFailureType(dspDTC.getFailureType().trim().toUpperCase(Locale.ENGLISH));
			}
			dtc.setDtcType(dspDTC.getDtcType());
			dtc.setDTCValue(dspDTC.getValue());
			if (dspDTC.getStatusCode() != null) {
				dtc.setDTCStatusBit(dspDTC.getStatusCode().trim().toUpperCase(Locale.ENGLISH));
			}
			if (module.getSpec() != null) {
				// The spec enum's name must be a value that ProtocolType.fromValue accepts;
				// otherwise the exception is caught below and this code is left out of the list.
				dtc.setProtocol(ProtocolType.fromValue(module.getSpec().name()));
			}
			// The format tag comes from format-04 support at the module's own address.
			dtc.setDtcFormat(virtualNWInstance.supportsFormat04DTC(module.getAddress()) ? "04" : "00");
			dtcList.getDTCs().add(dtc);
		} catch (Exception e) {
			LOG.error("Failed to convert DSP DTC to DTC object ", e);
		}
	}

	/**
	 * Walks modules in network order and, inside each, the codes in received order, so the list is
	 * grouped by module; codes for unknown addresses are dropped and nothing is de-duplicated.
	 */
	private void getDTCList(DTCList dtcList, List<DiagnosticTroubleCode> dtcs) {
		List<BaseModule> allModules = virtualNWInstance.getModules();
		for (BaseModule module : allModules) {
			for (DiagnosticTroubleCode dspDTC : dtcs) {
				if (dspDTC.getModuleAddress() == module.getAddress()) {
					module.addDiagnosticTroubleCode(dspDTC);
					setDTC(module, dtcList, dspDTC);
				}
			}
		}
	}

	/**
	 * Same as getDTCList but for one module, so codes reported for other addresses in the same
	 * reply are ignored.
	 */
	private void getModuleDTCList(DTCList dtcList, List<DiagnosticTroubleCode> dtcs, BaseModule module) {
		for (DiagnosticTroubleCode dspDTC : dtcs) {
			if (dspDTC.getModuleAddress() == module.getAddress()) {
				module.addDiagnosticTroubleCode(dspDTC);
				setDTC(module, dtcList, dspDTC);
			}
		}

	}

	private static boolean isDuplicateSnapshot(List<String> snapshotEventList, DSPSnapShotData modSnapData,
			boolean isFreezeFrame) {
		// Builds the same event label as addSnapShotData, except that the explicit event type is
		// used for every manufacturer.
		String modeType = modSnapData.isFirstEventData() ? SNAPSHOT_FIRST_EVENT : SNAPSHOT_LAST_EVENT;
		if (modSnapData.getEventType() != null) {
			modeType = setSnapshotEventType(modSnapData.getEventType());
		}
		// For example code P0123, status 2F, failure 00 and first event give
		// "P0123_2F_00_selftest.snapshot.first.event"; an unmapped event type puts the text null
		// in the key.
		String snapshotEvent = modSnapData.getDTC() + "_" + modSnapData.getStatusByte() + "_"
				+ modSnapData.getFailureType() + "_" + modeType;

		for (String existing : snapshotEventList) {
			if (existing.equals(snapshotEvent)) {
				return true;
			}
		}
		// Records the key so that a later record with the same key for the same entry is skipped.
		snapshotEventList.add(snapshotEvent);
		return false;
	}

	/**
	 * Set the snapshot event type based on the passed event
	 *
	 * @param event to set the event type
	 */
	private static String setSnapshotEventType(String event) {
		String eventType;
		// Only "00", "01" and "02" map to labels; any other value, including different letter case
		// or spacing, gives null.
		switch (event) {
		case "00":
			eventType = "selftest.snapshot.regulatory.event";
			break;
		case "01":
			eventType = "selftest.snapshot.global.event";
			break;
		case "02":
			eventType = "selftest.snapshot.local.event";
			break;
		default:
			eventType = null;
		}
		return eventType;
	}

	/**
	 * Throws DTCCommsServiceException when the complex tool call fails.
	 */
	private Module getModule(int nodeAddress) {
		Module module = null;
		try {
			// Obtain a CommandInvoker reference
			CommandInvoker commandInvoker = ServiceHelper.getService(CommandInvoker.class);
			// Acquire Module from MML
			module = commandInvoker.invoke(new GetModuleForComplexTool(nodeAddress, getApplication()));

		} catch (ComplexToolException e) {
			LOG.error("complex tool exception:", e);
			throw new DTCCommsServiceException("Unable to get module for node " + nodeAddress, e);
		}
		return module;
	}

	private Application getApplication() {
		// A new descriptor is built on each call and passed with the module lookup.
		return new ApplicationBuilder("G1823198", "", "G1906412").buildComplexToolApplication();
	}

	/**
	 * Finds the list of tests for the module from its SELF_TEST_ parameter,
	 * defaulting to CONT
	 * 
	 * @return List<String> of test details
	 */
	public List<String> getValidListOfTests(Module module, String testId) {
		List<String> testLists = new ArrayList<>();
		if (testId != null && module != null) {
			// An id containing CMDTC gets a trailing s, so "CMDTC" reads SELF_TEST_CMDTCs, while
			// "KOEO" reads SELF_TEST_KOEO.
			String finalTestId = testId.contains("CMDTC") ? testId + "s" : testId;
			String mmlParam = "SELF_TEST_" + finalTestId;
			Parameter param = module.getParameter(mmlParam);
			if (param != null && param.getValue() != null) {
				String testList = param.getValue().trim();
				// Splits on tildes with any surrounding whitespace, so "CONT ~ HISTORICAL ~ NULL"
				// gives CONT, HISTORICAL and NULL, and NULL is then dropped below.
				List<String> tests = Arrays.asList(testList.split("\\s*~\\s*"));
				for (String test : tests) {
					if (test != null && !test.equalsIgnoreCase("NULL") && !test.trim().isEmpty()) {
						testLists.add(test.trim());
					}
				}
			}
		}
		// Also applies when the parameter is missing, blank or lists only NULL entries.
		if (testLists.isEmpty() && module != null) {
			LOG.info("No valid list of tests is present for module :: {}. Setting default tests as :: CONT",
					module.getAcronym());
			testLists.add("CONT");
		}
		return testLists;
	}

	/**
	 * Reads the RPM PID from the key-state node and returns it truncated to an int, or -1 when no
	 * value is read.
	 */
	private int getRPMLevel(ServiceProcessor serviceProcessor) {
		int pcmNodeAddr = virtualNWInstance.getKeyStateNodeAddress();
		BaseModule pcmModule = virtualNWInstance.getModule(virtualNWInstance.getKeyStateNodeAddress());
		// Falls back to HS when the key-state node is not on the network, while still using its
		// address.
		VehicleNetwork pcmProtocol = VehicleNetwork.HS;
		if (pcmModule != null) {
			pcmProtocol = pcmModule.getNetworkProtocol();
		}

		// build the read PID input
		ReadMultiplePIDsInput readMultiplePIDsInput = new ReadMultiplePIDsInput(false);
		readMultiplePIDsInput.addReadPIDInputData(pcmProtocol, SpecificationCategory.GGDS, pcmNodeAddr, 0xF40C);

		// read the PID data; the last converted value returned is used as the RPM
		int rpmLevel = -1;
		try {
			serviceProcessor.readPIDByIdentifier(readMultiplePIDsInput);
			List<DSPReadPIDData> readPIDData = serviceProcessor.getReadPIDData();
			for (DSPReadPIDData readPID : readPIDData) {
				// An out-of-range reply ends the scan and returns the value read so far, which is
				// -1 if no earlier entry had a value.
				if (readPID.getNRC() != null && readPID.getNRC().name().equals("requestOutOfRange")) {
					return rpmLevel;
				}
				if (readPID.getConvertedValue() != null) {
					// The last non-null value wins; for example "812.7" becomes 812.
					rpmLevel = Double.valueOf(readPID.getConvertedValue()).intValue();
				}
			}
		} catch (VehicleCommsException e) {
			// A comms failure is logged, not thrown, so the caller sees -1 or the value read
			// before the failure.
			LOG.error("error during key state check", e);
		}
		LOG.debug("Rpm level is {}", rpmLevel);
		return rpmLevel;
	}

	/**
	 * Reads the ignition PID from a fixed HS address and returns true only if some bit of the raw
	 * reply inside the mask is set; every failure returns false.
	 */
	public boolean readIgnitionPidData() {
		long convertedValue = 0;
		long maskValue = 0xFFFFFFFFBE000000L;
		int ignitionAddress = 0xA45F;
		try {
			// Uses a freshly looked-up ServiceProcessor rather than the field, so it works outside
			// the public reads too.
			final ServiceProcessor selfTestServ = ServiceHelper.getService(ServiceProcessor.class);
			ReadMultiplePIDsInput readMultiplePIDsInput = new ReadMultiplePIDsInput(false);
			readMultiplePIDsInput.addReadPIDInputData(VehicleNetwork.HS, SpecificationCategory.GGDS, 0x7E0,
					ignitionAddress);
			selfTestServ.readPIDByIdentifier(readMultiplePIDsInput);
			List<DSPReadPIDData> readPIDData = selfTestServ.getReadPIDData();
			for (DSPReadPIDData readPID : readPIDData) {
				// An out-of-range reply before a matching entry returns false without checking the
				// rest.
				if (readPID.getNRC() != null && readPID.getNRC().name().equals("requestOutOfRange")) {
					return false;
				}
				// Only the reply entry for the requested PID is tested.
				if (readPID.getPIDAddress() == ignitionAddress) {
					convertedValue = bytesToLong(readPID.getRawByte());
					// The int result is widened to long before the mask is applied.
					if ((convertedValue & maskValue) != 0) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			LOG.error("get DID value failed", e);
		}
		return false;

	}

	/**
	 * Packs up to four bytes big-endian into an int, for example {0x01, 0x02, 0x03, 0x04} gives
	 * 0x01020304. More than four bytes makes put throw BufferOverflowException, and fewer than
	 * four makes getInt throw BufferUnderflowException; readIgnitionPidData catches either and
	 * returns false.
	 */
	public int bytesToLong(byte[] bytes) {
		ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES);
		buffer.put(bytes);
		// flip moves the position back to zero so getInt reads the bytes just written.
		buffer.flip();// need flip
		return buffer.getInt();
	}

	/**
	 * Empties the stored codes of every module on the network, which needs virtualNWInstance to be
	 * set already.
	 */
	public void clearExistingDTC() {
		for (BaseModule module : virtualNWInstance.getModules()) {
			module.getDiagnosticTroubleCodes().clear();
		}
	}

}
