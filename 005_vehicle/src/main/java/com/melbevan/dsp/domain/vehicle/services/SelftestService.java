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

/**
 * Interface defines the method definition to communicate with
 * vehicle using vehicle comms APIs.
 *
 */
public interface SelftestService {
    /**
     * Performs Diagnostic Trouble code retrieval.
     *
     * @param retrieveDtcParamMdl
     * @throws VehicleCommsException
     */
    void readDiagnosticTroubleCodes(List<RetrieveDTCInput> retrieveDtcParamMdl) throws VehicleCommsException;

    /**
     * @param dtcSnapShotParamMdlLst
     * @throws VehicleCommsException
     */
    void readDTCSnapShotsData(List<DTCSnapShotInput> dtcSnapShotParamMdlLst) throws VehicleCommsException;

    /**
     * Takes the same input list type as readDTCSnapShotsData, so callers can build one list and
     * pass it to either call.
     */
    void readJVDTCSnapShotsData(List<DTCSnapShotInput> dtcSnapShotParamMdlLst) throws VehicleCommsException;

    /**
     * Request for freeze frame data
     *
     * @param dtcSnapShotParamMdlLst
     * @throws VehicleCommsException
     */
    void requestOBDFreezeFrameData(List<DTCSnapShotInput> dtcSnapShotParamMdlLst) throws VehicleCommsException;

    /**
     * This method performs functional Diagnostic trouble Code retrieval.
     *
     * @param funcRetriveDTCParamMdl
     * @throws VehicleCommsException
     */
    void readDiagnosticTroubleCodesFunctional(FuncRetrieveDTCInput funcRetriveDTCParamMdl) throws VehicleCommsException;

    /**
     * Takes the same functional input as readDiagnosticTroubleCodesFunctional, so one input object
     * can drive both reads.
     */
    void readPermanentDiagnosticTroubleCodesFunctional(FuncRetrieveDTCInput funcRetriveDTCParamMdl) throws VehicleCommsException;

    /**
     * Takes the same functional input type as the other functional reads, even though its name
     * does not say functional.
     */
    void readUDSPermanentDiagnosticTroubleCodes(FuncRetrieveDTCInput funcRetriveDTCParamMdl) throws VehicleCommsException;

    /**
     * This method returns the list of Diagnostic trouble codes.
     *
     * @return List<DiagnosticTroubleCode>
     */
    List<DiagnosticTroubleCode> getDiagnosticTroubleCodes(String subServiceType);


    /**
     * Overload of getDiagnosticTroubleCodes that also takes a module address, so callers can ask
     * for the codes of one module within the same sub-service.
     */
    List<DiagnosticTroubleCode> getDiagnosticTroubleCodes(String subServiceType, int moduleAddress);

    /**
     * This method returns whether the module responded.
     *
     * @return Boolean
     */
    Boolean isModuleResponded(int moduleId, boolean isUDS);

    /**
     * This method returns whether the module responded negatively for respective service.
     *
     * @return Boolean
     */
    Boolean isModuleRespondNegative(int moduleId, String serviceNumber);

    /**
     * @param onDemandDTCInputLst
     * @throws VehicleCommsException
     */
    void retryRoutineStartAndRequestRoutine(List<OnDemandDTCInput> onDemandDTCInputLst) throws VehicleCommsException;

    /**
     * start routine count
     */
    int getStartRoutineCount();

    /**
     * Service Method to retrieve the on demand trouble codes
     *
     * @param onDemandDTCInputLst
     * @throws VehicleCommsException
     */
    void readOnDemandDiagnosticTroubleCodes(List<OnDemandDTCInput> onDemandDTCInputLst) throws VehicleCommsException;

    /**
     * This method is used to stop a routine.
     *
     * @throws VehicleCommsException
     */
    Void stopRoutine() throws VehicleCommsException;

    /**
     * This method returns status of generic routine values.
     *
     * @return int
     */
    int getRoutineStatus();

