/*
 * Contract for the diagnostic service layer that the command classes in this package drive. Most
 * read and request methods return nothing, so their results have to be fetched afterwards through
 * getters such as getDiagnosticTroubleCodes, getReadPIDData or getModuleNegResponseCode. The
 * String constants are request-type keys that select which DTC list getDiagnosticTroubleCodes
 * returns. The commands here call a read first and then the matching getter on the same instance,
 * so that order must hold.
 */
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.comms.uds.NegativeResponseCode;
import com.melbevan.dsp.domain.vehicle.data.module.did.EnumeratedDidParameterDecoder;
import com.melbevan.dsp.domain.vehicle.module.data.DSPReadPIDData;
import com.melbevan.dsp.domain.vehicle.module.data.DiagnosticTroubleCode;
import com.melbevan.dsp.domain.vehicle.module.data.DiagnosticTroubleCodeFormatIdentifier;
import com.melbevan.dsp.domain.vehicle.module.did.Subfield;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.user.config.SignalId;
import com.melbevan.otx.services.vehicle.model.Signal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ServiceProcessor {

  /**
   * Request-type keys for getDiagnosticTroubleCodes. RetrieveDTCCommand picks DSP_HISTORICAL or
   * DSP_CONTDTC, and RetrieveUDSPermanentDTCCommand uses DSP_PERMANENT. The readiness-group
   * command passes its own string literal instead.
   */
  String DSP_PERMANENT = "DSP_PERMANENT";
  String DSP_ONDEMAND = "DSP_ONDEMAND";
  String DSP_GENERICROUTINE = "DSP_GENERICROUTINE";
  String DSP_CLEARDTC = "DSP_CLEARDTC";
  String DSP_MODE2 = "DSP_MODE2";
  String DSP_CONTDTC = "DSP_CONTDTC";
  String DSP_HISTORICAL = "DSP_HISTORICAL";
  String DSP_SNAPSHOT = "DSP_SNAPSHOT";
  String DSP_EXTENDED = "DSP_EXTENDED";
  String DSP_FREEZEFRAME = "DSP_FREEZEFRAME";

  /**
   * Takes one RetrieveDTCInput per module, each carrying its own GGDS and historical flags;
   * RetrieveDTCCommand reads the results back with getDiagnosticTroubleCodes.
   */
  void readDiagnosticTroubleCodes(List<RetrieveDTCInput> dtcModuleAddresses)
      throws VehicleCommsException;

  void readDTCSnapShotsData( List<DTCSnapShotInput> requestData )
      throws VehicleCommsException;

  void readJVDTCSnapShotsData( List<DTCSnapShotInput> requestData )
      throws VehicleCommsException;

  void requestOBDFreezeFrameData(List<DTCSnapShotInput> inputList)
      throws VehicleCommsException;

  void readDiagnosticTroubleCodesFunctional(FuncRetrieveDTCInput requestData)
      throws VehicleCommsException;

  void readPermanentDiagnosticTroubleCodesFunctional(FuncRetrieveDTCInput requestData)
      throws VehicleCommsException;

  void readUDSPermanentDiagnosticTroubleCodes(FuncRetrieveDTCInput requestData)
      throws VehicleCommsException;

  /**
   * Returns the codes stored for one request-type key; the overload below also takes a module
   * address and network protocol.
   */
  List<DiagnosticTroubleCode> getDiagnosticTroubleCodes(String requestType);

  List<DiagnosticTroubleCode> getDiagnosticTroubleCodes(String requestType, int moduleAddr,
      VehicleNetwork protocol);

  Boolean isModuleResponded(int moduleAddr, VehicleNetwork protocol, boolean value);

  Boolean isModuleRespondNegative(int moduleAddr, VehicleNetwork protocol, String nrNumber);

  void retryRoutineStartAndRequestRoutine(List<OnDemandDTCInput> inputData)
      throws VehicleCommsException;

  int getStartRoutineCount();

  void readOnDemandDiagnosticTroubleCodes(List<OnDemandDTCInput> requestData)
      throws VehicleCommsException;

  /**
   * Declared to return Void, whose only possible value is null, so callers get nothing from it
   * beyond the checked exception.
   */
  Void stopRoutine() throws VehicleCommsException;

  int getRoutineStatus();

  void readPIDByIdentifier(ReadMultiplePIDsInput requestData)
      throws VehicleCommsException;

  List<DSPReadPIDData> getReadPIDData();

  void readMode2DiagnosticTroubleCodes(List<Mode2DTCInput> requestData)
      throws VehicleCommsException;
       
  void requestFreezeFrameData(boolean bGWM);

  void setLastUpdateTimeStamp();
  
  /**
   * Takes the same per-module RetrieveDTCInput list as readDiagnosticTroubleCodes, so one batch of
   * inputs can describe both a read and a clear.
   */
  void clearDiagnosticTroubleCodes(List<RetrieveDTCInput> requestDatas)
      throws VehicleCommsException;

  void clearAllDiagnosticTroubleCodesFunctional(FuncRetrieveDTCInput requestDatas)
      throws VehicleCommsException;
  
  Subfield getSignalSubfield(SignalId signalId);
  Subfield getSignalSubfield( SignalId signalId, int signalIngoreFlag, String metricConverionId);
  Subfield getSignalSubfield(Signal signal, Application app);

  Map<Signal, Subfield> getSignalsSubFields(List<Signal> signalList, Application app);

  void sessionChangeFunctional(Boolean bDefaultSession) throws VehicleCommsException;

  void changeDiagnosticSession(DiagSessionInput diagSessionInputList)
	      throws VehicleCommsException;
  
  void ecuResetFunctional() throws VehicleCommsException;

  void ecuResetPhysical(VehicleNetwork vehicleNetworkProtocol, int modAddr)
      throws VehicleCommsException;

  void disconnectComms() throws VehicleCommsException;

  boolean isNTKeyStatePassed();

  void setModuleDownFlag(boolean bRet);
  boolean isModuleDown();
  void setNTKeyStatePassedFlag(boolean bRet);
  void resetAllExistingData();

  void readRealTimeCurrent(ReadMultiplePIDsInput readMultiplePIDsInputData) throws VehicleCommsException;

  List<DSPReadPIDData> getRealTimeCurrentData();

  void clearRealTimeCurrentData();

  String getAutoPopulateVin();

  void setAutoPopulateVin(String autoPopulateVin);

  void stopAllProcess();

  /**
   * Unlike most requests here it returns a String directly; the input's isRequestSeed and
   * getSecurityKey tell which kind of step is being asked for.
   */
  String requestSecurityAccess(SecurityAccesssInput requestData) throws VehicleCommsException;

  void requestIOControl(IOControlServiceInput ioInputData) throws VehicleCommsException;

  /**
   * The returned HashMap is keyed by the inputs themselves, so GenericRoutineInput's equals and
   * hashCode decide whether two inputs share one entry.
   */
  HashMap<GenericRoutineInput, Boolean> readGenericRoutine(List<GenericRoutineInput> requestInputs)
      throws VehicleCommsException;
  
  /**
   * Same shape that RetrieveModuleResponseCommand returns: a string key to a set of module address
   * and network pairs.
   */
  Map<String, Set<Map.Entry<Integer, VehicleNetwork>>> getNegativeRespondedModules();

  List<GenericNegResponse> readGenericNegResponse()
      throws VehicleCommsException;
  
  boolean getMode2Started();
  
  EnumeratedDidParameterDecoder getEnumDecoder();
  
  void createVirtualNetworkInstance();
  
  void readEXTDiagnosticTroubleCodes(EXTDtcInput requestData)
	      throws VehicleCommsException;
  
  void readExtendedDataDTCforVW(List<EXTDtcInput> requestData) throws VehicleCommsException;

  void readDtcExtendedDataIdentification(ExtDtcIdentificationInput requestData) throws VehicleCommsException;

  void writePidByIdentifier(WriteMultiplePIDsInput requestData) throws VehicleCommsException;

  List<Integer> getErrorPIDData();

  /**
   * RetrieveNegativeResponseCommand returns this map unchanged.
   */
  Map<Integer, NegativeResponseCode> getModuleNegResponseCode();
  
  void readMode4ClearDTCFunctional(FuncRetrieveDTCInput requestDatas)
      throws VehicleCommsException;

  void readMode4AdditionalCall(FuncRetrieveDTCInput requestDatas)
      throws VehicleCommsException;
  
  void readMode4ClearDiagnosticTroubleCodes(List<RetrieveDTCInput> dtcModuleAddresses)
      throws VehicleCommsException;

  Set<Map.Entry<Integer, VehicleNetwork>> getMode4Response();
  Set<Map.Entry<Integer, VehicleNetwork>> getClearDTCnegResponse();
  Map<DiagnosticTroubleCode, byte[]> getExtendedDataRespones();
  Map<Integer, DiagnosticTroubleCodeFormatIdentifier> getDtcFormatIdentifierResponse();

  void readDTCFormatIdentifier(List<RetrieveDTCInput> dtcModuleAddresses)
      throws VehicleCommsException;

  void readDTCFormatIdentifierFunctional(FuncRetrieveDTCInput requestDatas)
      throws VehicleCommsException;

  /**
   * Called by RetrieveDtcByReadinessGroupCommand, which then reads its results back under the
   * DSP_READINESSGROUP key.
   */
  void reportDtcByReadinessGroupIdentifier(DtcReadinessInput requestData)
		      throws VehicleCommsException;
}
