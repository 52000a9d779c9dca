/*
 * Decodes raw diagnostic response messages from vehicle modules into DTCs, snapshot and
 * freeze-frame records, DID reads, IO-control results, security seeds and DTC format identifiers.
 * Most results go to the RetrieveDTCService passed at construction, through its addDTCs,
 * addReadPIDData and related calls. The public parse*MessageReceived methods walk a message list,
 * add each responding module address to caller-owned sets and route negative responses into NRC
 * state. They pass positive responses, chosen by their UDS service request, to private parsers
 * that read fixed byte offsets. DID contents are decoded through the DID provider from
 * VirtualNetworkHelper, with units and display precision looked up as tool parameters. State
 * builds up across calls: last NRCs, per-module NRCs, a DTC total, extended-data counters and the
 * Mode 2 codes already handled, while the format-identifier map is static and shared by every
 * instance.
 */
package com.melbevan.dsp.domain.selftest.service;

import com.melbevan.dsp.domain.vehicle.VirtualNetwork;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.comms.uds.NegativeResponseCode;
import com.melbevan.dsp.domain.vehicle.comms.uds.UdsServiceRequest;
import com.melbevan.dsp.domain.vehicle.data.module.did.DidParameter;
import com.melbevan.dsp.domain.vehicle.data.module.did.NumericDidParameter;
import com.melbevan.dsp.domain.vehicle.data.module.did.tool.Param;
import com.melbevan.dsp.domain.vehicle.module.BaseModule;
import com.melbevan.dsp.domain.vehicle.module.data.DSPReadPIDData;
import com.melbevan.dsp.domain.vehicle.module.data.DSPSnapShotDIDInfo;
import com.melbevan.dsp.domain.vehicle.module.data.DSPSnapShotData;
import com.melbevan.dsp.domain.vehicle.module.data.DiagnosticTroubleCode;
import com.melbevan.dsp.domain.vehicle.module.data.DiagnosticTroubleCodeFormatIdentifier;
import com.melbevan.dsp.domain.vehicle.module.did.DataIdentifier;
import com.melbevan.dsp.domain.vehicle.module.did.Subfield;
import com.melbevan.dsp.domain.vehicle.services.DTCSnapShotInput;
import com.melbevan.dsp.domain.vehicle.services.Mode2DTCInput;
import com.melbevan.dsp.domain.vehicle.virtualnetwork.VirtualNetworkHelper;
import com.melbevan.etis.runtime.mdx.Units;
import com.melbevan.etis.runtime.utils.io.ByteCollection;
import com.melbevan.etis.vehicle.beans.evis.DTCType;
import com.melbevan.etis.vehicle.manufacturer.VehicleManufacturer;
import com.melbevan.otx.log.utils.Formatters;
import com.melbevan.otx.services.user.config.SignalId;
import com.melbevan.otx.services.vehicle.model.Module;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetrieveDTCServiceHelper {
    /**
     * The logger is created for RetrieveDTCService, so log lines from this helper appear under
     * that class's logger name.
     */
    private static final Logger LOG = LoggerFactory.getLogger(RetrieveDTCService.class);
    /**
     * Entries from the Mode 2 continuous DTC list that parseMode2DTCCodes has already reported.
     * isContDTCfound checks this list so that an entry is reported once, until
     * resetAlreadyProcessedMode2DTCList clears it.
     */
    private List<String> lstProcessedMode2DTC = new ArrayList<>();
    /**
     * Collector for every parsed DTC, DID read and IO-control result. It also supplies the OBD
     * freeze-frame flag that decides how snapshot messages are stored. The parsers dereference it
     * without a null check.
     */
    private RetrieveDTCService retDTCServ = null;
    /**
     * Set by checkNegativeResponse and setLastNRC. Also set by any negative response with code
     * 0x78 in the snapshot, general and historical parsers.
     */
    private NegativeResponseCode lastNRC;
    /**
     * Last NRC other than 0x78, recorded only by parseMessageReceived.
     */
    private NegativeResponseCode svcNRC;
    /**
     * Hex text of the seed from the latest securityAccess response; null when that response was
     * too short to hold a seed.
     */
    private String securitySeedStr;
    /**
     * When false, parseMode2DTCCodes still records matching DTCs but does not ask the service for
     * their freeze-frame data.
     */
    private boolean requestFreezeFrameData = true;
    /**
     * Maps operation-counter number to counter value. parseEXTDTCCodes fills it until the message
     * flagged as the last counter for a DTC arrives.
     */
    private Map<Integer, Integer> counterValueMap = new HashMap<Integer, Integer>();
    /**
     * VW extended-data bytes (byte 10 onward) per DTC, filled by parseEXTDTCCodesforVW and exposed
     * by getExtendedDataRespones.
     */
    private Map<DiagnosticTroubleCode, byte[]> extendedDataResponse = new HashMap<DiagnosticTroubleCode, byte[]>();
    /**
     * Static, so every helper instance reads and writes the same map. A module's newest
     * format-identifier response replaces its earlier entry.
     */
    private static Map<Integer, DiagnosticTroubleCodeFormatIdentifier> dtcFormatIdentifierMap = new HashMap<Integer, DiagnosticTroubleCodeFormatIdentifier>();
    /**
     * Newest NRC per responding node address, kept by handleNegativeResponse(VehicleMessage).
     */
    private Map<Integer, NegativeResponseCode> negModuleResponseCode = new HashMap<Integer, NegativeResponseCode>();
    /**
     * Running sum of the counts computed by the GDS, GGDS, GGDS-permanent and UDS-permanent
     * parsers. Readiness, extended and Mode 2 codes are not added, and no method here resets it.
     */
    private int totalDTCs = 0;

    public RetrieveDTCServiceHelper(RetrieveDTCService dtcSrv) {
        retDTCServ = dtcSrv;
    }

    /**
     * Writes two uppercase hex digits per byte, in order, with negative bytes shown unsigned:
     * {0x0A, (byte) 0xFF} gives "0AFF", and an empty array gives "". Callers turn DID id bytes
     * into this text and read it back with Integer.parseInt(..., 16).
     */
    public static String byteArrayToHexString(byte[] byteArray) {
        StringBuilder dataStr = new StringBuilder("");
        for (byte b : byteArray) {
            dataStr.append(String.format("%02X", b));
        }
        return dataStr.toString();
    }

    /**
     * Returns true at the first message longer than four bytes that is a negative response from
     * the on-demand module, after recording its NRC. Returns false when no message matches or when
     * onDemandModuleAddr is 0.
     */
    public boolean checkNegativeResponse(List<VehicleMessage> messages, int onDemandModuleAddr) {
        for (VehicleMessage message : messages) {
            if (message.getData().length > 4) {
                // The node address text is byte 2 in decimal followed by byte 3 as two hex digits,
                // so bytes 0x07 and 0xE8 give "7E8".
                String nodeAddress = Integer.toString(message.getData()[2]) + String.format("%02X", message.getData()[3]);
                // Compared, ignoring case, with the hex of the module address plus 8: address
                // 0x7E0 gives "7e8", which equals "7E8" above.
                if (message.isNegativeResponse() && onDemandModuleAddr != 0 && nodeAddress.equalsIgnoreCase(Integer.toHexString(onDemandModuleAddr + 8))) {
                    if (message.getNegativeResponseCode() != NegativeResponseCode.success) {
                        setLastNRC(message.getNegativeResponseCode());
                        handleNegativeResponse(message);
                    } else {
                        // A negative-response message whose code reads as success is recorded as
                        // serviceNotSupported, so callers still see a failing NRC.
                        setLastNRC(NegativeResponseCode.serviceNotSupported);
                    }
                    return true;
                }

            }
        }
        return false;

    }
    /**
     * Linear search of the network's responding modules by address. Returns null when there is no
     * VirtualNetwork instance or no responding module has that address. The snapshot parsers use
     * the result only for the module name in log lines.
     */
    public BaseModule getModuleObject(int moduleAddr) {

        if (VirtualNetwork.getInstance() != null) {
            List<BaseModule> lstRespondModules = VirtualNetwork.getInstance().getRespondingModules();
            for (BaseModule bm : lstRespondModules) {
                if (bm.getAddress() == moduleAddr) {
                    return bm;
                }
            }
        }
        return null;
    }

    /**
     * Looks the DID up in the module's specification, or by id alone when the module is not on the
     * virtual network.
     */
    private DataIdentifier getDidOfModule(BaseModule baseModule, int didid, int moduleAddr) {
        return baseModule != null
                ? VirtualNetworkHelper.getDidProviderObject().getDidByAddress(didid, baseModule.getSpec().name(), moduleAddr)
                : VirtualNetworkHelper.getDidProviderObject().getDidByAddress(didid);
    }

    /**
     * Decodes one DID record that starts at pos. It reads did.getSize() bytes and adds one
     * DSPSnapShotDIDInfo per named subfield to dspSnapData. Returns pos advanced by the DID size,
     * for example pos 14 with a 3-byte DID reads bytes 14-16 and returns 17. Returns pos unchanged
     * when the DID is unknown or an exception is thrown before the advance.
     */
    private int parseSnapshotDidInfo(int moduleAddr, int pos, int didid, byte[] arrayData, DSPSnapShotData dspSnapData) {
        int modPos = pos;
        try {
            BaseModule baseModule = VirtualNetwork.getInstance().getModule(moduleAddr);
            DataIdentifier did = getDidOfModule(baseModule, didid, moduleAddr);
            if (did != null) {
                int size = did.getSize();
                byte[] snapData = Arrays.copyOfRange(arrayData, modPos, modPos + size);
                did.setData(snapData);

                for (Subfield sf : did.getSubfields()) {
                    // Subfields without a short name produce no snapshot entry.
                    if (sf.getShortName() == null){
                        continue;
                    }
                    DidParameter converter = sf.getConverter();
                    String unit = "";
                    String value = sf.getDataFormatted();
                    // Numeric subfields take their unit from the UNITS_RAW tool parameter when
                    // Units recognises its value, and otherwise from the converter. They also get
                    // display precision from getUserDefineConvertedValue. Other subfields keep
                    // their formatted text and an empty unit.
                    if (converter instanceof NumericDidParameter) {
                        Param param = VirtualNetworkHelper.getDidProviderObject().getParamsForTool("G1906412", sf, "UNITS_RAW");
                        if (param != null && Units.get(param.getValue()) != null) {
                            unit = param.getValue();
                        } else {
                            unit = ((NumericDidParameter) converter).getUnit();
                            LOG.debug("NO units in MDL2 Parameters : {} ", sf.getShortName());
                        }
                        value = getUserDefineConvertedValue(sf, value);
                    }
                    String fieldName = sf.getShortName();
                    DSPSnapShotDIDInfo snapDIDInfo = new DSPSnapShotDIDInfo(didid, snapData, value, unit, fieldName);
                    // The signal id ties the entry to the module, the DID and this subfield's bit
                    // range.
                    snapDIDInfo.setSignalId(new SignalId(moduleAddr, didid, fieldName, sf.getLsb(), sf.getMsb()));
                    dspSnapData.addSnapShotDID(snapDIDInfo);
                }
                // The position advances only after a decode succeeds, so the caller's next read
                // starts at the following DID id.
                modPos += size;
            } else {
                LOG.debug("parseSnapshotDidInfo DID id not found {}", didid);
            }
        } catch (Exception e) {
            // Any failure in the lookup or the formatting is logged and swallowed. The caller then
            // gets whatever position modPos had reached.
            LOG.error("Exception in parseSnapshotDidInfo", e.getMessage());
        }
        return modPos;
    }
    /**
     * Parses one positive snapshot response that holds a single record. Bytes 0-3 and 4-5 are not
     * interpreted here. Bytes 6-7 hold the DTC, byte 8 the failure type, byte 9 the status and
     * byte 10 the event marker, and byte 11 is skipped. From byte 12 on come records of a 2-byte
     * DID id followed by that DID's bytes. The result is one DTC holding one DSPSnapShotData,
     * stored as a freeze frame or a snapshot depending on the service's OBD freeze-frame flag.
     */
    private void parseSnapShotdata(int moduleAddr, VehicleMessage message, DTCSnapShotInput retDTCInput) {

        byte[] arrayData = message.getData();
        int arraySize = arrayData.length;
        LOG.debug("DTC NodeAddr: " + String.format("%02x ", retDTCInput.getModuleAddr()) + "- " + String.format("%02x", retDTCInput.getDTCNum1() & 0xFF)
                + String.format("%02x ", retDTCInput.getDTCNum2() & 0xFF) + String.format("%02x ", retDTCInput.getFailureType() & 0xFF));

        LOG.debug("running Snapshot Parsing... {}", Formatters.hex4uc(retDTCInput.getModuleAddr()));
        String bufferDump = null;
        int pos = 4;
        // The raw data kept with the snapshot is every byte from byte 4 on.
        byte[] rawData = Arrays.copyOfRange(arrayData, pos, arraySize);
        pos += 2;
        // Parse DTC
        byte[] codeBytesDTC = Arrays.copyOfRange(arrayData, pos, pos + 2);

        String rawValDtc = byteArrayToHexString(codeBytesDTC);
        pos += 2;

        // Parse Failure Type
        String failureType = String.format("%02X", arrayData[pos]);

        // Parse Status Byte
        String statusByte = String.format("%02X", arrayData[pos + 1]);
        pos += 2;

        boolean bFirstEvent = false;
        // Marks the first event when byte 10 is 0x10 outside OBD freeze-frame mode, or 0x00 inside
        // it. A message too short to have byte 10 leaves the flag false.
        if (arraySize > pos && ((!retDTCServ.getIsOBDFreezeFrame() && arrayData[pos] == 0x10) || (retDTCServ.getIsOBDFreezeFrame() && arrayData[pos] == 0x00))) {
            bFirstEvent = true;
        }
        pos += 2;

        DSPSnapShotData dspSnapData = null;
        // No snapshot object is created unless at least one byte follows byte 11, so a response
        // with no DID records adds no DTC.
        if (arraySize > pos) {
            dspSnapData = new DSPSnapShotData(rawValDtc, failureType, statusByte, bFirstEvent);
        }

        BaseModule module = getModuleObject(moduleAddr);
        String moduleAcronym = "";
        if (module != null)
            moduleAcronym = module.getName();
        String previousDid = "";
        // Each pass reads one DID record. The loop stops at the end of the data, when fewer than
        // two bytes remain, or at the first record that cannot be decoded, and any remainder is
        // kept as bufferDump.
        while (arraySize > pos) {
            SignalId signalId = null;
            String fieldName = null;
            // A single trailing byte cannot hold a DID id, so it becomes the dump on its own.
            if (arraySize < pos + 2) {
                byte[] remainingBytes = Arrays.copyOfRange(arrayData, pos, arraySize);
                bufferDump = byteArrayToHexString(remainingBytes);
                LOG.info(" Module Address :: " + String.format("%02x ", retDTCInput.getModuleAddr()).toUpperCase(Locale.ENGLISH) + " " + moduleAcronym + ", "
                        + "DTC :: " + rawValDtc + failureType + statusByte + ", "
                        + "No PID id found, so writing rest of data to  Buffer Dump :: " + bufferDump);
                break;
            }
            // Parse PID id
            byte[] codeBytesDid = Arrays.copyOfRange(arrayData, pos, pos + 2);
            pos += 2;

            String rawValDid = byteArrayToHexString(codeBytesDid);
            // Example: bytes 0xDD 0x01 give "DD01" and DID id 56577.
            int didid = Integer.parseInt(rawValDid, 16);
            BaseModule baseModule = VirtualNetwork.getInstance().getModule(moduleAddr);
            DataIdentifier did = getDidOfModule(baseModule, didid, moduleAddr);

            // True when the DID is known, reports hasMDLData, and its size runs past the end of
            // the message.
            boolean bDataNotFound = ((did != null && (arraySize < pos + did.getSize()) && did.hasMDLData()));
            boolean isSnapShotEnabledValue = true;
            if (did != null) {
                List<Subfield> didSubfields = did.getSubfields();
                // Only the last subfield's name and bit range survive this loop, so the
                // snapshot-enabled lookup below is made for that subfield.
                for (Subfield sf : didSubfields) {
                    fieldName = sf.getShortName();
                    signalId = new SignalId(moduleAddr, didid, fieldName, sf.getLsb(), sf.getMsb());
                }
            }
            if(signalId !=null && fieldName !=null) {
                // An absent SNAPSHOT_ENABLED parameter counts as enabled. Boolean.parseBoolean
                // treats any value other than "true" (ignoring case) as disabled.
                Param isSnapShotEnabled = VirtualNetworkHelper.getDidProviderObject().getParamsForTool("G1906412", signalId, "SNAPSHOT_ENABLED",
                        "G2300007", "G2248544");
                if(isSnapShotEnabled !=null) {
                    isSnapShotEnabledValue = Boolean.parseBoolean(isSnapShotEnabled.getValue());
                }
            }
            // Decoding stops at a zero DID id, an unknown DID, a DID longer than the remaining
            // bytes, or a disabled snapshot DID. The dump is the failing id's hex followed by
            // every byte after it.
            if ("0000".equals(rawValDid) || did == null || bDataNotFound || !isSnapShotEnabledValue) {
                if (pos != arraySize) {
                    byte[] remainingBytes = Arrays.copyOfRange(arrayData, pos, arraySize);
                    bufferDump = rawValDid + byteArrayToHexString(remainingBytes);
                } else {
                    bufferDump = rawValDid;
                }
                if (!isSnapShotEnabledValue) {
                    LOG.info(" Module Address :: " + String.format("%02x ", retDTCInput.getModuleAddr()).toUpperCase(Locale.ENGLISH) + " " + moduleAcronym + ", "
                            + "DTC :: " + rawValDtc + failureType + statusByte + ", PID:: " + rawValDid + ", PID NAME:: " + fieldName
                            + "  data does not match with MDL2, so writing rest of data to  Buffer Dump :: " + bufferDump);
                } else {
                    LOG.info(" Module Address :: " + String.format("%02x ", retDTCInput.getModuleAddr()).toUpperCase(Locale.ENGLISH) + " " + moduleAcronym + ", "
                            + "DTC :: " + rawValDtc + failureType + statusByte + ", " + "PID " + rawValDid + "  is having issues, either the did  " + rawValDid
                            + " is not present in MDL2 , not enabled for Self Test snapshot or the previousDid " + previousDid
                            + " size is incorrect ..So writing rest of data to  Buffer Dump :: " + bufferDump);
                }
                break;
            }
            // previousDid only feeds the log message, so that it can name the last decoded DID
            // when a later one fails.
            previousDid = rawValDid;
            // dspSnapData is non-null here because the loop runs only while arraySize > pos, the
            // same test that created it at pos 12.
            pos = parseSnapshotDidInfo(moduleAddr, pos, didid, arrayData, dspSnapData);

        }
        if (dspSnapData != null) {
            // The DTC record is built from bytes 6-9, which hold the DTC, failure type and status
            // together.
            byte[] codeBytesDTC1 = Arrays.copyOfRange(arrayData, 6, 10);
            DiagnosticTroubleCode dtcObj = new DiagnosticTroubleCode(true, moduleAddr, codeBytesDTC1, null);
            // In freeze-frame mode the buffer dump and raw data are not attached; only snapshot
            // mode keeps them.
            if (retDTCServ.getIsOBDFreezeFrame()) {
                dtcObj.addFreezeFrameData(dspSnapData);
                retDTCServ.addDTCs("DSP_FREEZEFRAME", moduleAddr, dtcObj);
            } else {
                dspSnapData.setBufferDump(bufferDump);
                dspSnapData.setRawData(rawData);
                dtcObj.addSnapShotData(dspSnapData);
                retDTCServ.addDTCs("DSP_SNAPSHOT", moduleAddr, dtcObj);
            }
        }
    }

    /**
     * Parses a snapshot response that may carry several events. It reads the same fixed fields as
     * parseSnapShotdata: DTC at bytes 6-7, failure type at 8 and status at 9. From byte 10 it
     * reads groups of one event-type byte, one DID-count byte and then that many DID records. Each
     * group becomes its own DSPSnapShotData and its own DSP_SNAPSHOT DTC, labelled with the event
     * type rather than a first-event flag.
     */
    public void parseJVDTCSnapShotdata(int moduleAddr, VehicleMessage message, DTCSnapShotInput retDTCInput) {

        byte[] arrayData = message.getData();
        int arraySize = arrayData.length;
        LOG.debug("DTC NodeAddr: " + String.format("%02x ", retDTCInput.getModuleAddr()) + "- " + String.format("%02x", retDTCInput.getDTCNum1() & 0xFF)
                + String.format("%02x ", retDTCInput.getDTCNum2() & 0xFF) + String.format("%02x ", retDTCInput.getFailureType() & 0xFF));

        LOG.debug("running Snapshot Parsing... {}", Formatters.hex4uc(retDTCInput.getModuleAddr()));
        String bufferDump = null;
        int pos = 4;
        byte[] rawData = Arrays.copyOfRange(arrayData, pos, arraySize);
        pos += 2;
        // Parse DTC
        byte[] codeBytesDTC = Arrays.copyOfRange( arrayData, pos, pos + 2);

        String rawValDtc = byteArrayToHexString(codeBytesDTC);
        pos += 2;

        // Parse Failure Type
        String failureType = String.format("%02X", arrayData[pos]);

        // Parse Status Byte
        String statusByte = String.format("%02X", arrayData[pos + 1]);
        pos += 2;

        while (arraySize > pos) {
            String eventType = String.format("%02X", arrayData[pos]);
            String num = String.format("%02X", arrayData[pos + 1]);
            pos += 2;
            // The count byte is read unsigned through its hex text, so 0x02 gives two DID records
            // and 0xFF gives 255.
            int numofDids = Integer.parseInt(num, 16);
            DSPSnapShotData dspSnapData = null;
            if (arraySize > pos) {
                dspSnapData = new DSPSnapShotData(rawValDtc, failureType, statusByte, eventType);
            }
            BaseModule module = getModuleObject(moduleAddr);
            String moduleAcronym = "";
            if (module != null) {
                moduleAcronym = module.getName();
            }
            String previousDid = "";
            // The inner loop is bounded by the declared count. A count of 0 still produces a
            // snapshot entry with no DIDs when bytes remain after the group header.
            for (int i = 0; i < numofDids; i++) {
                SignalId signalId = null;
                String fieldName = null;
                if (arraySize < pos + 2) {
                    byte[] remainingBytes = Arrays.copyOfRange(arrayData, pos, arraySize);
                    bufferDump = byteArrayToHexString(remainingBytes);
                    LOG.info(" Module Address :: " +String.format("%02x ", retDTCInput.getModuleAddr()).toUpperCase(Locale.ENGLISH) + " "+ moduleAcronym + ", "
                            + "DTC :: " + rawValDtc + failureType + statusByte + ", "
                            + "No PID id found, so writing rest of data to  Buffer Dump :: " + bufferDump);
                    // Adding arraySize pushes pos past the end so that the outer group loop also
                    // stops. Any stop inside a group therefore ends all parsing.
                    pos += arraySize;
                    break;

                }

                byte[] codeBytesDid = Arrays.copyOfRange(arrayData, pos, pos + 2);
                pos += 2;

                String rawValDid = byteArrayToHexString(codeBytesDid);
                int didid = Integer.parseInt(rawValDid, 16);

                BaseModule baseModule = VirtualNetwork.getInstance().getModule(moduleAddr);
                // The module's address and name are set on VirtualNetworkHelper for every DID
                // record, ahead of the DID lookup.
                if (baseModule != null) {
                    Module mod = new Module(baseModule.getAddress(), baseModule.getName());
                    VirtualNetworkHelper.setModule(mod);
                }

                DataIdentifier did = getDidOfModule(baseModule, didid, moduleAddr);
                boolean bDataNotFound = ((did != null && (arraySize < pos + did.getSize()) && did.hasMDLData()));
                boolean isSnapShotEnabledValue = true;
                if (did != null) {
                    List<Subfield> didSubfields = did.getSubfields();
                    for (Subfield sf : didSubfields) {
                        fieldName = sf.getShortName();
                        signalId = new SignalId(moduleAddr, didid, fieldName, sf.getLsb(), sf.getMsb());
                    }
                }
                if (signalId != null && fieldName != null) {
                    Param isSnapShotEnabled = VirtualNetworkHelper.getDidProviderObject().getParamsForTool("G1906412", signalId, "SNAPSHOT_ENABLED",
                            "G2300007", "G2248544");
                    if (isSnapShotEnabled != null) {
                        isSnapShotEnabledValue = Boolean.parseBoolean(isSnapShotEnabled.getValue());
                    }
                }
                if ("0000".equals(rawValDid) || did == null || bDataNotFound || !isSnapShotEnabledValue) {

                    if (pos != arraySize) {
                        byte[] remainingBytes = Arrays.copyOfRange(arrayData, pos, arraySize);
                        bufferDump = rawValDid + byteArrayToHexString(remainingBytes);
                    } else {
                        bufferDump = rawValDid;
                    }
                    if (!isSnapShotEnabledValue) {
                        LOG.info(" Module Address :: " +String.format("%02x ", retDTCInput.getModuleAddr()).toUpperCase(Locale.ENGLISH) + " " + moduleAcronym + ", "
                                + "DTC :: " + rawValDtc + failureType + statusByte + ", PID:: " + rawValDid + ", PID NAME:: " + fieldName
                                + "  data does not match with MDL2, so writing rest of data to  Buffer Dump :: " + bufferDump);
                    } else {
                        LOG.info(" Module Address :: " +String.format("%02x ", retDTCInput.getModuleAddr()).toUpperCase(Locale.ENGLISH) + " " + moduleAcronym + ", " + "DTC :: "
                                + rawValDtc + failureType + statusByte + ",snapshot event number 0x" + eventType + " ::, " + "PID " + rawValDid + "  is having issues, either the did  "
                                + rawValDid + " is not present in MDL2 , not enabled for Self Test snapshot or the previousDid "
                                + previousDid + " size is incorrect ..So writing rest of data to  Buffer Dump :: " + bufferDump);
                    }

                    // As above, this ends the outer loop too, so groups after a failed record are
                    // not read.
                    pos += arraySize;
                    break;
                }
                previousDid = rawValDid;
                pos = parseSnapshotDidInfo(moduleAddr, pos, didid, arrayData, dspSnapData);

            }
            if (dspSnapData != null) {
                // Every group uses the same DTC from bytes 6-9 and the raw data from byte 4.
                // bufferDump stays null for every group except one ended by a stop.
                byte[] codeBytesDTC1 = Arrays.copyOfRange(arrayData, 6, 10);
                DiagnosticTroubleCode dtcObj = new DiagnosticTroubleCode(true, moduleAddr, codeBytesDTC1, null);
                dspSnapData.setBufferDump(bufferDump);
                dspSnapData.setRawData(rawData);
                dtcObj.addSnapShotData(dspSnapData);
                retDTCServ.addDTCs("DSP_SNAPSHOT", moduleAddr, dtcObj);
            }

        }

    }
    /**
     * Scans the responses to a snapshot request. Every message longer than four bytes adds its
     * module to respondedModuleNodes. A negative response with code 0x78 updates only lastNRC; any
     * other negative response is recorded per node and skipped. The first positive
     * readSnapShotDTCs response is parsed and ends the scan, so later messages are neither
     * examined nor added.
     */
    public void parseSnapShotMessageReceived(Set<Integer> respondedModuleNodes, List<VehicleMessage> messages, DTCSnapShotInput retDTCInput) {
        LOG.debug("parseSnapShotMessageReceived Module {}", Formatters.hex4uc(retDTCInput.getModuleAddr()));
        for (VehicleMessage message : messages) {
            if (message.getData().length > 4) {
                int moduleAddr = VirtualNetwork.getInstance().getResponseModuleAddr(message);

                respondedModuleNodes.add(moduleAddr);
                UdsServiceRequest udsReq = message.getServiceRequest();
                // check NRC. no need to process further if failed
                if (message.getNegativeResponseCode() != NegativeResponseCode.success) {
                    LOG.debug("Module {} responded with NRC {}", Formatters.hex4uc(moduleAddr), message.getNegativeResponseCode());
                    if (message.getNegativeResponseCode().getCode() == 0x78) {
                        lastNRC = message.getNegativeResponseCode();
                    } else {
                        handleNegativeResponse(message);
                    }
                    continue;
                }
                if (udsReq == UdsServiceRequest.readSnapShotDTCs) {
                    LOG.debug("parseSnapShotMessageReceived Module {} calling parseSnapShotdata ", Formatters.hex4uc(retDTCInput.getModuleAddr()));
                    // During the vehicle-id process only the raw bytes are stored; otherwise the
                    // DID contents are decoded.
                    if(VirtualNetwork.getInstance().isVehicleIdProcess()){
                        collectSnapshotdataInfo(moduleAddr, message);
                    }
                    else{
                        parseSnapShotdata(moduleAddr, message, retDTCInput);
                    }

                    break;
                }
            }
        }
    }

    /**
     * Stores a snapshot response without decoding its DIDs: the DTC from bytes 6-7 and the whole
     * message as raw data, with failure type and status left null. Modules whose manufacturer is
     * JMC label the snapshot with byte 10 as an event type; others get the same first-event test
     * as parseSnapShotdata. A message of 12 bytes or fewer adds nothing, and any exception is
     * logged rather than thrown.
     */
    public void collectSnapshotdataInfo(int moduleAddr, VehicleMessage message) {
        try {
            LOG.info("Collecting snapshot data and saving raw bytes");
            byte[] arrayData = message.getData();
            int arraySize = arrayData.length;
            int pos = 6;
            byte[] codeBytesDTC = Arrays.copyOfRange(arrayData, pos, pos + 2);
            String rawValDtc = byteArrayToHexString(codeBytesDTC);
            pos += 4;
            boolean bFirstEvent = false;
            if (arraySize > pos && ((!retDTCServ.getIsOBDFreezeFrame() && arrayData[pos] == 0x10) || (retDTCServ.getIsOBDFreezeFrame() && arrayData[pos] == 0x00))) {
                bFirstEvent = true;
            }
            boolean isJMC = false;
            String eventType = "";
            BaseModule baseModule = VirtualNetwork.getInstance().getModule(moduleAddr);
            if (arraySize > pos && baseModule != null && baseModule.getVehMan() == VehicleManufacturer.JMC) {
                eventType = String.format("%02X", arrayData[pos]);
                isJMC = true;
            }
            pos += 2;

            DSPSnapShotData dspSnapData = null;
            if (arraySize > pos) {
                if (isJMC) {
                    dspSnapData = new DSPSnapShotData(rawValDtc, null, null, eventType);
                } else {
                    dspSnapData = new DSPSnapShotData(rawValDtc, null, null, bFirstEvent);
                }
            }
            // Add raw snapshot data subject to dspSnapData != null
            if (dspSnapData != null) {
                dspSnapData.setRawData(arrayData);
                byte[] codeBytesDTC1 = Arrays.copyOfRange(arrayData, 6, 10);
                DiagnosticTroubleCode dtcObj = new DiagnosticTroubleCode(true, moduleAddr, codeBytesDTC1, null);
                if (retDTCServ.getIsOBDFreezeFrame()) {
                    dtcObj.addFreezeFrameData(dspSnapData);
                    retDTCServ.addDTCs("DSP_FREEZEFRAME", moduleAddr, dtcObj);
                } else {
                    dtcObj.addSnapShotData(dspSnapData);
                    retDTCServ.addDTCs("DSP_SNAPSHOT", moduleAddr, dtcObj);
                }
            }
        } catch (Exception e) {
            LOG.error("An unexpected error occurred while collecting snapshot: ", e);
        }
    }
    /**
     * parse all the response message
     *
     * @param respondedModuleNodes
     *            - list to store responded nodes
     * @param negRespondedModuleNodes
     *            - list to store negative responded nodes
     * @param messages
     *            - incoming messages
     *
     * @return whether data was found or not
     */
    public boolean parseMessageReceived(Set<Integer> respondedModuleNodes, Set<Integer> negRespondedModuleNodes, List<VehicleMessage> messages) {
        // Passes a null module spec, which only the readDataByIdentifier and ioControl branches
        // use.
        return parseMessageReceived(respondedModuleNodes, negRespondedModuleNodes, messages, null);
    }

    public int getTotalDTCs() {
        return totalDTCs;
    }

    /**
     * Returns true if any message longer than four bytes was a positive response to one of the
     * recognised services. Clear and Mode 4 responses set the flag without parsing anything, and
     * negative responses never set it.
     */
    public boolean parseMessageReceived(Set<Integer> respondedModuleNodes, Set<Integer> negRespondedModuleNodes, List<VehicleMessage> messages, String moduleSpec) {
        boolean bRespond = false;
        for (VehicleMessage message : messages) {
            if (message.getData().length > 4) {
                int moduleAddr = VirtualNetwork.getInstance().getResponseModuleAddr(message);

                // add the responded node to the list
                respondedModuleNodes.add(moduleAddr);
                UdsServiceRequest udsReq = message.getServiceRequest();

                if (message.getNegativeResponseCode() != NegativeResponseCode.success) {
                    // check NRC. no need to process further if failed
                    if (message.getNegativeResponseCode().getCode() == 0x78) {
                        // A 0x78 code only updates lastNRC; the module is not added to the
                        // negative set and nothing else is recorded.
                        lastNRC = message.getNegativeResponseCode();
                    } else {
                        // add the negatively responded node to the list
                        svcNRC = message.getNegativeResponseCode();
                        negRespondedModuleNodes.add(moduleAddr);
                        // Two handlers run in turn: the first records a failed DID read for
                        // readDataByIdentifier, and the second keeps the per-node NRC map.
                        handleNegativeResponse(moduleAddr, message, udsReq);
                        handleNegativeResponse(message);
                    }
                    continue;
                }

                if (udsReq == UdsServiceRequest.readDiagnosticTroubleCodesGds) {
                    // GDS DTC read
                    bRespond = true;
                    parseGDSDTCCodes(moduleAddr, message);
                } else if (udsReq == UdsServiceRequest.readDiagnosticTroubleCodesGgds) {
                    // GGDS DTC read
                    bRespond = true;
                    parseGGDSDTCCodes(false, moduleAddr, message);
                } else if (udsReq == UdsServiceRequest.readHistoricalDTCGgds) {
                    // GGDS DTC read
                    bRespond = true;
                    parseGGDSDTCCodes(true, moduleAddr, message);
                } else if (udsReq == UdsServiceRequest.readPermanentDTCGgds) {
                    // Read GGDS Permanent DTCs
                    bRespond = true;
                    parsePermanentGGDSDTCCodes(moduleAddr, message);
                } else if (udsReq == UdsServiceRequest.readUdsPermanentDTC) {
                    // Read Permanent DTCs
                    bRespond = true;
                    parseUDSPermanentDTCCodes(moduleAddr, message);
                } else if (udsReq == UdsServiceRequest.clearDiagnosticTroubleCodesGgds || udsReq == UdsServiceRequest.clearDiagnosticTroubleCodesGds) {
                    // DTC clear
                    bRespond = true;
                } else if (udsReq == UdsServiceRequest.readMode4) {
                    bRespond = true;
                } else if (udsReq == UdsServiceRequest.readDataByIdentifier) {
                    bRespond = true;
                    parseReadPID(moduleAddr, message, moduleSpec);
                } else if (udsReq == UdsServiceRequest.securityAccess) {
                    bRespond = true;
                    parseSecuritySeedBytes(message);
                } else if (udsReq == UdsServiceRequest.ioControl) {
                    bRespond = true;
                    parseIOControlResponse(moduleAddr, message, moduleSpec);
                } else if (udsReq == UdsServiceRequest.readDtcFormatIdentifier) {
                    bRespond = true;
                    parseDtcFormatIdentifier(moduleAddr, message);
                }
            }
        }
        return bRespond;
    }

    /**
     * Keeps seed bytes starting at byte 6. A message of at least 16 bytes gives bytes 6-21, one of
     * 9 to 15 bytes gives bytes 6-8, and anything shorter leaves null. Arrays.copyOfRange fills
     * any range past the message end with zero bytes, so the first branch always yields 32 hex
     * characters.
     */
    private void parseSecuritySeedBytes(VehicleMessage message) {
        securitySeedStr = null;
        if (message.getData().length >= 16) {
            // Parse 16 security seed bytes
            byte[] seed = Arrays.copyOfRange(message.getData(), 6, 22);
            securitySeedStr = byteArrayToHexString(seed);
        } else if (message.getData().length >= 9) {
            // Parse 3 security seed bytes
            byte[] seed = Arrays.copyOfRange(message.getData(), 6, 9);
            securitySeedStr = byteArrayToHexString(seed);
        }
    }
    /**
     * Parse the Io Control response and store in respective map
     *
     * @param moduleAddr
     * @param message
     * @param moduleSpec
     */
    private void parseIOControlResponse(int moduleAddr, VehicleMessage message, String moduleSpec) {

        LOG.info("parsing IO Control response : -" + message.getDataAsString());
        if (message.getData().length >= 8) {
            // Parse PID
            byte[] codePID = Arrays.copyOfRange(message.getData(), 5, 7);
            String strPID = byteArrayToHexString(codePID);
            int didid = Integer.parseInt(strPID, 16);
            // Parse Data
            byte[] codeBytes = Arrays.copyOfRange(message.getData(), 7, message.getData().length);
            String strConvertedValue = "", unit = "";
            DataIdentifier did = VirtualNetworkHelper.getDidProviderObject().getDidByAddress(didid, moduleSpec, moduleAddr);
            if (did != null) {
                did.setData(codeBytes);
                // The value is the first subfield with non-empty formatted text. The unit is
                // whatever the last numeric subfield visited up to that point set.
                for (Subfield sf : did.getSubfields()) {
                    DidParameter converter = sf.getConverter();

                    if (converter instanceof NumericDidParameter) {
                        Param param = VirtualNetworkHelper.getDidProviderObject().getParamsForTool("G1906412", sf, "UNITS_RAW");
                        if (param != null && Units.get(param.getValue()) != null) {
                            unit = param.getValue();
                        } else {
                            unit = ((NumericDidParameter) converter).getUnit();
                            LOG.debug("NO units in MDL2 Parameters : {} ", sf.getShortName());
                        }
                    }
                    strConvertedValue = sf.getDataFormatted();
                    if (strConvertedValue != null && !strConvertedValue.isEmpty()) {
                        break;
                    }
                }
            } else {
                // An unknown DID is reported as the hex text of its data, with an empty unit.
                strConvertedValue = byteArrayToHexString(codeBytes);
            }
            // Null formatted text falls back to the first data byte as a signed decimal, so 0x85
            // gives "-123". A DID with no subfields keeps "" instead.
            if (strConvertedValue == null) {
                strConvertedValue = Byte.toString(ByteBuffer.wrap(codeBytes).get());
            }
            DSPReadPIDData readPIDObj = new DSPReadPIDData(moduleAddr, didid, strConvertedValue, codeBytes, unit);

            retDTCServ.getIOControlResult().put(didid, readPIDObj);

        }
    }

    /**
     * For a failed readDataByIdentifier, reads the requested DID id from bytes 5-6. It then adds a
     * read result with no value or unit, carrying the NRC and the id bytes as its data. Other
     * services are only logged.
     */
    private void handleNegativeResponse(int moduleAddr, VehicleMessage message, UdsServiceRequest udsReq) {
        LOG.debug("Module {} responded with NRC {}", Formatters.hex4uc(moduleAddr), message.getNegativeResponseCode());
        if (udsReq == UdsServiceRequest.readDataByIdentifier) {
            byte[] codePID = Arrays.copyOfRange(message.getData(), 5, 7);
            String strPID = byteArrayToHexString(codePID);
            int didid = Integer.parseInt(strPID, 16);
            DSPReadPIDData readPIDObj = new DSPReadPIDData(moduleAddr, didid, null, codePID, null);
            readPIDObj.setNRC(message.getNegativeResponseCode());
            retDTCServ.addReadPIDData(readPIDObj);
        }

    }

    /**
     * Both branches leave the map holding the newest NRC for the node; the loop skips the put only
     * when the code is unchanged.
     */
    public void handleNegativeResponse(VehicleMessage message) {
        int nodeAddr = VirtualNetwork.getInstance().getResponseModuleAddr(message);
        if (negModuleResponseCode.containsKey(nodeAddr)) {
            for (Map.Entry<Integer, NegativeResponseCode> entry : negModuleResponseCode.entrySet()) {
                if (nodeAddr == entry.getKey()) {
                    if (!message.getNegativeResponseCode().equals(entry.getValue())) {
                        negModuleResponseCode.put(nodeAddr, message.getNegativeResponseCode());
                    }
                }
            }
        } else {
            negModuleResponseCode.put(nodeAddr, message.getNegativeResponseCode());
        }

    }

    /**
     * GDS codes are 3 bytes each from byte 6, and trailing bytes that do not fill a code are
     * ignored. Example: 12 bytes give 2 codes, bytes 6-8 and 9-11, each stored as a continuous
     * DTC.
     */
    private void parseGDSDTCCodes(int moduleAddr, VehicleMessage message) {
        int msgDataSize = 6;
        if (message.getData().length > msgDataSize) {
            int numOfCodes = (message.getData().length - msgDataSize) / 3;
            totalDTCs += numOfCodes;
            for (int index = 0; index < numOfCodes; index++) {
                byte[] codeBytes = Arrays.copyOfRange(message.getData(), 3 * index + msgDataSize, 3 * index + msgDataSize + 3);
                DiagnosticTroubleCode dtc = new DiagnosticTroubleCode(false, moduleAddr, codeBytes, DTCType.CMDTC);
                retDTCServ.addDTCs("DSP_CONTDTC", moduleAddr, dtc);
            }
        }
    }

    /**
     * GGDS records are 4 bytes each from byte 7, so 15 bytes give 2 records, bytes 7-10 and 11-14.
     * The historical flag selects both the DTC type and the category key.
     */
    private void parseGGDSDTCCodes(boolean bHistorical, int moduleAddr, VehicleMessage message) {
        int numOfDTCs = (message.getData().length - 7) / 4;
        totalDTCs += numOfDTCs;
        for (int i = 0; i < numOfDTCs; i++) {
            byte[] codeBytes = Arrays.copyOfRange(message.getData(), 4 * i + 7, 4 * i + 7 + 4);
            DiagnosticTroubleCode dtc = new DiagnosticTroubleCode(true, moduleAddr, codeBytes, bHistorical ? DTCType.HISTORICAL : DTCType.CMDTC);
            LOG.debug("DTC: {}", dtc.getCodeAsString());
            retDTCServ.addDTCs(bHistorical ? "DSP_HISTORICAL" : "DSP_CONTDTC", moduleAddr, dtc);
        }
    }

    private void parsePermanentGGDSDTCCodes(int moduleAddr, VehicleMessage message) {
        // DTC codes of 2 bytes each, starting at byte 6
        int numOfDTCs = (message.getData().length - 6) / 2;
        totalDTCs += numOfDTCs;
        // Example: 11 bytes give (11 - 6) / 2 = 2 codes, bytes 6-7 and 8-9, and byte 10 is
        // dropped.
        for (int i = 0; i < numOfDTCs; i++) {
            byte[] codeBytes = Arrays.copyOfRange(message.getData(), 2 * i + 6, 2 * i + 6 + 2);
            DiagnosticTroubleCode dtc = new DiagnosticTroubleCode(true, moduleAddr, codeBytes, DTCType.PERM);
            LOG.debug("DTC: {}", dtc.getCodeAsString());
            retDTCServ.addDTCs("DSP_PERMANENT", moduleAddr, dtc);
        }
    }

    private void parseUDSPermanentDTCCodes(int moduleAddr, VehicleMessage message) {
        // DTC records of 4 bytes each, starting at byte 9
        int numOfDTCs = (message.getData().length - 9) / 4;
        totalDTCs += numOfDTCs;
        // Example: 17 bytes give 2 records, bytes 9-12 and 13-16.
        for (int i = 0; i < numOfDTCs; i++) {
            byte[] codeBytes = Arrays.copyOfRange(message.getData(), 4 * i + 9, 4 * i + 9 + 4);
            DiagnosticTroubleCode dtc = new DiagnosticTroubleCode(true, moduleAddr, codeBytes, DTCType.PERM);
            LOG.debug("UDS DTC: {}", dtc.getCodeAsString());
            retDTCServ.addDTCs("DSP_PERMANENT", moduleAddr, dtc);
        }
    }

    /**
     * Decodes a readDataByIdentifier response into DSPReadPIDData and adds it to the service. The
     * DID is looked up with the given module spec, which is null when called through the
     * three-argument parseMessageReceived. Example: bytes 5-6 of 0xF1 0x90 give DID 61840, and the
     * bytes from 7 on are its data.
     */
    private void parseReadPID(int moduleAddr, VehicleMessage message, String moduleSpec) {
        if (message.getData().length >= 8) {
            // Parse PID
            byte[] codePID = Arrays.copyOfRange(message.getData(), 5, 7);
            String strPID = byteArrayToHexString(codePID);
            int didid = Integer.parseInt(strPID, 16);
            // Parse Data
            byte[] codeBytes = Arrays.copyOfRange(message.getData(), 7, message.getData().length);
            String strConvertedValue = "", unit = "";
            DataIdentifier did = VirtualNetworkHelper.getDidProviderObject().getDidByAddress(didid, moduleSpec, moduleAddr);
            if (did != null) {
                did.setData(codeBytes);
                for (Subfield sf : did.getSubfields()) {
                    DidParameter converter = sf.getConverter();

                    if (converter instanceof NumericDidParameter) {
                        Param param = VirtualNetworkHelper.getDidProviderObject().getParamsForTool("G1906412", sf, "UNITS_RAW");
                        if (param != null && Units.get(param.getValue()) != null) {
                            unit = param.getValue();
                        } else {
                            unit = ((NumericDidParameter) converter).getUnit();
                            LOG.debug("NO units in MDL2 Parameters : {} ", sf.getShortName());
                        }
                    }
                    strConvertedValue = sf.getDataFormatted();
                    if (strConvertedValue != null && !strConvertedValue.isEmpty()) {
                        break;
                    }
                }
            } else {
                // Same fallbacks as parseIOControlResponse: hex text for an unknown DID, and the
                // first byte as a signed decimal for null formatted text.
                strConvertedValue = byteArrayToHexString(codeBytes);
            }
            if (strConvertedValue == null) {
                strConvertedValue = Byte.toString(ByteBuffer.wrap(codeBytes).get());
            }
            DSPReadPIDData readPIDObj = new DSPReadPIDData(moduleAddr, didid, strConvertedValue, codeBytes, unit);

            retDTCServ.addReadPIDData(readPIDObj);
        }
    }

    /**
     * Handles one Mode 2 response; addresses outside 0x7E0-0x7E7 return at once. Bytes 7-8 hold a
     * DTC, and two zero bytes set bMode2DataDone and return. Otherwise the code is formatted and
     * compared with each entry of the continuous DTC list. Each matching entry not yet processed
     * adds the DTC with an empty freeze frame under DSP_MODE2, optionally asks the service for its
     * freeze-frame data, and is marked processed.
     */
    private void parseMode2DTCCodes(int moduleAddr, VehicleMessage message, Mode2DTCInput mode2DTCInput, int iCurFrameNum, AtomicBoolean bMode2DataDone) throws com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException {
        if (moduleAddr < 0x07E0 || moduleAddr > 0x7E7) {
            return;
        }
        boolean isContDTCfound = false;
        byte[] codeBytes = Arrays.copyOfRange(message.getData(), 7, 9);
        if (((codeBytes[0] & 0xFF) == 0 && (codeBytes[1] & 0xFF) == 0)) {
            bMode2DataDone.set(true);
            return;
        }
        DiagnosticTroubleCode dtc = new DiagnosticTroubleCode(true, moduleAddr, codeBytes, DTCType.MODE2);
        String strResponseDTC = dtc.getFormattedCode();
        for (String str : mode2DTCInput.getContDTCList()) {
            // The list entry must contain the response code, ignoring case, so an entry with extra
            // text around the code still matches.
            if (str.toUpperCase(Locale.ENGLISH).contains(strResponseDTC.toUpperCase(Locale.ENGLISH)) && !isContDTCfound(str)) {
                {
                    DSPSnapShotData dspFreezeFrame = new DSPSnapShotData(strResponseDTC, "", "", false);
                    dtc.setFreezeFrameSnapShotData(dspFreezeFrame);
                    retDTCServ.addDTCs("DSP_MODE2", moduleAddr, dtc);
                    if (requestFreezeFrameData) {
                        retDTCServ.mode2FreezeFrameData(mode2DTCInput, iCurFrameNum, dtc);
                    }
                    lstProcessedMode2DTC.add(str);
                }

            }
        }
    }

    /**
     * Affects only Mode 2 DTCs parsed after the call.
     */
    public void requestFreezeFrameData(boolean request) {
        this.requestFreezeFrameData = request;
    }

    /**
     * True if any processed entry contains str as a substring, not only when it equals str.
     */
    private boolean isContDTCfound(String str) {
        for (String strProcessedDTC : lstProcessedMode2DTC) {
            if (strProcessedDTC.contains(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when any message is a Mode 2 response, from any module. Only the first such
     * response from the input module is parsed, and the scan stops there. Negative responses are
     * recorded, but the message is still checked for its service.
     */
    public boolean parseMode2MessageReceived(Set<Integer> respondedModuleNodes, List<VehicleMessage> messages, Mode2DTCInput mode2DTCInput, int iCurFrameNum,
            AtomicBoolean bMode2DataDone) throws VehicleCommsException {
        boolean bRespond = false;
        int inputModuleAddr = mode2DTCInput.getModuleAddr();
        for (VehicleMessage message : messages) {
            if (message.getData().length > 4) {
                int moduleAddr;
                // Over DoIP the message id is the module address; otherwise the response id is 8
                // above it, so 0x7E8 maps to 0x7E0.
                if (mode2DTCInput.getVehicleNetworkProtocol() == VehicleNetwork.DOIP) {
                    moduleAddr = message.getMessageId();
                } else {
                    moduleAddr = message.getMessageId() - 8;
                }

                respondedModuleNodes.add(moduleAddr);
                UdsServiceRequest udsReq = message.getServiceRequest();
                if (message.getNegativeResponseCode() != NegativeResponseCode.success) {
                    handleNegativeResponse(message);
                }

                if (udsReq == UdsServiceRequest.readMode2) {
                    bRespond = true;
                    if (inputModuleAddr == moduleAddr) {
                        parseMode2DTCCodes(moduleAddr, message, mode2DTCInput, iCurFrameNum, bMode2DataDone);
                        break;
                    }
                }
            }
        }
        return bRespond;
    }
    /**
     * Lets continuous DTCs that were already reported match again on the next Mode 2 pass.
     */
    public void resetAlreadyProcessedMode2DTCList() {
        lstProcessedMode2DTC.clear();
    }

    /**
     * Returns bytes 7-10 of the first Mode 2 response from the input module as a 4-byte
     * ByteCollection, or an empty ByteCollection when none arrives. Module addresses are derived
     * as in parseMode2MessageReceived.
     */
    public ByteCollection parseMode2IndexMessageReceived(Set<Integer> respondedModuleNodes, List<VehicleMessage> messages, Mode2DTCInput mode2DTCInput) {
        int inputModuleAddr = mode2DTCInput.getModuleAddr();
        for (VehicleMessage message : messages) {
            if (message.getData().length > 4) {
                int moduleAddr;
                if (mode2DTCInput.getVehicleNetworkProtocol() == VehicleNetwork.DOIP) {
                    moduleAddr = message.getMessageId();
                } else {
                    moduleAddr = message.getMessageId() - 8;
                }

                respondedModuleNodes.add(moduleAddr);
                UdsServiceRequest udsReq = message.getServiceRequest();
                if (message.getNegativeResponseCode() != NegativeResponseCode.success) {
                    handleNegativeResponse(message);
                }

                if (udsReq == UdsServiceRequest.readMode2) {
                    if (inputModuleAddr == moduleAddr) {
                        return new ByteCollection(Arrays.copyOfRange(message.getData(), 7, 11), 4);
                    }
                }
            }
        }
        return new ByteCollection();
    }

    /**
     * Bit i, counted from the most significant bit of byte 0, is stored at index i + 1, so
     * positions are 1-based. For example 0x80 in the first byte sets index 1, and 0x01 in the
     * second byte sets index 16.
     */
    private static BitSet orderMSBtoLSB(byte[] arr) {
        BitSet bits = new BitSet(arr.length * 8);
        for (int i = 0; i < (arr.length * 8); i++) {
            // The byte is sign-extended, but masking with a positive single-bit value leaves 0 or
            // that bit, so the > 0 test also works for bytes above 0x7F.
            if ((arr[(i / 8)] & (0x80 >> (i % 8))) > 0) {
                bits.set((i + 1));
            }
        }
        return bits;
    }

    /**
     * Turns a bit mask into numbers offset by pid. With pid 0x20 and a first byte of 0xC0, indexes
     * 1 and 2 are set, so the result begins 0x21, 0x22.
     */
    public List<Integer> decodeByteCollection(ByteCollection byteCollection, int pid) {
        // order bitset bits MSB first and determine which PIDs are supported
        BitSet bitSet = orderMSBtoLSB(byteCollection.toArray());

        // Create ArrayList to store PID indexes
        List<Integer> indexes = new ArrayList<>();

        // Loop through BitSet, add indexes that are set
        for (int i = bitSet.nextSetBit(0); i != -1; i = bitSet.nextSetBit(i + 1)) {
            indexes.add(i + pid);
        }
        return indexes;
    }

    /**
     * Drops trailing 0x00 bytes only: {01, 00, 02, 00, 00} gives {01, 00, 02}, and an empty or
     * all-zero array gives an empty array.
     */
    public static byte[] stripEndingNullBytes(byte[] bytes) {
        int endPos = 0;
        for (int i = bytes.length; i > 0; i--) {
            if (bytes[i - 1] != 0x00) {
                endPos = i;
                break;
            }
        }

        return Arrays.copyOfRange(bytes, 0, endPos);
    }

    /**
     * Handles the response to a Mode 2 DID request for a DTC. Fuel-system data is first taken from
     * the whole list, then the first Mode 2 response from the input module is decoded into the
     * DTC's freeze frame. If none arrives, the freeze frame is marked incomplete. dtc must already
     * carry freeze-frame snapshot data, as parseMode2DTCCodes sets it, or the calls on it fail.
     */
    public ByteCollection parseMode2DIDFromMessageReceived(int iCurFrameNum, List<VehicleMessage> messages, Mode2DTCInput mode2DTCInput, DiagnosticTroubleCode dtc,
            Map<String, Integer> fuelTrimDatabyteBpidData) {

        boolean responseFound = false;
        int inputModuleAddr = mode2DTCInput.getModuleAddr();
        retDTCServ.getFuelSystemPIDsBdata(inputModuleAddr, messages, fuelTrimDatabyteBpidData);
        for (VehicleMessage message : messages) {
            if (message.getData().length > 4) {
                // Unlike the other Mode 2 scans, this one takes the module address from
                // getResponseModuleAddr.
                int moduleAddr = VirtualNetwork.getInstance().getResponseModuleAddr(message);

                UdsServiceRequest udsReq = message.getServiceRequest();
                if (message.getNegativeResponseCode() != NegativeResponseCode.success) {
                    handleNegativeResponse(message);
                }
                if (udsReq == UdsServiceRequest.readMode2) {
                    if (inputModuleAddr == moduleAddr) {
                        parseDSPFreezeFrameSnapShotDID(message, dtc);
                        responseFound = true;
                        break;
                    }
                }
            }
        }
        if (!responseFound) {
            dtc.getFreezeFrameSnapShotData().setIncompleteFFData(true);
        }
        return null;
    }

    /**
     * The DID id is 0xF4 followed by byte 5, so byte 5 of 0x0C gives "F40C" and id 62476. A known
     * DID reads its size in bytes from byte 7 and adds one entry per subfield. An unknown DID adds
     * a single entry holding the bytes from 7 on as hex, named by the DID's hex text.
     */
    private void parseDSPFreezeFrameSnapShotDID(VehicleMessage message, DiagnosticTroubleCode dtc) {
        byte[] codeBytesDid = Arrays.copyOfRange(message.getData(), 5, 6);
        String rawValDid = "F4" + byteArrayToHexString(codeBytesDid);
        int didid = Integer.parseInt(rawValDid, 16);

        BaseModule baseModule = VirtualNetwork.getInstance().getModule(dtc.getModuleAddress());
        DataIdentifier did = getDidOfModule(baseModule, didid, dtc.getModuleAddress());

        if (did != null) {
            byte[] snapData = Arrays.copyOfRange(message.getData(), 7, 7 + did.getSize());
            did.setData(snapData);
            // Unlike parseSnapshotDidInfo, subfields without a short name are not skipped here.
            for (Subfield sf : did.getSubfields()) {
                DidParameter converter = sf.getConverter();
                String unit = "";
                String value = sf.getDataFormatted();
                if (converter instanceof NumericDidParameter) {
                    Param param = VirtualNetworkHelper.getDidProviderObject().getParamsForTool("G1906412", sf, "UNITS_RAW");
                    if (param != null && Units.get(param.getValue()) != null) {
                        unit = param.getValue();
                    } else {
                        unit = ((NumericDidParameter) converter).getUnit();
                        LOG.debug("NO units in MDL2 Parameters : {} ", sf.getShortName());
                    }
                    value = getUserDefineConvertedValue(sf, value);
                }
                String fieldName = sf.getShortName();
                DSPSnapShotDIDInfo snapDIDInfo = new DSPSnapShotDIDInfo(didid, snapData, value, unit, fieldName);
                snapDIDInfo.setSignalId(new SignalId(dtc.getModuleAddress(), didid, fieldName, sf.getLsb(), sf.getMsb()));
                dtc.getFreezeFrameSnapShotData().addSnapShotDID(snapDIDInfo);
                LOG.debug("FreezeFrame DID Name " + fieldName + " Value: " + value + " Unit: " + unit);
            }
        } else {
            LOG.info("Could not find Did - {} from Did Data Provider (MDL2). Parsing the raw data...", rawValDid);
            byte[] rawData = Arrays.copyOfRange(message.getData(), 7, message.getData().length);
            String rawHexValue = byteArrayToHexString(rawData);
            DSPSnapShotDIDInfo snapDIDInfo = new DSPSnapShotDIDInfo(didid, rawData, rawHexValue, "", rawValDid);
            dtc.getFreezeFrameSnapShotData().addSnapShotDID(snapDIDInfo);
            LOG.info("FreezeFrame DID Id " + rawValDid + " Raw Value: " + rawHexValue);
        }

    }

    /**
     * Applies display precision to numeric subfields. A DATALOGGER_DISPLAY_PRECISION parameter of
     * "2" turns "12.3456" into "12.35", and an empty parameter leaves the text as it is. Without
     * the parameter, only a "%" unit is rounded to two decimals. A value Double.valueOf cannot
     * parse throws NumberFormatException, which parseSnapshotDidInfo catches and
     * parseDSPFreezeFrameSnapShotDID does not.
     */
    private String getUserDefineConvertedValue(Subfield sf, String value) {

        // apply percision
        String retValue = value;
        if (sf.getConverter() instanceof NumericDidParameter) {
            Param param = VirtualNetworkHelper.getDidProviderObject().getParamsForTool("G1906412", sf, "DATALOGGER_DISPLAY_PRECISION");
            if (param != null) {
                String percisionValue = param.getValue();
                if (!percisionValue.isEmpty()) {
                    retValue = String.format("%." + percisionValue + "f", Double.valueOf(value));
                }
            } else {
                if ("%".equalsIgnoreCase(((NumericDidParameter) sf.getConverter()).getUnit())) {
                    retValue = String.format("%.2f", Double.valueOf(value));
                }
            }
        }
        return retValue;
    }

    /**
     * @return the lastNRC
     */
    public NegativeResponseCode getLastNRC() {
        return lastNRC;
    }

    /**
     * @param nRC the lastNRC to set
     */
    public void setLastNRC(NegativeResponseCode nRC) {
        this.lastNRC = nRC;
    }

    /**
     * Parses GGDS responses as historical, including readDiagnosticTroubleCodesGgds responses. NRC
     * handling matches parseMessageReceived except that svcNRC is not updated. Returns true if any
     * such positive response arrived.
     */
    public boolean parseHistoricalMessageReceived(Set<Integer> respondedModuleNodes, Set<Integer> negRespondedModuleNodes, List<VehicleMessage> messages) {
        boolean bRespond = false;
        for (VehicleMessage message : messages) {
            if (message.getData().length > 4) {
                int moduleAddr = VirtualNetwork.getInstance().getResponseModuleAddr(message);

                // add the responded node to the list
                respondedModuleNodes.add(moduleAddr);
                UdsServiceRequest udsReq = message.getServiceRequest();

                if (message.getNegativeResponseCode() != NegativeResponseCode.success) {
                    // check NRC. no need to process further if failed
                    if (message.getNegativeResponseCode().getCode() == 0x78) {
                        lastNRC = message.getNegativeResponseCode();
                    } else {
                        // add the negatively responded node to the list
                        negRespondedModuleNodes.add(moduleAddr);
                        handleNegativeResponse(moduleAddr, message, udsReq);
                        handleNegativeResponse(message);
                    }
                    continue;
                }
                if (udsReq == UdsServiceRequest.readHistoricalDTCGgds || udsReq == UdsServiceRequest.readDiagnosticTroubleCodesGgds) {
                    // GGDS DTC read
                    bRespond = true;
                    parseGGDSDTCCodes(true, moduleAddr, message);
                }
            }
        }
        return bRespond;
    }

    public String getSecuritySeedStr() {
        return securitySeedStr;
    }

    public NegativeResponseCode getSvcNRC() {
        return svcNRC;
    }

    /**
     * Passes each readEXTDTC response to parseEXTDTCCodes with the same isLastCounter flag.
     * Negative responses are recorded per node, but the message is still checked for its service.
     */
    public void parseEXTMessageReceived(Set<Integer> respondedModuleNodes, Set<Integer> negRespondedModuleNodes, List<VehicleMessage> messages, boolean isLastCounter) {
        for (VehicleMessage message : messages) {
            if (message.getData().length > 4) {
                int moduleAddr = VirtualNetwork.getInstance().getResponseModuleAddr(message);
                respondedModuleNodes.add(moduleAddr);
                UdsServiceRequest udsReq = message.getServiceRequest();
                if (message.getNegativeResponseCode() != NegativeResponseCode.success) {
                    handleNegativeResponse(message);
                }
                if (udsReq == UdsServiceRequest.readEXTDTC) {
                    parseEXTDTCCodes(moduleAddr, message, isLastCounter);
                }

            }
        }
    }

    /**
     * Same scan for readExtendedDTCIdentifier responses, each one handed to
     * parseExtDTCIdentificationCodes.
     */
    public void parseExtIdentificationMessageReceived(Set<Integer> respondedModuleNodes, Set<Integer> negRespondedModuleNodes, List<VehicleMessage> messages) {
        for (VehicleMessage message : messages) {
            if (message.getData().length > 4) {
                int moduleAddr = VirtualNetwork.getInstance().getResponseModuleAddr(message);
                respondedModuleNodes.add(moduleAddr);
                UdsServiceRequest udsReq = message.getServiceRequest();
                if (message.getNegativeResponseCode() != NegativeResponseCode.success) {
                    handleNegativeResponse(message);
                }
                if (udsReq == UdsServiceRequest.readExtendedDTCIdentifier) {
                    parseExtDTCIdentificationCodes(moduleAddr, message);
                }
            }
        }
    }

    /**
     * Every message longer than four bytes is parsed as readiness data, whatever its service and
     * even after a negative response has been recorded.
     */
    public void parseDtcReadinessMessageReceived(Set<Integer> respondedModuleNodes, List<VehicleMessage> messages) {
        for (VehicleMessage message : messages) {
            if (message.getData().length > 4) {
                if (message.getNegativeResponseCode() != NegativeResponseCode.success) {
                    handleNegativeResponse(message);
                }
                int moduleAddr = VirtualNetwork.getInstance().getResponseModuleAddr(message);
                respondedModuleNodes.add(moduleAddr);
                parseDtcReadinessCodes(moduleAddr, message);
            }
        }

    }

    /**
     * Records are 4 bytes each from byte 10, so 18 bytes give 2 records, bytes 10-13 and 14-17.
     * They are stored with no DTC type and are not counted in totalDTCs.
     */
    private void parseDtcReadinessCodes(int moduleAddr, VehicleMessage message) {
        int numOfDTCs = (message.getData().length - 10) / 4;
        for (int i = 0; i < numOfDTCs; i++) {
            byte[] codeBytes = Arrays.copyOfRange(message.getData(), 4 * i + 10, 4 * i + 10 + 4);
            DiagnosticTroubleCode dtc = new DiagnosticTroubleCode(true, moduleAddr, codeBytes, null);
            LOG.debug("DTC: {}", dtc.getCodeAsString());
            retDTCServ.addDTCs("DSP_READINESSGROUP", moduleAddr, dtc);
        }
    }

    private void parseEXTDTCCodes(int moduleAddr, VehicleMessage message, boolean isLastCounter) {
        // Both counter bytes are read unsigned through their hex text, so 0xFF gives 255. A
        // repeated counter number overwrites its earlier value.
        Integer OpCounter = Integer.parseInt(String.format("%02X", message.getData()[10]), 16);
        int counterValue = Integer.parseInt(String.format("%02X", message.getData()[11]), 16);
        counterValueMap.put(OpCounter, counterValue);
        // Counters accumulate across messages. Only the last-counter message creates the DTC, from
        // bytes 6-9, with the whole map. The map is then replaced so the next DTC starts empty.
        if (isLastCounter) {
            byte[] codeBytes = Arrays.copyOfRange(message.getData(), 6, 10);
            DiagnosticTroubleCode dtc = new DiagnosticTroubleCode(true, moduleAddr, codeBytes, null);
            dtc.setCounterValueMap(counterValueMap);
            retDTCServ.addDTCs("DSP_EXTENDED", moduleAddr, dtc);
            counterValueMap = new HashMap<Integer, Integer>();
        }
    }

    /**
     * Same scan as parseEXTMessageReceived, but each readEXTDTC response goes to
     * parseEXTDTCCodesforVW and is kept in extendedDataResponse instead of being added to the
     * service.
     */
    public void parseEXTMessageReceivedforVW(Set<Integer> respondedModuleNodes, Set<Integer> negRespondedModuleNodes, List<VehicleMessage> messages) {
        for (VehicleMessage message : messages) {
            if (message.getData().length > 4) {
                int moduleAddr = VirtualNetwork.getInstance().getResponseModuleAddr(message);
                respondedModuleNodes.add(moduleAddr);
                UdsServiceRequest udsReq = message.getServiceRequest();
                if (message.getNegativeResponseCode() != NegativeResponseCode.success) {
                    handleNegativeResponse(message);
                }
                if (udsReq == UdsServiceRequest.readEXTDTC) {
                    parseEXTDTCCodesforVW(moduleAddr, message);
                }

            }
        }
    }

    /**
     * Byte 7 is the format identifier, and every byte from 8 on is passed as the DTC count.
     * Messages shorter than 8 bytes are ignored, and an 8-byte message gives an empty count array.
     */
    private void parseDtcFormatIdentifier(int moduleAddr, VehicleMessage message) {
        if (message.getData().length >= 8) {
            byte[] formatIdentifier = Arrays.copyOfRange(message.getData(), 7, 8);
            byte[] dtcCount = Arrays.copyOfRange(message.getData(), 8, message.getData().length);
            DiagnosticTroubleCodeFormatIdentifier dtc = new DiagnosticTroubleCodeFormatIdentifier(moduleAddr, formatIdentifier, dtcCount);
            dtcFormatIdentifierMap.put(moduleAddr, dtc);
        }

    }

    /**
     * The DTC comes from bytes 6-9, and everything from byte 10 on is kept as its extended data;
     * nothing is sent to the service.
     */
    private void parseEXTDTCCodesforVW(int moduleAddr, VehicleMessage message) {
        byte[] codeBytes = Arrays.copyOfRange(message.getData(), 6, 10);
        byte[] response = Arrays.copyOfRange(message.getData(), 10, message.getData().length);
        DiagnosticTroubleCode dtc = new DiagnosticTroubleCode(true, moduleAddr, codeBytes, null);
        extendedDataResponse.put(dtc, response);
    }

    /**
     * Records are 4 bytes each from byte 8, stored under DSP_EXTENDED with no type, so 16 bytes
     * give 2 records. totalDTCs is not changed.
     */
    public void parseExtDTCIdentificationCodes(int moduleAddr, VehicleMessage message) {
        int numOfDTCs = (message.getData().length - 8) / 4;

        for (int i = 0; i < numOfDTCs; i++) {
            byte[] codeBytes = Arrays.copyOfRange(message.getData(), 4 * i + 8, 4 * i + 8 + 4);
            DiagnosticTroubleCode dtc = new DiagnosticTroubleCode(true, moduleAddr, codeBytes, null);
            LOG.debug("DTC: {}", dtc.getCodeAsString());
            retDTCServ.addDTCs("DSP_EXTENDED", moduleAddr, dtc);
        }
    }

    /**
     * @return the extendedDataRespones
     */
    public Map<DiagnosticTroubleCode, byte[]> getExtendedDataRespones() {
        // Returns the field itself, so VW extended responses parsed later show up in the map
        // already returned.
        return extendedDataResponse;
    }

    public Map<Integer, DiagnosticTroubleCodeFormatIdentifier> getDtcFormatIdentifierResponse() {
        // Returns the static map shared by all instances.
        return dtcFormatIdentifierMap;
    }

    /**
     * @return the negModuleResponseCode
     */
    public Map<Integer, NegativeResponseCode> getModuleNegResponseCode() {
        // Returns the field itself, so it reflects NRCs recorded after the call.
        return negModuleResponseCode;
    }
}