    /**
     * This method populates list of PIDs and associated data
     *
     * @param readPIDParamInput input object to contain pids to be read
     * @throws VehicleCommsException
     */
    void readPIDByIdentifier(ReadMultiplePIDsInput readPIDParamInput) throws VehicleCommsException;

    /**
     * This method returns complete list of PIDs and associated data
     *
     * @return List<DSPReadPIDData>
     */
    List<DSPReadPIDData> getReadPIDData();

    /**
     * @param dtcParamMdl
     * @throws VehicleCommsException
     */
    void readMode2DiagnosticTroubleCodes(List<Mode2DTCInput> dtcParamMdl) throws VehicleCommsException;

    /**
     * @param isFreezeFrame
     */
    void requestFreezeFrameData(boolean isFreezeFrame);

    /**
     * Sets current timestamp
     *
     */
    void setLastUpdateTimeStamp();

    /**
     * @param clrDtcParm
     * @throws VehicleCommsException
     */
    void clearDiagnosticTroubleCodes(List<RetrieveDTCInput> clrDtcParm) throws VehicleCommsException;

    /**
     * This method performs functional clear of Diagnostic trouble codes.
     *
     * @param funcRetriveDTCParamMdl
     * @throws VehicleCommsException
     */
    void clearAllDiagnosticTroubleCodesFunctional(FuncRetrieveDTCInput funcRetriveDTCParamMdl) throws VehicleCommsException;

    /**
     * This method returns subfield for the given signal
     *
     * @param signalId
     * @return Subfield
     */
    Subfield getSignalSubfield(SignalId signalId);

    /**
     * This method get subField from module address and service
     * @param signalId
     * @param modAddr
     * @param serviceName
     */
    Subfield getSignalSubfield(SignalId signalId, int modAddr, String serviceName);

    /**
     * Gets signal subfield for given signal
     *
     * @param signalRef Signal object
     * @return Subfield info
     */
    Subfield getSignalSubfield(Signal signalRef, Application application);

    /**
     * Get signal subfield mapping for given set of signals
     *
     * @param signalRefs List of signal objects
     * @return map of Subfield objects found for all given signal refs
     */
    Map<Signal, Subfield> getSignalsSubFields(List<Signal> signalRefs, Application application);

    /**
     * @param isUDS
     * @throws VehicleCommsException
     */
    void sessionChangeFunctional(Boolean isUDS) throws VehicleCommsException;


    /**
     * This method used for Updated DiagSession
     *
     * @throws VehicleCommsException
     */
    void changeDiagnosticSession(DiagSessionInput diagsessionMdl) throws VehicleCommsException;

    /**
     * Ecu Reset Service ID is $11
     *
     * @throws VehicleCommsException
     */
    void ecuResetFunctional() throws VehicleCommsException;

    /**
     * Ecu Reset Service ID is $11
     *
     * @param vsnType
     * @param vsnID
     * @throws VehicleCommsException
     */
    void ecuResetPhysical(VehicleNetwork vsnType, int vsnID) throws VehicleCommsException;

    /**
     * Disconnects vehicle communication
     *
     * @throws VehicleCommsException
     */
    void disconnectComms() throws VehicleCommsException;

    /**
     * This method check status of NT key.
     *
     * @return true if NT key valid else return false.
     */
    boolean isNTKeyStatePassed();

    /**
     * This method set flag for Module
     *
     */
    void setModuleDownFlag(boolean flag);

    /**
     * This method return the flag of ModuleDown
     */
    boolean isModuleDown();

    /**
     * This method set flag for notKnowState (NTKey)
     *
     */
    void setNTKeyStatePassedFlag(boolean flag);

    /**
     * This method clear all the existing data read in previous option.
     */
    void resetAllExistingData();

    /**
     * Takes the same input type as readPIDByIdentifier. Its results are read through
     * getRealTimeCurrentData and emptied through clearRealTimeCurrentData, not through
     * getReadPIDData.
     */
    void readRealTimeCurrent(ReadMultiplePIDsInput readPIDParamInput) throws VehicleCommsException;

    List<DSPReadPIDData> getRealTimeCurrentData();

    void clearRealTimeCurrentData();

    String getAutoPopulateVin();

    void setAutoPopulateVin(String autoPopulateVin);

    void stopAllProcess();

    /**
     * Unlike the other request calls, this one returns a String to the caller.
     */
    String requestSecurityAccess(SecurityAccesssInput inputModule) throws VehicleCommsException;

    void requestIOControl(IOControlServiceInput inputModule) throws VehicleCommsException;

    /**
     * The result is keyed by the request objects themselves, so finding an entry again depends on
     * how GenericRoutineInput defines equals and hashCode. The declared type is HashMap, so
     * implementations cannot switch to another Map without changing every caller.
     */
    HashMap<GenericRoutineInput, Boolean> readGenericRoutine(List<GenericRoutineInput> routineRequestList) throws VehicleCommsException;

    /**
     * Each String key maps to a set of Integer values, so a value appears at most once under a
     * given key.
     */
    Map<String, Set<Integer>> getNegativeRespondedModules();

    List<GenericNegResponse> readGenericNegResponse() throws VehicleCommsException;

    boolean getMode2Started();

    EnumeratedDidParameterDecoder getEnumDecoder();

    void createVirtualNetworkInstance();

    /**
     * Takes a single input, while readExtendedDataDTCforVW takes a list of the same input type.
     */
    void readEXTDiagnosticTroubleCodes(EXTDtcInput inputData) throws VehicleCommsException;

    void readExtendedDataDTCforVW(List<EXTDtcInput> inputData) throws VehicleCommsException;

    void readDtcExtendedDataIdentification(ExtDtcIdentificationInput inputData) throws VehicleCommsException;

    void writePidByIdentifier(WriteMultiplePIDsInput writePidInput) throws VehicleCommsException;

    List<Integer> getErrorPIDData();

    /**
     * Keyed by an Integer, so at most one NegativeResponseCode is held per key.
     */
    Map<Integer, NegativeResponseCode> getModuleNegResponseCode();

    void readMode4ClearDTCFunctional(FuncRetrieveDTCInput funcRetriveDTCParamMdl) throws VehicleCommsException;

    void readMode4AdditionalCall(FuncRetrieveDTCInput funcRetriveDTCParamMdl) throws VehicleCommsException;

    void readMode4ClearDiagnosticTroubleCodes(List<RetrieveDTCInput> clrDtcParm) throws VehicleCommsException;

    /**
     * Returned as a Set, so an Integer appears at most once.
     */
    Set<Integer> getMode4Response();

    /**
     * Returned as a Set, so an Integer appears at most once.
     */
    Set<Integer> getClearDTCnegResponse();

    /**
     * The byte[] values have identity equality, so two values holding the same bytes are not
     * equal. Keys rely on how DiagnosticTroubleCode defines equals and hashCode.
     */
    Map<DiagnosticTroubleCode, byte[]> getExtendedDataRespones();

    Map<Integer, DiagnosticTroubleCodeFormatIdentifier> getDtcFormatIdentifierResponse();

    void readDTCFormatIdentifier(List<RetrieveDTCInput> funcRetriveDTCParamMdl) throws VehicleCommsException;

    void readDTCFormatIdentifierFunctional(FuncRetrieveDTCInput funcRetriveDTCParamMdl) throws VehicleCommsException;

    void reportDtcByReadinessGroupIdentifier(DtcReadinessInput dtcReadinessDtcParam) throws VehicleCommsException;

    /**
     * Interface fields are implicitly public static final, so these are compile-time constants
     * shared by every implementation. Each value spells its own name, so a string passed as
     * subServiceType matches one only when equal character for character; a changed value breaks
     * callers that built the string themselves instead of naming the constant.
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
}
