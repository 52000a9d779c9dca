/*
 * Decodes UDS responses from vehicle modules into domain objects and keeps per-session parse state
 * for its owning ServiceProcessorImpl. The parseXxxMessageReceived entry points take a batch of
 * VehicleMessage objects, record which (module address, network) pairs answered, and route each
 * message by its negative response code and service request to a private parser. The private
 * parsers slice the message bytes at fixed offsets, resolve DIDs through the DID provider, and
 * hand the DTCs, snapshots and read values back to serviceProcessorImpl. State shared between
 * calls includes the last NRCs, the per-module NRC map, the running DTC total, the Mode2 processed
 * list, the extended-data counter map and the two-byte-length flag used while snapshot DIDs are
 * parsed.
 */
package com.melbevan.dsp.domain.application.services;

import static com.melbevan.dsp.domain.vehicle.virtualnetwork.VirtualNetworkHelper.getDidProviderObject;
import static com.melbevan.dsp.domain.vehicle.virtualnetwork.VirtualNetworkHelper.setModule;
import static com.melbevan.otx.log.utils.Formatters.hex4uc;
import static java.util.Arrays.asList;

import com.melbevan.dsp.domain.vehicle.VirtualNetwork;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.comms.uds.NegativeResponseCode;
import com.melbevan.dsp.domain.vehicle.comms.uds.UdsServiceRequest;
import com.melbevan.dsp.domain.vehicle.data.module.did.DidParameter;
import com.melbevan.dsp.domain.vehicle.data.module.did.EnumeratedDidParameter;
import com.melbevan.dsp.domain.vehicle.data.module.did.NumericDidParameter;
import com.melbevan.dsp.domain.vehicle.data.module.did.tool.Param;
import com.melbevan.dsp.domain.vehicle.data.module.did.variablelength.config.DidDefinition;
import com.melbevan.dsp.domain.vehicle.data.module.did.variablelength.config.DidDefinition.Variant;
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
import com.melbevan.etis.runtime.mdx.Units;
import com.melbevan.etis.runtime.utils.io.ByteCollection;
import com.melbevan.etis.vehicle.beans.evis.DTCType;
import com.melbevan.etis.vehicle.manufacturer.VehicleManufacturer;
import com.melbevan.otx.services.user.config.SignalId;
import com.melbevan.otx.services.vehicle.model.Module;

import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for parsing responses from ECUs and maintaining the results.
 */
public class ServiceProcessorHelper {
    /*---------------------------------------------------------------------------------------------
     | Static data
     |--------------------------------------------------------------------------------------------*/

    private static final Logger LOG = LoggerFactory.getLogger(ServiceProcessorImpl.class);

    /**
     * Formatted Mode2 DTC strings already reported; parseMode2DTCCodes checks it so that a DTC
     * matched again in a later frame is added only once, and resetAlreadyProcessedMode2DTCList
     * empties it between runs.
     */
    private List<String> lstProcessedMode2DTC = new ArrayList<String>();

    /**
     * Owner that receives every parsed result through addDTCs, addReadPIDData and
     * getIOControlResult, and supplies the OBD freeze-frame flag, the pending-NRC list and the
     * Mode2 service.
     */
    private ServiceProcessorImpl serviceProcessorImpl = null;
    private ServiceProcessorUtil serviceProcessorUtil = null;
    /**
     * Holds the response-pending NRC when one is seen by the parse methods, or the NRC picked in
     * checkNegativeResponse; callers read it through getLastNRC.
     */
    private NegativeResponseCode lastNRC;
    /**
     * Set in parseMessageReceived to any negative response code that is not the pending code, so
     * it holds the latest final refusal rather than a pending one.
     */
    private NegativeResponseCode svcNRC;
    private String securitySeedStr;
    /**
     * When true, each newly reported Mode2 DTC immediately triggers a freeze-frame request through
     * the Mode2 service; toggled by requestFreezeFrameData.
     */
    private boolean requestFreezeFrameData = true;
    /**
     * Maps each extended-data counter id (byte 10 of a response) to its value (byte 11) for the
     * DTC being read; filled by parseEXTDTCCodes and cleared after the last counter.
     */
    private Map<Integer, Integer> counterValueMap = new HashMap<Integer, Integer>();
    /**
     * Raw extended-data bytes per DTC collected by the VW extended-data parser and exposed through
     * getExtendedDataRespones.
     */
    private Map<DiagnosticTroubleCode, byte[]> extendedDataResponse =
        new HashMap<DiagnosticTroubleCode, byte[]>();
    /**
     * Static, so the format-identifier results are shared by every ServiceProcessorHelper
     * instance; a later response from the same module address replaces the earlier entry.
     */
    private static Map<Integer, DiagnosticTroubleCodeFormatIdentifier> dtcFormatIdentifierMap =
        new HashMap<Integer, DiagnosticTroubleCodeFormatIdentifier>();
    /**
     * Latest non-success NRC per responding module address, filled by
     * handleNegativeResponse(VehicleMessage) and read through getModuleNegResponseCode.
     */
    private Map<Integer, NegativeResponseCode> negModuleResponseCode =
        new HashMap<Integer, NegativeResponseCode>();

    /**
     * Running count of DTC records decoded by the DTC list parsers since the last resetTotalDTCs;
     * each parser adds the record count it computed from the message length.
     */
    private int totalDTCs = 0;

    /**
     * DID ids whose snapshot value is read as exactly two bytes once checkF41D has set
     * isTwoByteLength, overriding the size from the DID definition.
     */
    private static final Set<Integer> DID_LIST =
        new HashSet<>(asList(62470, 62471, 62472, 62473, 62549, 62550, 62551, 62552));

    /*---------------------------------------------------------------------------------------------
     | Members
     |--------------------------------------------------------------------------------------------*/
    private boolean isTwoByteLength = false;
    /**
     * Only read and written through its accessor pair here; volatile so a value set on one thread
     * is seen by another.
     */
    private volatile boolean pendingResponseDetected = false;
    /**
     * Variable-length DID id: its payload size is chosen by the variant matched on its first bytes
     * instead of the fixed DID size, and its enumerated subfields are decoded by
     * ServiceProcessorUtil.
     */
    public static final int DID_F4AD = 62637;


    /*---------------------------------------------------------------------------------------------
     | Constructors
     |--------------------------------------------------------------------------------------------*/

    /**
     * Constructor for a ServiceProcessorHelper object.
     *
     * @param dtcSrv - Client DTC Srv
     */
    public ServiceProcessorHelper(ServiceProcessorImpl dtcSrv) {
        // The owner is kept for the life of the helper; every parsed DTC or value is pushed back
        // into it.
        this.serviceProcessorImpl = dtcSrv;
        // Created eagerly here; getServiceProcessorUtil still creates one if the field is ever
        // null before the variable-length DID path uses it.
        this.serviceProcessorUtil = new ServiceProcessorUtil();
    }

    /*---------------------------------------------------------------------------------------------
     | Functions
     |--------------------------------------------------------------------------------------------*/

    /**
     * Converts a byte array to an upper-case hex string.
     */
    public static String byteArrayToHexString(final byte[] byteArray) {
        // Each byte becomes exactly two upper-case hex digits, including negative bytes, so {0x0A,
        // (byte) 0xFF} gives "0AFF"; an empty array gives an empty string.
        StringBuilder dataStr = new StringBuilder("");
        for (final byte b : byteArray) {
            dataStr.append(String.format("%02X", b));
        }
        return dataStr.toString();
    }

    /**
     * Checks the messages for a negative response from the on-demand module and records its NRC.
     *
     * @param messages
     *            received messages
     * @param onDemandModuleAddr
     *            address of the on-demand module
     * @return true if a negative response from the on-demand module was found
     */
    public boolean checkNegativeResponse(final List<VehicleMessage> messages,
        final int onDemandModuleAddr) {
        for (final VehicleMessage message : messages) {
            // Messages of four bytes or less carry no address bytes to compare and are skipped.
            if (message.getData().length > 4) {
                // The address string is byte 2 printed in decimal followed by byte 3 as two hex
                // digits; for bytes 0x07, 0xE8 it is "7E8", which matches an on-demand module
                // 0x7E0 because 0x7E0 + 8 prints as "7e8" and the comparison ignores case.
                final String nodeAddress = Integer.toString(message.getData()[2])
                    + String.format("%02X", message.getData()[3]);

                if (message.isNegativeResponse()) {
                    // Only the response address of the on-demand module is checked
                    if (onDemandModuleAddr != 0) {
                        if (nodeAddress
                            .equalsIgnoreCase(Integer.toHexString(onDemandModuleAddr + 8))) {
                            // A negative response whose code reads as success is still treated as
                            // a refusal and recorded as serviceNotSupported, so getLastNRC never
                            // reports success after a match.
                            if (message.getNegativeResponseCode() != NegativeResponseCode.success) {
                                // Set last NRC that was received
                                setLastNRC(message.getNegativeResponseCode());
                                handleNegativeResponse(message);
                            } else {
                                setLastNRC(NegativeResponseCode.serviceNotSupported);
                            }

                            // Returns on the first matching message; later messages in the list
                            // are not examined.
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns the matching BaseModule object for module address.
     *
     * @param moduleAddr -Module Address
     * @return BaseModule
     */
    public BaseModule getModuleObject(final int moduleAddr) {
        // Returns null when no VirtualNetwork instance exists or no responding module has this
        // address; with several matches the first in the responding list wins.
        if (VirtualNetwork.getInstance() != null) {
            final List<BaseModule> lstRespondModules =
                VirtualNetwork.getInstance().getRespondingModules();

            for (final BaseModule bm : lstRespondModules) {
                if (bm.getAddress() == moduleAddr) {
                    return bm;
                }
            }
        }

        return null;
    }

    /**
     * Returns the responding module with the given address on the given network.
     */
    public BaseModule getModuleObject(final int moduleAddr, final VehicleNetwork vehicleNetwork) {
        // Same search as the single-argument overload but also requires the module's network
        // protocol to equal the given network, so a module address present on two networks
        // resolves to the right one.
        if (VirtualNetwork.getInstance() != null) {
            final List<BaseModule> lstRespondModules =
                VirtualNetwork.getInstance().getRespondingModules();

            for (final BaseModule bm : lstRespondModules) {
                if (bm.getAddress() == moduleAddr && bm.getNetworkProtocol() == vehicleNetwork) {
                    return bm;
                }
            }
        }

        return null;
    }

    /**
     * Looks the DID up in the module's specification, or by id alone when the module is unknown.
     */
    private DataIdentifier getDidOfModule(final BaseModule baseModule, final int didid, final int moduleAddr) {
        // With a known module the lookup is narrowed by the module spec name and address; without
        // one only the DID id is used.
        return baseModule != null
            ? getDidProviderObject().getDidByAddress(didid, baseModule.getSpec().name(), moduleAddr)
            : getDidProviderObject().getDidByAddress(didid);
    }

    /**
     * Parses the value of one snapshot DID starting at pos and adds its subfields to dspSnapData.
     *
     * @return the position after the DID data
     */
    private int parseSnapshotDidInfo(final int moduleAddr, final int pos, final int didid,
        final byte[] arrayData, final DSPSnapShotData dspSnapData) {
        // Start offset of this DID's value bytes; it becomes the return value, so the caller
        // resumes reading the next DID id from it.
        int modPos = pos;
        try {
            // Module lookup is repeated here from the VirtualNetwork rather than passed in, and
            // may be null, in which case the DID is resolved by id only.
            final BaseModule baseModule = VirtualNetwork.getInstance().getModule(moduleAddr);

            DataIdentifier did = getDidOfModule(baseModule, didid, moduleAddr);
            if (did != null) {
                // Default value length comes from the DID definition; it may be replaced below by
                // the two-byte rule or the variable-length variant.
                int size = did.getSize();

                // copyOfRange pads with zeros if the definition is longer than the remaining
                // message, so a short final DID still yields size bytes here.
                byte[] tempSnapData = Arrays.copyOfRange(arrayData, modPos, (modPos + size));

                // DID 62493 is inspected so that checkF41D can switch later DIDs in DID_LIST to
                // two-byte values for the rest of this message.
                if (didid == 62493) {
                    checkF41D(tempSnapData);
                }

                // Example: a DID in DID_LIST defined as one byte is read as two bytes once the
                // flag is set, and the returned position advances by 2 instead of 1.
                if (isTwoByteLength() && DID_LIST.contains(didid)) {
                    size = 2;
                    tempSnapData = Arrays.copyOfRange(arrayData, modPos, (modPos + size));
                }

                // snapData keeps the bytes read before any variable-length resizing; it is what
                // each DSPSnapShotDIDInfo below stores as the DID's raw data.
                final byte[] snapData = tempSnapData;
                did.setData(snapData);

                if (didid == DID_F4AD) {
                    getServiceProcessorUtil();

                    // For the variable-length DID the definition is fetched, the variant chosen
                    // from the bytes already read, and the DID rebuilt from the variant; e.g. a
                    // variant reporting 5 payload bytes re-reads 5 bytes and advances the position
                    // by 5.
                    final DidDefinition definition =
                        serviceProcessorUtil.performVariableLengthDids(didid);
                    final Variant variant = serviceProcessorUtil.getVariant(definition, tempSnapData);
                    size = variant.getPayloadBytes();
                    tempSnapData = Arrays.copyOfRange(arrayData, modPos, (modPos + size));
                    did = serviceProcessorUtil.createDid(definition, variant, baseModule, tempSnapData);
                    did.setDataForVariableLengthDid(tempSnapData);

                }

                // One DSPSnapShotDIDInfo is added per named subfield, all sharing the DID id and
                // raw bytes but each with its own value, unit and bit range.
                for (final Subfield sf : did.getSubfields()) {
                    if (sf.getShortName() == null) {
                        // Subfields without a short name are not displayed
                        continue;
                    }

                    final DidParameter converter = sf.getConverter();
                    String unit = "";
                    String value;
                    // Enumerated subfields of the variable-length DID are decoded by
                    // ServiceProcessorUtil; every other subfield uses its own formatted value.
                    if ((converter instanceof EnumeratedDidParameter)
                        && (didid == DID_F4AD)) {
                        value = serviceProcessorUtil.decode(sf.getData(), converter);
                    } else {
                        value = sf.getDataFormatted();
                    }
                    // For numeric subfields the unit comes from the UNITS_RAW tool parameter when
                    // Units recognises it, otherwise from the converter, and the value is then
                    // re-rounded by getUserDefineConvertedValue.
                    if (converter instanceof NumericDidParameter) {
                        final Param param = getDidProviderObject()
                            .getParamsForTool("G1906412", sf, "UNITS_RAW");
                        if (param == null || Units.get(param.getValue()) == null) {
                            unit = ((NumericDidParameter) converter).getUnit();
                            LOG.debug("NO units in MDL2 Parameters : {} ", sf.getShortName());
                        } else {
                            unit = param.getValue();
                        }
                        value = getUserDefineConvertedValue(sf, value);
                    }
                    final String fieldName = sf.getShortName();

                    final DSPSnapShotDIDInfo snapDIDInfo =
                        new DSPSnapShotDIDInfo(didid, snapData, value, unit, fieldName);
                    snapDIDInfo.setSignalId(
                        new SignalId(moduleAddr, didid, fieldName, sf.getLsb(), sf.getMsb()));

                    dspSnapData.addSnapShotDID(snapDIDInfo);
                }

                // The position advances only when the DID was found and parsed without exception;
                // an unknown DID or any exception returns the original position.
                modPos = modPos + size;
            } else {
                LOG.debug("parseSnapshotDidInfo DID id not found {}", didid);
            }
        } catch (final Exception e) {
            // Any failure, including a non-numeric value reaching Double.valueOf, is logged and
            // swallowed, so subfields already added for this DID stay in dspSnapData.
            LOG.error("Exception in parseSnapshotDidInfo: {}", e.getMessage());
        }

        return modPos;
    }

    /**
     * Creates the ServiceProcessorUtil object if it does not exist yet.
     */
    private void getServiceProcessorUtil() {
        // Lazily creates the utility used by the variable-length DID path.
        if (serviceProcessorUtil == null) {
            this.serviceProcessorUtil = new ServiceProcessorUtil();
        }
    }

    /**
     * Sets the two-byte length flag when the high nibble of the first byte is set.
     */
    public void checkF41D(final byte[] tempSnapData) {
        // Null or empty input leaves the flag untouched; the flag is only ever set here, and
        // cleared at the end of parseSnapShotdata.
        if (tempSnapData != null && tempSnapData.length > 0) {
            final int value = tempSnapData[0] & 0xFF;
            // Tests the upper four bits of the unsigned first byte: 0x25 sets the flag because
            // 0x20 is non-zero, while 0x05 leaves it as it was.
            if ((value & 0xF0) != 0) {
                this.isTwoByteLength = true;
            }
        }
    }

    /**
     * @return the isTwoByteLength
     */
    public boolean isTwoByteLength() {
        // Reflects whether a DID 62493 value with any of its upper four bits set has been seen in
        // the current snapshot parse.
        return this.isTwoByteLength;
    }

    /**
     * @apiNote:Format SnapShot response for Customer. [<DtcBytes (3)><StatusByte (1)><Record
     *     Number(1)><Num of IDs(1)][<ID (2)>[<value (x)>]]
     */
    private void parseSnapShotdata(final int moduleAddr, final VehicleMessage message,
        final DTCSnapShotInput retDTCInput, final VehicleNetwork protocol) {
        // Layout read below: bytes 6-7 DTC code, byte 8 failure type, byte 9 status, byte 10
        // record number, DID entries from byte 12 on.
        final byte[] arrayData = message.getData();
        final int arraySize = arrayData.length;
        LOG.debug("DTC NodeAddr: " + String.format("%02x ", retDTCInput.getModuleAddr()) + "- "
            + String.format("%02x", retDTCInput.getDTCNum1() & 0xFF)
            + String.format("%02x ", retDTCInput.getDTCNum2() & 0xFF)
            + String.format("%02x ", (retDTCInput.getFailureType() & 0xFF)));

        LOG.debug("running Snapshot Parsing... {}", hex4uc(retDTCInput.getModuleAddr()));

        String bufferDump = null;
        // rawData keeps everything from byte 4 on and is attached to the snapshot unchanged,
        // whatever the DID parse below manages to decode.
        int pos = 4;
        final byte[] rawData = Arrays.copyOfRange(arrayData, pos, arraySize);
        pos += 2;
        final byte[] codeBytesDTC = Arrays.copyOfRange(arrayData, pos, (pos + 2));
        final String rawValDtc = byteArrayToHexString(codeBytesDTC);
        pos += 2;
        final String failureType = String.format("%02X", arrayData[pos]);
        final String statusByte = String.format("%02X", arrayData[pos + 1]);
        pos += 2;

        boolean bFirstEvent = false;
        // The snapshot counts as the first event when the record byte is 0x10 in normal snapshot
        // mode or 0x00 in OBD freeze-frame mode; e.g. 0x10 with the freeze-frame flag set is not a
        // first event.
        if (arraySize > pos
            && ((!serviceProcessorImpl.getIsOBDFreezeFrame() && arrayData[pos] == 0x10)
            || (serviceProcessorImpl.getIsOBDFreezeFrame() && arrayData[pos] == 0x00))) {
            bFirstEvent = true;
        }
        pos += 2;

        DSPSnapShotData dspSnapData = null;

        // A snapshot object exists only when at least one byte follows the twelve header bytes;
        // otherwise the loop below does not run and nothing is added to the owner.
        if (arraySize > pos) {
            dspSnapData = new DSPSnapShotData(rawValDtc, failureType, statusByte, bFirstEvent);
        }

        final BaseModule module = getModuleObject(moduleAddr);
        String moduleAcronym = "";
        if (module != null) {
            moduleAcronym = module.getName();
        }

        // Remembered only for the log message, since a wrong size for the previous DID is a likely
        // cause of an unreadable next DID id.
        String previousDid = "";

        /*
         * Response message contains module DID identifiers/values. If the data is not available
         * or not properly formatted no further processing is done and the raw data that was not
         * read is added to the output as a buffer dump.
         */
        while (arraySize > pos) {
            SignalId signalId = null;
            String fieldName = null;

            // A single trailing byte cannot form a DID id, so it is kept as the buffer dump and
            // parsing stops.
            if (arraySize < pos + 2) {
                final byte[] remainingBytes = Arrays.copyOfRange(arrayData, pos, arraySize);
                bufferDump = byteArrayToHexString(remainingBytes);
                LOG.info(" Module Address :: "
                    + (String.format("%02x ", retDTCInput.getModuleAddr())).toUpperCase(
                    Locale.ENGLISH) + " " + moduleAcronym + ", DTC :: " + rawValDtc + failureType
                    + statusByte + ", No PID id found, so writing rest of data to  Buffer Dump :: "
                    + bufferDump);
                break;
            }

            final byte[] codeBytesDid = Arrays.copyOfRange(arrayData, pos, (pos + 2));

            pos += 2;

            final String rawValDid = byteArrayToHexString(codeBytesDid);

            // The two id bytes become an unsigned int, e.g. bytes 0xF4 0x0C give 62476.
            final int didid = Integer.parseInt(rawValDid, 16);

            final BaseModule baseModule = VirtualNetwork.getInstance().getModule(moduleAddr);

            final DataIdentifier did = getDidOfModule(baseModule, didid, moduleAddr);
            // True when the DID is known and has definition data but its declared size runs past
            // the end of the message.
            final boolean bDataNotFound =
                (did != null) && (arraySize < (pos + did.getSize()) && did.hasMDLData());

            boolean isSnapShotEnabledValue = true;

            // Only the last subfield survives this loop, so the SNAPSHOT_ENABLED lookup below uses
            // the last subfield's name and bit range.
            if (did != null) {
                final List<Subfield> list = did.getSubfields();
                for (final Subfield sf : list) {
                    fieldName = sf.getShortName();
                    signalId = new SignalId(moduleAddr, didid, fieldName, sf.getLsb(), sf.getMsb());
                }
            }
            if (signalId != null && fieldName != null) {
                final Param isSnapShotEnabled = getDidProviderObject()
                    .getParamsForTool("G1906412", signalId, "SNAPSHOT_ENABLED", "G2300007",
                        "G2248544");
                // Without the parameter the DID counts as enabled; with it, only a value parsing
                // as "true" keeps it enabled.
                if (isSnapShotEnabled != null) {
                    isSnapShotEnabledValue = Boolean.parseBoolean(isSnapShotEnabled.getValue());
                }
            }
            // If no DID ID found, store buffer data and exit.
            if ("0000".equals(rawValDid) || did == null || bDataNotFound || !isSnapShotEnabledValue) {
                // Keep the DID id and the remaining bytes as buffer dump
                if (pos != arraySize) {
                    final byte[] remainingBytes = Arrays.copyOfRange(arrayData, pos, arraySize);
                    bufferDump = rawValDid + byteArrayToHexString(remainingBytes);
                } else {
                    bufferDump = rawValDid;
                }
                if (!isSnapShotEnabledValue) {
                    LOG.info(" Module Address :: "
                        + (String.format("%02x ", retDTCInput.getModuleAddr()).toUpperCase(
                        Locale.ENGLISH) + " " + moduleAcronym + ", DTC :: " + rawValDtc
                        + failureType + statusByte + ", PID:: " + rawValDid + ", PID NAME:: "
                        + fieldName
                        + "  data does not match with MDL2, so writing rest of data to  Buffer Dump :: "
                        + bufferDump));
                } else {
                    LOG.info(" Module Address :: "
                        + (String.format("%02x ", retDTCInput.getModuleAddr()).toUpperCase(
                        Locale.ENGLISH) + " " + moduleAcronym + ", DTC :: " + rawValDtc
                        + failureType + statusByte + ", PID " + rawValDid
                        + "  is having issues, either the did  " + rawValDid
                        + " is not present in MDL2 , not enabled for Self Test snapshot or the previousDid "
                        + previousDid
                        + " size is incorrect ..So writing rest of data to  Buffer Dump :: "
                        + bufferDump));
                }
                // One unreadable DID ends the whole parse; any DIDs after it appear only in the
                // buffer dump.
                break;
            }

            previousDid = rawValDid;

            // Each DID reports back where the next DID id starts; if it returns the same position,
            // the next two value bytes are read as a DID id.
            pos = parseSnapshotDidInfo(moduleAddr, pos, didid, arrayData, dspSnapData);
        }

        // Cleared after every message so the two-byte rule from one snapshot does not leak into
        // the next parse.
        isTwoByteLength = false;

        if (dspSnapData != null) {
            // Bytes 6 to 9 form the four-byte DTC record: two code bytes, the failure type and the
            // status.
            final byte[] codeBytesDTC1 = Arrays.copyOfRange(arrayData, 6, 10);
            DiagnosticTroubleCode dtcObj = null;

            dtcObj = new DiagnosticTroubleCode(true, moduleAddr, codeBytesDTC1, null, protocol);

            // In OBD freeze-frame mode the data is filed as freeze-frame data without the buffer
            // dump or raw bytes; otherwise it is a snapshot carrying both.
            if (serviceProcessorImpl.getIsOBDFreezeFrame()) {
                dtcObj.addFreezeFrameData(dspSnapData);
                serviceProcessorImpl.addDTCs("DSP_FREEZEFRAME", moduleAddr, dtcObj);

            } else {
                dspSnapData.setBufferDump(bufferDump);
                dspSnapData.setRawData(rawData);
                dtcObj.addSnapShotData(dspSnapData);

                serviceProcessorImpl.addDTCs("DSP_SNAPSHOT", moduleAddr, dtcObj);
            }
        }
    }

    /**
     * @apiNote Format SnapShot response for Customer. [<DtcBytes (3)><StatusByte (1)><Record
     *     Number(1)><Num of IDs(1)][<ID (2)>[<value (x)>]]
     */
    public void parseJVDTCSnapShotdata(final int moduleAddr, final VehicleMessage message,
        final DTCSnapShotInput retDTCInput, final VehicleNetwork protocol) {
        // Same twelve-byte header as parseSnapShotdata up to the status byte, but the rest repeats
        // records of event type byte, DID count byte and that many DID entries.
        final byte[] arrayData = message.getData();
        final int arraySize = arrayData.length;
        LOG.debug("DTC NodeAddr: " + String.format("%02x ", retDTCInput.getModuleAddr()) + "- "
            + String.format("%02x", retDTCInput.getDTCNum1() & 0xFF)
            + String.format("%02x ", retDTCInput.getDTCNum2() & 0xFF)
            + String.format("%02x ", (retDTCInput.getFailureType() & 0xFF)));

        LOG.debug("running Snapshot Parsing... {}", hex4uc(retDTCInput.getModuleAddr()));

        String bufferDump = null;
        int pos = 4;
        final byte[] rawData = Arrays.copyOfRange(arrayData, pos, arraySize);
        pos += 2;
        final byte[] codeBytesDTC = Arrays.copyOfRange(arrayData, pos, (pos + 2));
        final String rawValDtc = byteArrayToHexString(codeBytesDTC);
        pos += 2;
        final String failureType = String.format("%02X", arrayData[pos]);
        final String statusByte = String.format("%02X", arrayData[pos + 1]);
        pos += 2;
        DSPSnapShotData dspSnapData = null;

        // Needs both the event type and DID count bytes; a lone trailing byte ends the loop.
        while (arraySize > pos + 1) {
            final String eventType = String.format("%02X", arrayData[pos]);
            final String num = String.format("%02X", arrayData[pos + 1]);
            pos += 2;
            // The count byte is read unsigned, e.g. "03" means three DID entries follow.
            final int numofDids = Integer.parseInt(num, 16);

            // Each record gets its own snapshot object, added as a separate DTC entry when the
            // record is complete.
            dspSnapData = null;

            if (arraySize > pos) {
                dspSnapData = new DSPSnapShotData(rawValDtc, failureType, statusByte, eventType);
            }

            final BaseModule module = getModuleObject(moduleAddr);
            String moduleAcronym = "";
            if (module != null) {
                moduleAcronym = module.getName();
            }

            String previousDid = "";
            for (int i = 0; i < numofDids; i++) {
                SignalId signalId = null;
                String fieldName = null;

                if (arraySize < pos + 2) {
                    final byte[] remainingBytes = Arrays.copyOfRange(arrayData, pos, arraySize);
                    bufferDump = byteArrayToHexString(remainingBytes);
                    LOG.info(" Module Address :: "
                        + (String.format("%02x ", retDTCInput.getModuleAddr()).toUpperCase(
                        Locale.ENGLISH)) + " " + moduleAcronym + ", DTC :: " + rawValDtc
                        + failureType + statusByte
                        + ", No PID id found, so writing rest of data to  Buffer Dump :: "
                        + bufferDump);

                    // Pushing pos past the end also ends the outer record loop, so no later record
                    // is read after the data runs out.
                    pos += arraySize;

                    break;
                }

                final byte[] codeBytesDid = Arrays.copyOfRange(arrayData, pos, (pos + 2));

                pos += 2;

                final String rawValDid = byteArrayToHexString(codeBytesDid);

                final int didid = Integer.parseInt(rawValDid, 16);

                final BaseModule baseModule = VirtualNetwork.getInstance().getModule(moduleAddr);

                // The module is handed to VirtualNetworkHelper.setModule before the DID lookup
                // whenever it is known.
                if (baseModule != null) {
                    final Module mod = new Module(baseModule.getAddress(), baseModule.getName());
                    setModule(mod);
                }

                final DataIdentifier did = getDidOfModule(baseModule, didid, moduleAddr);
                final boolean bDataNotFound =
                    (did != null) && (arraySize < (pos + did.getSize()) && did.hasMDLData());

                boolean isSnapShotEnabledValue = true;

                if (did != null) {
                    final List<Subfield> list = did.getSubfields();
                    for (final Subfield sf : list) {
                        fieldName = sf.getShortName();

                        signalId =
                            new SignalId(moduleAddr, didid, fieldName, sf.getLsb(), sf.getMsb());
                    }
                }
                if (signalId != null && fieldName != null) {
                    final Param isSnapShotEnabled = getDidProviderObject()
                        .getParamsForTool("G1906412", signalId, "SNAPSHOT_ENABLED", "G2300007",
                            "G2248544");
                    if (isSnapShotEnabled != null) {
                        isSnapShotEnabledValue = Boolean.parseBoolean(isSnapShotEnabled.getValue());
                    }
                }
                // If no DID ID found, store buffer data and exit.
                if ("0000".equals(rawValDid) || did == null || bDataNotFound
                    || !isSnapShotEnabledValue) {
                    // Keep the DID id and the remaining bytes as buffer dump
                    if (pos != arraySize) {
                        final byte[] remainingBytes = Arrays.copyOfRange(arrayData, pos, arraySize);
                        bufferDump = rawValDid + byteArrayToHexString(remainingBytes);
                    } else {
                        bufferDump = rawValDid;
                    }

                    if (!isSnapShotEnabledValue) {
                        LOG.info(" Module Address :: "
                            + (String.format("%02x ", retDTCInput.getModuleAddr()).toUpperCase(
                            Locale.ENGLISH) + " " + moduleAcronym + ", DTC :: " + rawValDtc
                            + failureType + statusByte + ", PID:: " + rawValDid + ", PID NAME:: "
                            + fieldName
                            + "  data does not match with MDL2, so writing rest of data to  Buffer Dump :: "
                            + bufferDump));
                    } else {
                        LOG.info(" Module Address :: "
                            + (String.format("%02x ", retDTCInput.getModuleAddr()).toUpperCase(
                            Locale.ENGLISH) + " " + moduleAcronym + ", DTC :: " + rawValDtc
                            + failureType + statusByte + ",snapshot event number 0x" + eventType
                            + " ::, PID " + rawValDid + "  is having issues, either the did  "
                            + rawValDid
                            + " is not present in MDL2 , not enabled for Self Test snapshot or the previousDid "
                            + previousDid
                            + " size is incorrect ..So writing rest of data to  Buffer Dump :: "
                            + bufferDump));
                    }

                    // As above, an unreadable DID stops both this record and every record after
                    // it; the buffered bytes go to the current record's snapshot.
                    pos += arraySize;

                    break;
                }

                previousDid = rawValDid;

                // Advances by the DID's parsed size; the DID count bounds the loop, not the
                // message length.
                pos = parseSnapshotDidInfo(moduleAddr, pos, didid, arrayData, dspSnapData);
            }

            if (dspSnapData != null) {
                // Every record of the message is filed under the same four-byte DTC taken from
                // bytes 6 to 9.
                final byte[] codeBytesDTC1 = Arrays.copyOfRange(arrayData, 6, 10);
                final DiagnosticTroubleCode dtcObj =
                    new DiagnosticTroubleCode(true, moduleAddr, codeBytesDTC1, null, protocol);

                dspSnapData.setBufferDump(bufferDump);
                dspSnapData.setRawData(rawData);
                dtcObj.addSnapShotData(dspSnapData);

                serviceProcessorImpl.addDTCs("DSP_SNAPSHOT", moduleAddr, dtcObj);
            }
        }
    }

    /**
     * Handles snapshot responses: every message longer than four bytes marks its module as
     * responded, negative codes are recorded, and only the first positive readSnapShotDTCs message
     * is parsed, after which the loop stops.
     */
    public void parseSnapShotMessageReceived(
        final Set<Entry<Integer, VehicleNetwork>> respondedModuleNodes,
        final List<VehicleMessage> messages, final DTCSnapShotInput retDTCInput,
        final VehicleNetwork protocol) {
        LOG.debug("parseSnapShotMessageReceived Module {}", hex4uc(retDTCInput.getModuleAddr()));

        for (final VehicleMessage message : messages) {
            if (message.getData().length <= 4) {
                continue;
            }

            final int moduleAddr = VirtualNetwork.getInstance().getResponseModuleAddr(message);
            respondedModuleNodes.add(new AbstractMap.SimpleImmutableEntry<>(moduleAddr, protocol));

            final UdsServiceRequest udsReq = message.getServiceRequest();

            // A pending NRC only updates lastNRC; the loop then moves on without parsing, since
            // the positive branch is an else-if.
            if (message.getNegativeResponseCode() != NegativeResponseCode.success) {
                LOG.debug("Module {} responded with NRC {}", hex4uc(moduleAddr),
                    message.getNegativeResponseCode());

                if (message.getNegativeResponseCode().getCode() == BaseServiceProcessor.PENDING_CODE) {
                    // Set last NRC that was received
                    lastNRC = message.getNegativeResponseCode();
                } else {
                    handleNegativeResponse(message);

                    continue;
                }
            } else if (udsReq == UdsServiceRequest.readSnapShotDTCs) {
                LOG.debug("parseSnapShotMessageReceived Module {} calling parseSnapShotdata ",
                    hex4uc(retDTCInput.getModuleAddr()));

                // During the vehicle-id process the snapshot is stored raw without DID decoding;
                // otherwise it is fully parsed.
                if (VirtualNetwork.getInstance().isVehicleIdProcess()) {
                    collectSnapshotdataInfo(moduleAddr, message, protocol);
                } else {
                    parseSnapShotdata(moduleAddr, message, retDTCInput, protocol);
                }

                break;
            }
        }
    }

    /**
     * Builds a snapshot holding the whole message as raw data, with no DID decoding and no failure
     * type or status; exceptions are logged and swallowed.
     */
    public void collectSnapshotdataInfo(final int moduleAddr, final VehicleMessage message,
        final VehicleNetwork protocol) {
        try {
            LOG.info("Collecting snapshot data and saving raw bytes");
            final byte[] arrayData = message.getData();
            final int arraySize = arrayData.length;

            // Same offsets as parseSnapShotdata: DTC code at bytes 6-7, record byte at 10, payload
            // from 12.
            int pos = 6;
            final byte[] codeBytesDTC = Arrays.copyOfRange(arrayData, pos, (pos + 2));
            final String rawValDtc = byteArrayToHexString(codeBytesDTC);
            pos += 4;
            boolean bFirstEvent = false;

            if (arraySize > pos
                && ((!serviceProcessorImpl.getIsOBDFreezeFrame() && arrayData[pos] == 0x10)
                || (serviceProcessorImpl.getIsOBDFreezeFrame() && arrayData[pos] == 0x00))) {
                bFirstEvent = true;
            }
            boolean isJMC = false;
            String eventType = "";
            final BaseModule baseModule = VirtualNetwork.getInstance().getModule(moduleAddr);
            // For JMC modules the record byte is kept as an event type string, and that form of
            // snapshot replaces the first-event flag.
            if (arraySize > pos && baseModule != null
                && baseModule.getVehMan() == VehicleManufacturer.JMC) {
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
            if (dspSnapData != null) {
                dspSnapData.setRawData(arrayData);
                final byte[] codeBytesDTC1 = Arrays.copyOfRange(arrayData, 6, 10);
                DiagnosticTroubleCode dtcObj = null;
                dtcObj = new DiagnosticTroubleCode(true, moduleAddr, codeBytesDTC1, null, protocol);

                if (serviceProcessorImpl.getIsOBDFreezeFrame()) {
                    dtcObj.addFreezeFrameData(dspSnapData);
                    serviceProcessorImpl.addDTCs("DSP_FREEZEFRAME", moduleAddr, dtcObj);
                } else {
                    dtcObj.addSnapShotData(dspSnapData);
                    serviceProcessorImpl.addDTCs("DSP_SNAPSHOT", moduleAddr, dtcObj);
                }
            }
        } catch (final Exception e) {
            LOG.error("An unexpected error occurred while collecting snapshot: ", e);
        }
    }

    /**
     * Convenience overload with no module spec and no network; responders are recorded with a null
     * protocol.
     */
    public boolean parseMessageReceived(
        final Set<Entry<Integer, VehicleNetwork>> respondedModuleNodes,
        final Set<Entry<Integer, VehicleNetwork>> negRespondedModuleNodes,
        final List<VehicleMessage> messages) {
        return parseMessageReceived(respondedModuleNodes, negRespondedModuleNodes, messages, null,
            null);
    }

    /**
     * Overload without a module spec; the DID provider then resolves DIDs with a null spec.
     */
    public boolean parseMessageReceived(
        final Set<Entry<Integer, VehicleNetwork>> respondedModuleNodes,
        final Set<Entry<Integer, VehicleNetwork>> negRespondedModuleNodes,
        final List<VehicleMessage> messages, final VehicleNetwork protocol) {
        return parseMessageReceived(respondedModuleNodes, negRespondedModuleNodes, messages, null,
            protocol);
    }

    /**
     * Sum of record counts from the DTC parsers since the last reset.
     */
    public int getTotalDTCs() {
        return this.totalDTCs;
    }

    public void resetTotalDTCs() {
        this.totalDTCs = 0;
    }

    /**
     * Parses the received messages according to their service request.
     *
     * @return true if at least one positive response was handled
     */
    public boolean parseMessageReceived(
        final Set<Entry<Integer, VehicleNetwork>> respondedModuleNodes,
        final Set<Entry<Integer, VehicleNetwork>> negRespondedModuleNodes,
        final List<VehicleMessage> messages, final String moduleSpec,
        final VehicleNetwork protocol) {
        // Passes 0 as the requested DID, so a negative DID read through this overload is recorded
        // under DID 0.
        return parseMessageReceived(respondedModuleNodes, negRespondedModuleNodes, messages,
            moduleSpec, protocol, 0);
    }

    /**
     * As above; a negative answer to a DID read is recorded under requestedDid.
     */
    public boolean parseMessageReceived(
        final Set<Entry<Integer, VehicleNetwork>> respondedModuleNodes,
        final Set<Entry<Integer, VehicleNetwork>> negRespondedModuleNodes,
        final List<VehicleMessage> messages, final String moduleSpec,
        final VehicleNetwork protocol, final int requestedDid) {
        boolean bRespond = false;

        // Messages of four bytes or less are ignored entirely, not even recorded as responders.
        for (final VehicleMessage message : messages) {
            if (message.getData().length > 4) {
                final int moduleAddr = VirtualNetwork.getInstance().getResponseModuleAddr(message);
                respondedModuleNodes
                    .add(new AbstractMap.SimpleImmutableEntry<>(moduleAddr, protocol));
                final UdsServiceRequest udsReq = message.getServiceRequest();
                // The module is removed from the owner's pending list before its code is examined,
                // so a module still answering pending is re-added below and any other answer
                // leaves it off.
                serviceProcessorImpl.getPendingNrcList().removeIf(
                    // the module responded, so it is no longer pending
                    entry -> Objects.equals(entry.getKey(), moduleAddr)
                        && Objects.equals(entry.getValue(), protocol));

                if (message.getNegativeResponseCode() != NegativeResponseCode.success) {
                    // A response-pending code is not a refusal: the module is queued for a retry
                    // and not added to the negative-responders set.
                    if (message.getNegativeResponseCode().getCode() == BaseServiceProcessor.PENDING_CODE) {
                        // Set last NRC as pending NRC for future use
                        lastNRC = message.getNegativeResponseCode();
                        // add to the pending list module responses to send
                        // request again
                        serviceProcessorImpl.getPendingNrcList()
                            .add(new AbstractMap.SimpleEntry<>(moduleAddr, protocol));
                    } else {
                        // set the last received NRC
                        svcNRC = message.getNegativeResponseCode();
                        negRespondedModuleNodes
                            .add(new AbstractMap.SimpleImmutableEntry<>(moduleAddr, protocol));
                        // The first call records a failed DID read for the owner, the second
                        // stores the module's NRC in negModuleResponseCode; both run for every
                        // non-pending refusal.
                        handleNegativeResponse(moduleAddr, message, udsReq, requestedDid);
                        handleNegativeResponse(message);
                    }
                } else if (udsReq == UdsServiceRequest.readDiagnosticTroubleCodesGds) {
                    bRespond = true;
                    parseGDSDTCCodes(moduleAddr, message, protocol);
                } else if (udsReq == UdsServiceRequest.readDiagnosticTroubleCodesGgds) {
                    bRespond = true;
                    parseGGDSDTCCodes(false, moduleAddr, message, protocol);
                } else if (udsReq == UdsServiceRequest.readHistoricalDTCGgds) {
                    bRespond = true;
                    parseGGDSDTCCodes(true, moduleAddr, message, protocol);
                } else if (udsReq == UdsServiceRequest.readPermanentDTCGgds) {
                    bRespond = true;
                    parsePermanentGGDSDTCCodes(moduleAddr, message, protocol);
                } else if (udsReq == UdsServiceRequest.readUdsPermanentDTC) {
                    bRespond = true;
                    parseUDSPermanentDTCCodes(moduleAddr, message, protocol);
                } else if ((udsReq == UdsServiceRequest.clearDiagnosticTroubleCodesGgds)
                    || (udsReq == UdsServiceRequest.clearDiagnosticTroubleCodesGds)) {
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
     * Reset first so a response too short for either seed length leaves no seed from an earlier
     * call.
     */
    private void parseSecuritySeedBytes(final VehicleMessage message) {
        securitySeedStr = null;

        final byte[] seed;

        // Long responses give a 16-byte seed taken from bytes 6 to 21; responses of 9 to 15 bytes
        // give a 3-byte seed from bytes 6 to 8.
        if (message.getData().length >= 16) {
            seed = Arrays.copyOfRange(message.getData(), 6, 22);
            securitySeedStr = byteArrayToHexString(seed);
        } else if (message.getData().length >= 9) {
            seed = Arrays.copyOfRange(message.getData(), 6, 9);
            securitySeedStr = byteArrayToHexString(seed);
        }
    }

    /**
     * Decodes an IO control answer like parseReadPID: DID id in bytes 5-6, value from byte 7,
     * result stored in the owner's IO control map keyed by DID, so a later answer for the same DID
     * replaces the earlier.
     */
    private void parseIOControlResponse(final int moduleAddr, final VehicleMessage message,
        final String moduleSpec) {
        LOG.info("parsing IO Control response : -" + message.getDataAsString());

        if (message.getData().length >= 8) {
            final byte[] codePID = Arrays.copyOfRange(message.getData(), 5, 7);
            final String strPID = byteArrayToHexString(codePID);
            final int didid = Integer.parseInt(strPID, 16);

            final byte[] codeBytes = Arrays.copyOfRange(message.getData(), 7,
                message.getData().length);
            String strConvertedValue = "";
            String unit = "";
            final DataIdentifier did =
                getDidProviderObject().getDidByAddress(didid, moduleSpec, moduleAddr);
            if (did != null) {
                did.setData(codeBytes);
                // The value is the first subfield with a non-empty formatted value; the unit comes
                // from the last numeric subfield examined up to that point.
                for (final Subfield sf : did.getSubfields()) {
                    final DidParameter converter = sf.getConverter();

                    if (converter instanceof NumericDidParameter) {
                        final Param param = getDidProviderObject()
                            .getParamsForTool("G1906412", sf, "UNITS_RAW");
                        if (param == null || Units.get(param.getValue()) == null) {
                            unit = ((NumericDidParameter) converter).getUnit();
                            LOG.debug("NO units in MDL2 Parameters : {} ", sf.getShortName());
                        } else {
                            unit = param.getValue();
                        }
                    }

                    strConvertedValue = sf.getDataFormatted();
                    if ((null == strConvertedValue) || "".equals(strConvertedValue)) {
                        continue;
                    }

                    break;
                }
            } else {
                // An unknown DID keeps the value bytes as a hex string, e.g. {0x01, 0x2C} becomes
                // "012C", and the unit stays empty.
                strConvertedValue = byteArrayToHexString(codeBytes);
            }

            // When every subfield formatted to null, the first value byte is shown as a signed
            // decimal, e.g. 0xFF becomes "-1".
            if (strConvertedValue == null) {
                strConvertedValue = Byte.toString(ByteBuffer.wrap(codeBytes).get());
            }

            // Create DSPReadPIDData object and set the values
            final DSPReadPIDData readPIDObj =
                new DSPReadPIDData(moduleAddr, didid, strConvertedValue, codeBytes, unit);

            // Store the IO control result
            serviceProcessorImpl.getIOControlResult().put(didid, readPIDObj);
        }
    }

    /**
     * Overload that records a failed DID read under DID 0.
     */
    private void handleNegativeResponse(final int moduleAddr, final VehicleMessage message,
        final UdsServiceRequest udsReq) {
        handleNegativeResponse(moduleAddr, message, udsReq, 0);
    }

    private void handleNegativeResponse(final int moduleAddr, final VehicleMessage message,
        final UdsServiceRequest udsReq, final int didid) {
        LOG.debug("Module {} responded with NRC {}", hex4uc(moduleAddr),
            message.getNegativeResponseCode());

        // Only DID reads leave a record here; negative answers to other services are only logged
        // by this method.
        if (udsReq == UdsServiceRequest.readDataByIdentifier) {
            // The negative answer carries no DID, so it is recorded under the requested one; its
            // raw bytes are the service byte and the NRC.
            final byte[] codePID = Arrays.copyOfRange(message.getData(), 5, 7);

            // Create DSPReadPIDData object and set the values
            final DSPReadPIDData readPIDObj = new DSPReadPIDData(moduleAddr, didid, null, codePID,
                null);
            // The NRC on the record lets the owner tell a refused DID read from a successful one
            // with an empty value.
            readPIDObj.setNRC(message.getNegativeResponseCode());

            // Add completed object to the read PID data
            serviceProcessorImpl.addReadPIDData(readPIDObj);
        }
    }

    /**
     * Records the NRC of the responding module.
     */
    public void handleNegativeResponse(final VehicleMessage message) {
        // The map ends up holding the latest NRC per module: a new module is added, and an
        // existing one is overwritten when the code differs.
        final int nodeAddr = VirtualNetwork.getInstance().getResponseModuleAddr(message);
        if (negModuleResponseCode.containsKey(nodeAddr)) {
            for (final Map.Entry<Integer, NegativeResponseCode> entry : negModuleResponseCode
                .entrySet()) {
                if (nodeAddr == entry.getKey().intValue() && !message.getNegativeResponseCode()
                    .equals(entry.getValue())) {
                    negModuleResponseCode.put(nodeAddr, message.getNegativeResponseCode());
                }
            }
        } else {
            negModuleResponseCode.put(nodeAddr, message.getNegativeResponseCode());
        }
    }

    private void parseGDSDTCCodes(final int moduleAddr, final VehicleMessage message,
        final VehicleNetwork protocol) {
        // Records start after six header bytes (four bytes of data header, service and
        // sub-function) and are three bytes each.
        int msgDataSize = 6; // 4 bytes of data header + UDS Service Request + Sub-Function

        if (message.getData().length > msgDataSize) {
            msgDataSize = 3;

            // Trailing bytes that do not fill a record are ignored, e.g. a 16-byte message gives
            // (16 - 6) / 3 = 3 codes and drops one byte.
            final int numOfCodes = (message.getData().length - 6) / msgDataSize;

            // totalDTCs adds up the responses parsed since the last resetTotalDTCs.
            totalDTCs += numOfCodes;

            for (int index = 0; index < numOfCodes; index++) {
                // Record n covers bytes 6 + 3n to 8 + 3n, e.g. the second code is bytes 9 to 11.
                final byte[] codeBytes = Arrays
                    .copyOfRange(message.getData(), (msgDataSize * index + 6),
                        (msgDataSize * index + 6) + msgDataSize);
                final DiagnosticTroubleCode dtc =
                    new DiagnosticTroubleCode(false, moduleAddr, codeBytes, DTCType.CMDTC, protocol);
                serviceProcessorImpl.addDTCs("DSP_CONTDTC", moduleAddr, dtc);
            }
        }
    }

    private void parseGGDSDTCCodes(final boolean bHistorical, final int moduleAddr,
        final VehicleMessage message, final VehicleNetwork protocol) {
        // Seven header bytes then four-byte records; e.g. a 15-byte message holds (15 - 7) / 4 = 2
        // DTCs, while 5 or 6 bytes give 0.
        final int numOfDTCs = (message.getData().length - 7) / 4;

        totalDTCs += numOfDTCs;

        for (int i = 0; i < numOfDTCs; i++) {
            final byte[] codeBytes = Arrays.copyOfRange(message.getData(), (4 * i + 7),
                (4 * i + 7) + 4);

            // The historical flag selects both the DTC type and the key the owner files it under;
            // the same parser serves current and historical lists.
            final DiagnosticTroubleCode dtc = new DiagnosticTroubleCode(true, moduleAddr, codeBytes,
                bHistorical ? DTCType.HISTORICAL : DTCType.CMDTC, protocol);

            LOG.debug("DTC: {}", dtc.getCodeAsString());

            serviceProcessorImpl
                .addDTCs(bHistorical ? "DSP_HISTORICAL" : "DSP_CONTDTC", moduleAddr, dtc);
        }
    }

    private void parsePermanentGGDSDTCCodes(final int moduleAddr, final VehicleMessage message,
        final VehicleNetwork protocol) {
        // Six header bytes then two-byte codes; e.g. a 12-byte message holds 3 permanent DTCs.
        final int numOfDTCs = (message.getData().length - 6) / 2;

        totalDTCs += numOfDTCs;

        for (int i = 0; i < numOfDTCs; i++) {
            final byte[] codeBytes = Arrays.copyOfRange(message.getData(), (2 * i + 6),
                (2 * i + 6) + 2);

            final DiagnosticTroubleCode dtc = new DiagnosticTroubleCode(true, moduleAddr, codeBytes,
                DTCType.PERM, protocol);

            LOG.debug("DTC: {}", dtc.getCodeAsString());

            serviceProcessorImpl.addDTCs("DSP_PERMANENT", moduleAddr, dtc);
        }
    }

    private void parseUDSPermanentDTCCodes(final int moduleAddr, final VehicleMessage message,
        final VehicleNetwork protocol) {
        // Nine header bytes then four-byte records; e.g. a 17-byte message holds 2 permanent DTCs.
        final int numOfDTCs = (message.getData().length - 9) / 4;

        totalDTCs += numOfDTCs;

        for (int i = 0; i < numOfDTCs; i++) {
            final byte[] codeBytes = Arrays.copyOfRange(message.getData(), (4 * i + 9),
                (4 * i + 9) + 4);

            final DiagnosticTroubleCode dtc = new DiagnosticTroubleCode(true, moduleAddr, codeBytes,
                DTCType.PERM, protocol);

            LOG.debug("UDS DTC: {}", dtc.getCodeAsString());

            serviceProcessorImpl.addDTCs("DSP_PERMANENT", moduleAddr, dtc);
        }
    }

    /**
     * Needs at least eight bytes: two DID id bytes at 5-6 and at least one value byte from 7 on.
     */
    private void parseReadPID(final int moduleAddr, final VehicleMessage message,
        final String moduleSpec) {
        if (message.getData().length >= 8) {
            final byte[] codePID = Arrays.copyOfRange(message.getData(), 5, 7);
            final String strPID = byteArrayToHexString(codePID);
            // The DID id is the unsigned two-byte value, e.g. bytes 0xF1 0x90 give 61840.
            final int didid = Integer.parseInt(strPID, 16);

            final byte[] codeBytes = Arrays.copyOfRange(message.getData(), 7,
                message.getData().length);
            String strConvertedValue = "";

            String unit = "";
            // Unlike the snapshot parser, the spec passed in by the caller is used directly rather
            // than looking up the module.
            final DataIdentifier did =
                getDidProviderObject().getDidByAddress(didid, moduleSpec, moduleAddr);
            if (did != null) {
                did.setData(codeBytes);
                // Stops at the first subfield with a non-empty formatted value; the unit is
                // whatever the last numeric subfield examined supplied.
                for (final Subfield sf : did.getSubfields()) {
                    final DidParameter converter = sf.getConverter();

                    if (converter instanceof NumericDidParameter) {
                        final Param param = getDidProviderObject()
                            .getParamsForTool("G1906412", sf, "UNITS_RAW");
                        if (param == null || Units.get(param.getValue()) == null) {
                            unit = ((NumericDidParameter) converter).getUnit();
                            LOG.debug("NO units in MDL2 Parameters : {} ", sf.getShortName());
                        } else {
                            unit = param.getValue();
                        }
                    }

                    strConvertedValue = sf.getDataFormatted();
                    if ((null == strConvertedValue) || "".equals(strConvertedValue)) {
                        continue;
                    }

                    break;
                }
            } else {
                // Unknown DIDs are reported as the hex of the value bytes with an empty unit.
                strConvertedValue = byteArrayToHexString(codeBytes);
            }

            if (strConvertedValue == null) {
                // Falls back to the first value byte as a signed decimal when no subfield produced
                // a value.
                strConvertedValue = Byte.toString(ByteBuffer.wrap(codeBytes).get());
            }

            // Create DSPReadPIDData object and set the values
            final DSPReadPIDData readPIDObj =
                new DSPReadPIDData(moduleAddr, didid, strConvertedValue, codeBytes, unit);

            // Add completed object to the read PID data
            serviceProcessorImpl.addReadPIDData(readPIDObj);
        }
    }

    /**
     * Parses the Mode2 DTC codes.
     *
     * @throws VehicleCommsException
     */
    private void parseMode2DTCCodes(final int moduleAddr, final VehicleMessage message,
        final Mode2DTCInput mode2DTCInput, final int iCurFrameNum,
        final AtomicBoolean bMode2DataDone) throws VehicleCommsException {

        // Assigned once from the formatted DTC and matched against the caller's list of confirmed
        // DTC strings.
        final String strResponseDTC;

        // Only responses from modules 0x7E0 - 0x7E7 are handled
        if (moduleAddr >= 0x7E0 && moduleAddr <= 0x7E7) {
            // The DTC code is bytes 7-8 of the response; a code of 0000 ends the Mode2 DTC list
            // and signals the caller through bMode2DataDone without adding anything.
            final byte[] codeBytes = Arrays.copyOfRange(message.getData(), 7, 9);

            if ((codeBytes[0] & 0xFF) == 0 && (codeBytes[1] & 0xFF) == 0) {
                // end of DTC list
                bMode2DataDone.set(true);

                return;

            }

            final DiagnosticTroubleCode dtc =
                new DiagnosticTroubleCode(true, moduleAddr, codeBytes, DTCType.MODE2,
                    mode2DTCInput.getVehicleNetworkProtocol());

            strResponseDTC = dtc.getFormattedCode();

            // Matching is a case-insensitive substring test, so a list entry that contains the
            // formatted code counts as a match even with extra text around it.
            for (final String str : mode2DTCInput.getContDTCList()) {
                if (str.toUpperCase(Locale.ENGLISH).contains(strResponseDTC.toUpperCase(Locale.ENGLISH))) {
                    // Skips list entries already reported, so each matching entry is filed once
                    // per run until the processed list is reset.
                    if (!isContDTCfound(str)) {
                        final DSPSnapShotData dspFreezeFrame =
                            new DSPSnapShotData(strResponseDTC, "", "", false);

                        dtc.setFreezeFrameSnapShotData(dspFreezeFrame);
                        serviceProcessorImpl.addDTCs("DSP_MODE2", moduleAddr, dtc);

                        if (requestFreezeFrameData) {
                            // Freeze-frame data for the DTC is requested right away, after the DTC
                            // is already added to the owner.
                            serviceProcessorImpl.getMode2Service()
                                .mode2FreezeFrameData(mode2DTCInput, iCurFrameNum, dtc);
                        }

                        // Records the list entry, not the formatted code, which is what
                        // isContDTCfound later searches for.
                        lstProcessedMode2DTC.add(str);
                    }
                }
            }
        }
    }

    /**
     * Download freeze frame data for M2 dtcs if set to true.
     *
     * @param request
     */
    public void requestFreezeFrameData(final boolean request) {
        // Controls whether new Mode2 DTCs trigger an immediate freeze-frame request.
        this.requestFreezeFrameData = request;
    }

    /**
     * True when any processed entry contains the given string as a substring.
     */
    private boolean isContDTCfound(final String str) {
        boolean bFound = false;
        for (final String strProcessedDTC : lstProcessedMode2DTC) {
            if (strProcessedDTC.contains(str)) {
                bFound = true;
                break;
            }
        }
        return bFound;
    }

    /**
     * Parses the Mode2 responses of the input module.
     *
     * @return true if a Mode2 response was received
     * @throws VehicleCommsException
     */
    public boolean parseMode2MessageReceived(
        final Set<Entry<Integer, VehicleNetwork>> respondedModuleNodes,
        final List<VehicleMessage> messages, final Mode2DTCInput mode2DTCInput,
        final int iCurFrameNum, final AtomicBoolean bMode2DataDone)
        throws VehicleCommsException {
        boolean bRespond = false;
        // Only responses from this module are parsed; others are still recorded as responders.
        final int inputModuleAddr = mode2DTCInput.getModuleAddr();

        for (final VehicleMessage message : messages) {
            if (message.getData().length <= 4) {
                continue;
            }

            final int moduleAddr;
            // On DoIP the message id is the module address; on other networks the response id sits
            // 8 above the request address, e.g. 0x7E8 gives 0x7E0.
            if (mode2DTCInput.getVehicleNetworkProtocol() == VehicleNetwork.DOIP) {
                moduleAddr = message.getMessageId();
            } else {
                moduleAddr = message.getMessageId() - 8;

            }
            respondedModuleNodes
                .add(new AbstractMap.SimpleImmutableEntry<>(moduleAddr,
                    mode2DTCInput.getVehicleNetworkProtocol()));

            final UdsServiceRequest udsReq = message.getServiceRequest();

            // A negative code is recorded but does not stop the check below, so a message still
            // typed readMode2 goes on to the parser.
            if (message.getNegativeResponseCode() != NegativeResponseCode.success) {
                handleNegativeResponse(message);
            }

            // The result is true for a readMode2 message from any module, not only the input one.
            if (udsReq == UdsServiceRequest.readMode2) {
                bRespond = true;

                if (inputModuleAddr == moduleAddr) {
                    parseMode2DTCCodes(moduleAddr, message, mode2DTCInput, iCurFrameNum,
                        bMode2DataDone);

                    // Only the first readMode2 response from the input module is parsed per call.
                    break;
                }
            }
        }

        return bRespond;
    }

    public void resetAlreadyProcessedMode2DTCList() {
        lstProcessedMode2DTC.clear();
    }

    /**
     * Returns the four index bytes of the Mode2 response of the input module, or an empty
     * collection if there is none.
     */
    public ByteCollection parseMode2IndexMessageReceived(
        final Set<Entry<Integer, VehicleNetwork>> respondedModuleNodes,
        final List<VehicleMessage> messages, final Mode2DTCInput mode2DTCInput) {
        final int inputModuleAddr = mode2DTCInput.getModuleAddr();

        for (final VehicleMessage message : messages) {
            if (message.getData().length <= 4) {
                continue;
            }
            final int moduleAddr;
            if (mode2DTCInput.getVehicleNetworkProtocol() == VehicleNetwork.DOIP) {
                moduleAddr = message.getMessageId();
            } else {
                moduleAddr = message.getMessageId() - 8;
            }
            respondedModuleNodes
                .add(new AbstractMap.SimpleImmutableEntry<>(moduleAddr,
                    mode2DTCInput.getVehicleNetworkProtocol()));

            final UdsServiceRequest udsReq = message.getServiceRequest();

            if (message.getNegativeResponseCode() != NegativeResponseCode.success) {
                handleNegativeResponse(message);
            }

            if ((udsReq == UdsServiceRequest.readMode2) && (inputModuleAddr == moduleAddr)) {
                // The four bytes from byte 7 are the index bitmap that decodeByteCollection
                // expands.
                return new ByteCollection(Arrays.copyOfRange(message.getData(), 7, 11), 4);
            }
        }

        // An empty collection tells the caller no readMode2 answer came from the input module.
        return new ByteCollection(); // empty bytecollection
    }

    /**
     * Converts the bytes to a bit set, most significant bit first, starting at bit 1.
     */
    private static BitSet orderMSBtoLSB(final byte[] arr) {
        // Bit positions start at 1: the top bit of the first byte is bit 1, its lowest bit is bit
        // 8, and 0x40 in the second byte is bit 10.
        final BitSet bits = new BitSet(arr.length * 8);
        for (int i = 0; i < arr.length * 8; i++) {
            if ((arr[i / 8] & (128 >> (i % 8))) > 0) {
                bits.set(i + 1);
            }
        }

        return bits;
    }

    /**
     * Returns the set bit positions of the collection, offset by pid.
     */
    public List<Integer> decodeByteCollection(final ByteCollection byteCollection,
        final int pid) {
        // Each set position is shifted by pid; e.g. bytes {0x80, 0, 0, 0x01} give positions 1 and
        // 32, which with pid 0x20 become 33 and 64.
        final BitSet bitSet = orderMSBtoLSB(byteCollection.toArray());
        final List<Integer> indexes = new ArrayList<Integer>();
        for (int i = bitSet.nextSetBit(0); i != -1; i = bitSet.nextSetBit(i + 1)) {
            indexes.add(i + pid);
        }

        return indexes;
    }

    /**
     * Removes the trailing zero bytes.
     */
    public static byte[] stripEndingNullBytes(final byte[] bytes) {
        // Scans from the end for the last non-zero byte; {1, 0, 2, 0, 0} becomes {1, 0, 2}, and an
        // all-zero or empty array becomes empty.
        int endPos = 0;
        for (int i = bytes.length; i > 0; i--) {
            if (bytes[i - 1] != 0) {
                endPos = i;
                break;
            }
        }
        return Arrays.copyOfRange(bytes, 0, endPos);
    }

    /**
     * Parses the freeze frame DID response of the input module into the DTC.
     *
     * @return always null
     */
    public ByteCollection parseMode2DIDFromMessageReceived(final int iCurFrameNum,
        final List<VehicleMessage> messages, final Mode2DTCInput mode2DTCInput,
        final DiagnosticTroubleCode dtc, final Map<String, Integer> fuelTrimDatabyteBpidData) {
        boolean responseFound = false;
        final int inputModuleAddr = mode2DTCInput.getModuleAddr();
        // The fuel-system handler from the Mode2 service sees the whole batch before the DID
        // parse.
        serviceProcessorImpl.getMode2Service()
            .getFuelSystemPIDsBdata(inputModuleAddr, messages, fuelTrimDatabyteBpidData);
        for (final VehicleMessage message : messages) {
            if (message.getData().length <= 4) {
                continue;
            }

            final int moduleAddr = VirtualNetwork.getInstance().getResponseModuleAddr(message);
            final UdsServiceRequest udsReq = message.getServiceRequest();

            if (message.getNegativeResponseCode() != NegativeResponseCode.success) {
                handleNegativeResponse(message);
            }

            // Parses only the first readMode2 response from the input module; a negative code on
            // that message is recorded first but does not stop the parse.
            if ((udsReq == UdsServiceRequest.readMode2) && (inputModuleAddr == moduleAddr)) {
                parseDSPFreezeFrameSnapShotDID(message, dtc);
                responseFound = true;
                break;
            }
        }
        // With no answer from the input module, the DTC's freeze-frame data is marked incomplete;
        // this assumes the DTC already carries freeze-frame data, as parseMode2DTCCodes sets.
        if (!responseFound) {
            dtc.getFreezeFrameSnapShotData().setIncompleteFFData(true);
        }
        return null;
    }

    /**
     * parse Freeze frame data response
     *
     * @param message
     * @param dtc
     */
    private void parseDSPFreezeFrameSnapShotDID(final VehicleMessage message,
        final DiagnosticTroubleCode dtc) {
        String rawValDid;

        // Only one id byte is in the response; the DID id is rebuilt with a fixed 0xF4 high byte,
        // e.g. 0x0C gives "F40C", which is 62476.
        final byte[] codeBytesDid = Arrays.copyOfRange(message.getData(), 5, 6);
        rawValDid = "F4" + byteArrayToHexString(codeBytesDid);
        final int didid = Integer.parseInt(rawValDid, 16);

        final BaseModule baseModule = VirtualNetwork.getInstance().getModule(dtc.getModuleAddress());
        DataIdentifier did = getDidOfModule(baseModule, didid, dtc.getModuleAddress());

        if (did != null) {
            // Value bytes start at byte 7 and span the DID's declared size.
            byte[] snapData = Arrays.copyOfRange(message.getData(), 7, 7 + did.getSize());

            did.setData(snapData);

            // The variable-length DID is resized and rebuilt from its matched variant, as in
            // parseSnapshotDidInfo.
            if (didid == DID_F4AD) {
                getServiceProcessorUtil();

                final DidDefinition definition =
                    serviceProcessorUtil.performVariableLengthDids(didid);
                final Variant variant = serviceProcessorUtil.getVariant(definition, snapData);
                final int size = variant.getPayloadBytes();
                snapData = Arrays.copyOfRange(message.getData(), 7, (7 + size));
                did = serviceProcessorUtil.createDid(definition, variant, baseModule, snapData);
                did.setDataForVariableLengthDid(snapData);

            }

            // Every subfield is added, including ones without a short name, unlike the snapshot
            // parser which skips those.
            for (final Subfield sf : did.getSubfields()) {
                String value = "";

                final DidParameter converter = sf.getConverter();
                String unit = "";
                if ((converter instanceof EnumeratedDidParameter)
                    && (didid == DID_F4AD)) {
                    value = serviceProcessorUtil.decode(sf.getData(), converter);
                } else {
                    value = sf.getDataFormatted();
                }
                if (converter instanceof NumericDidParameter) {
                    final Param param = getDidProviderObject()
                        .getParamsForTool("G1906412", sf, "UNITS_RAW");
                    if (param == null || Units.get(param.getValue()) == null) {
                        unit = ((NumericDidParameter) converter).getUnit();
                        LOG.debug("NO units in MDL2 Parameters : {} ", sf.getShortName());
                    } else {
                        unit = param.getValue();
                    }

                    // Double.valueOf here is not inside a try block, so a non-numeric numeric
                    // value raises NumberFormatException to the caller.
                    value = getUserDefineConvertedValue(sf, value);
                }

                final String fieldName = sf.getShortName();

                // Create DSPSnapShotDIDInfo object and set the values
                final DSPSnapShotDIDInfo snapDIDInfo =
                    new DSPSnapShotDIDInfo(didid, snapData, value, unit, fieldName);
                snapDIDInfo.setSignalId(new SignalId(dtc.getModuleAddress(), didid, fieldName,
                    sf.getLsb(), sf.getMsb()));

                // Add completed object to the DTC's freeze frame data
                dtc.getFreezeFrameSnapShotData().addSnapShotDID(snapDIDInfo);

                LOG.debug("FreezeFrame DID Name " + fieldName + " Value: " + value + " Unit: "
                    + unit);
            }
        } else {
            LOG.info("Could not find Did - {} from Did Data Provider (MDL2). Parsing the raw data...",
                rawValDid);
            // An unknown DID is stored once as the hex of everything from byte 7, with the DID id
            // string used as the field name.
            final byte[] rawData = Arrays.copyOfRange(message.getData(), 7,
                message.getData().length);
            final String rawHexValue = byteArrayToHexString(rawData);
            final DSPSnapShotDIDInfo snapDIDInfo =
                new DSPSnapShotDIDInfo(didid, rawData, rawHexValue, "", rawValDid);
            dtc.getFreezeFrameSnapShotData().addSnapShotDID(snapDIDInfo);
            LOG.info("FreezeFrame DID Id " + rawValDid + " Raw Value: " + rawHexValue);
        }
    }

    /**
     * Method to parse User defined Converted String
     *
     * @param sf    input Subfield
     * @param value parsed value
     * @return String user defined converted String
     */
    private String getUserDefineConvertedValue(final Subfield sf, final String value) {
        // Returns the value unchanged for non-numeric subfields, or when neither a precision
        // parameter nor a "%" unit applies.
        String retValue = value;

        if (sf.getConverter() instanceof NumericDidParameter) {
            final Param param =
                getDidProviderObject().getParamsForTool("G1906412", sf,
                    "DATALOGGER_DISPLAY_PRECISION");

            if (param != null) {
                final String percisionValue = param.getValue();
                // A precision of "1" formats "12.345" as "12.3"; an empty precision leaves the
                // value as it was.
                if (!percisionValue.isEmpty()) {
                    retValue = String.format("%." + percisionValue + "f", Double.valueOf(value));
                }
            } else {
                // Without a precision parameter, percentage values are rounded to two decimals,
                // e.g. "45.678" becomes "45.68".
                if ("%".equalsIgnoreCase(((NumericDidParameter) sf.getConverter()).getUnit())) {
                    retValue = String.format("%." + 2 + "f", Double.valueOf(value));
                }
            }
        }

        return retValue;
    }

    /**
     * @return the last NRC
     */
    public NegativeResponseCode getLastNRC() {
        // The last pending or on-demand NRC; it is not cleared by the parsers.
        return lastNRC;
    }

    /**
     * @param nRC nRC
     */
    public void setLastNRC(final NegativeResponseCode nRC) {
        // Public so callers can reset or override the recorded NRC between requests.
        lastNRC = nRC;
    }

    /**
     * Parses the historical DTC responses.
     *
     * @return true if a historical DTC response was handled
     */
    public boolean parseHistoricalMessageReceived(
        final Set<Entry<Integer, VehicleNetwork>> respondedModuleNodes,
        final Set<Entry<Integer, VehicleNetwork>> negRespondedModuleNodes,
        final List<VehicleMessage> messages, final VehicleNetwork protocol) {
        // Same routing as parseMessageReceived for historical requests, except that pending
        // answers are not queued for a retry.
        boolean bRespond = false;

        for (final VehicleMessage message : messages) {
            if (message.getData().length > 4) {
                final int moduleAddr = VirtualNetwork.getInstance().getResponseModuleAddr(message);
                respondedModuleNodes
                    .add(new AbstractMap.SimpleImmutableEntry<>(moduleAddr, protocol));
                final UdsServiceRequest udsReq = message.getServiceRequest();

                if (message.getNegativeResponseCode() != NegativeResponseCode.success) {
                    if (message.getNegativeResponseCode().getCode() == BaseServiceProcessor.PENDING_CODE) {
                        // Set last NRC as pending NRC for future use
                        lastNRC = message.getNegativeResponseCode();
                    } else {
                        negRespondedModuleNodes
                            .add(new AbstractMap.SimpleImmutableEntry<>(moduleAddr, protocol));
                        // DID-read records are only made for readDataByIdentifier, so for
                        // historical requests this call just logs.
                        handleNegativeResponse(moduleAddr, message, udsReq);
                        handleNegativeResponse(message);
                    }
                } else if ((udsReq == UdsServiceRequest.readHistoricalDTCGgds)
                    || (udsReq == UdsServiceRequest.readDiagnosticTroubleCodesGgds)) {
                    bRespond = true;
                    parseGGDSDTCCodes(true, moduleAddr, message, protocol);
                }
            }
        }

        return bRespond;
    }

    /**
     * @return the securitySeedStr
     */
    public String getSecuritySeedStr() {
        return securitySeedStr;
    }

    /**
     * Clears the seed so a later getSecuritySeedStr cannot return one from an earlier exchange.
     */
    public void resetSecuritySeedStr() {
        this.securitySeedStr = null;
    }

    /**
     * @return the svcNRC
     */
    public NegativeResponseCode getSvcNRC() {
        // The latest non-pending refusal from parseMessageReceived.
        return svcNRC;
    }

    /*---------------------------------------------------------------------------------------------
     | Get extended data record for the DTC
     |--------------------------------------------------------------------------------------------*/

    public void parseEXTMessageReceived(
        final Set<Entry<Integer, VehicleNetwork>> respondedModuleNodes,
        final Set<Entry<Integer, VehicleNetwork>> negRespondedModuleNodes,
        final List<VehicleMessage> messages, final boolean isLastCounter,
        final VehicleNetwork protocol) {
        for (final VehicleMessage message : messages) {
            if (message.getData().length > 4) {
                final int moduleAddr = VirtualNetwork.getInstance().getResponseModuleAddr(message);
                respondedModuleNodes
                    .add(new AbstractMap.SimpleImmutableEntry<>(moduleAddr, protocol));
                final UdsServiceRequest udsReq = message.getServiceRequest();

                // Only positive readEXTDTC answers feed the counter map; refusals only update the
                // NRC map.
                if (message.getNegativeResponseCode() != NegativeResponseCode.success) {
                    handleNegativeResponse(message);
                } else if (udsReq == UdsServiceRequest.readEXTDTC) {
                    parseEXTDTCCodes(moduleAddr, message, isLastCounter, protocol);
                }
            }
        }
        // The map is cleared after the last counter whether or not that counter's answer was
        // parsed, so the next DTC starts with no counters.
        if (isLastCounter) {
            counterValueMap.clear();
        }
    }

    /*---------------------------------------------------------------------------------------------
     | Get extended identification record for the DTC
     |--------------------------------------------------------------------------------------------*/

    public void parseExtIdentificationMessageReceived(
        final Set<Entry<Integer, VehicleNetwork>> respondedModuleNodes,
        final Set<Entry<Integer, VehicleNetwork>> negRespondedModuleNodes,
        final List<VehicleMessage> messages, final VehicleNetwork protocol) {
        for (final VehicleMessage message : messages) {
            if (message.getData().length > 4) {
                final int moduleAddr = VirtualNetwork.getInstance().getResponseModuleAddr(message);
                respondedModuleNodes
                    .add(new AbstractMap.SimpleImmutableEntry<>(moduleAddr, protocol));
                final UdsServiceRequest udsReq = message.getServiceRequest();

                // A negative code is recorded, but a message typed readExtendedDTCIdentifier is
                // still parsed afterwards.
                if (message.getNegativeResponseCode() != NegativeResponseCode.success) {
                    handleNegativeResponse(message);
                }
                if (udsReq == UdsServiceRequest.readExtendedDTCIdentifier) {
                    parseExtDTCIdentificationCodes(moduleAddr, message, protocol);
                }
            }
        }
    }

    /*---------------------------------------------------------------------------------------------
     | Get module wise readiness group DTCs
     |--------------------------------------------------------------------------------------------*/
    public void parseDtcReadinessMessageReceived(
        final Set<Entry<Integer, VehicleNetwork>> respondedModuleNodes,
        final List<VehicleMessage> messages, final VehicleNetwork protocol) {

        for (final VehicleMessage message : messages) {

            if (message.getData().length > 4) {
                // Negative responses are recorded and then still passed to the readiness parser,
                // which finds no records in messages shorter than fourteen bytes.
                if (message.getNegativeResponseCode() != NegativeResponseCode.success) {
                    handleNegativeResponse(message);
                }
                final int moduleAddr = VirtualNetwork.getInstance().getResponseModuleAddr(message);
                respondedModuleNodes
                    .add(new AbstractMap.SimpleImmutableEntry<>(moduleAddr, protocol));
                parseDtcReadinessCodes(moduleAddr, message, protocol);
            }
        }
    }

    private void parseDtcReadinessCodes(final int moduleAddr, final VehicleMessage message,
        final VehicleNetwork protocol) {
        // Ten header bytes then four-byte records; e.g. an 18-byte message holds 2 readiness DTCs,
        // and anything shorter than 14 bytes gives none.
        final int numOfDTCs = (message.getData().length - 10) / 4;
        for (int i = 0; i < numOfDTCs; i++) {
            final byte[] codeBytes = Arrays.copyOfRange(message.getData(), (4 * i + 10),
                (4 * i + 10) + 4);
            final DiagnosticTroubleCode dtc =
                new DiagnosticTroubleCode(true, moduleAddr, codeBytes, null, protocol);
            LOG.debug("DTC: {}", dtc.getCodeAsString());
            serviceProcessorImpl.addDTCs("DSP_READINESSGROUP", moduleAddr, dtc);
        }
    }

    /**
     * Stores the counter value of the response and adds the DTC after the last counter.
     */
    private void parseEXTDTCCodes(final int moduleAddr, final VehicleMessage message,
        final boolean isLastCounter, final VehicleNetwork protocol) {

        // Counter id and value are read unsigned, e.g. byte 0xFE becomes 254; a message shorter
        // than twelve bytes throws ArrayIndexOutOfBoundsException.
        final Integer opCounter = Integer.parseInt(
            String.format("%02X", message.getData()[10]), 16);
        final int counterValue = Integer.parseInt(String.format("%02X", message.getData()[11]), 16);
        // Entries collect over the counters of one DTC; the DTC built on the last counter gets a
        // copy of them. parseEXTMessageReceived empties the map after the last counter.
        counterValueMap.put(opCounter, counterValue);
        if (isLastCounter) {
            // The DTC is the four bytes 6 to 9 of the last counter's response only.
            final byte[] codeBytes = Arrays.copyOfRange(message.getData(), 6, 10);
            final DiagnosticTroubleCode dtc =
                new DiagnosticTroubleCode(true, moduleAddr, codeBytes, null, protocol);
            // The DTC gets a copy, so the clear that follows in parseEXTMessageReceived does not
            // empty the DTC's own counters.
            dtc.setCounterValueMap(new HashMap<>(counterValueMap));
            serviceProcessorImpl.addDTCs("DSP_EXTENDED", moduleAddr, dtc);
        }
    }

    /*---------------------------------------------------------------------------------------------
     | VW - Get extended data record for the DTC
     |--------------------------------------------------------------------------------------------*/

    public void parseEXTMessageReceivedforVW(
        final Set<Entry<Integer, VehicleNetwork>> respondedModuleNodes,
        final Set<Entry<Integer, VehicleNetwork>> negRespondedModuleNodes,
        final List<VehicleMessage> messages, final VehicleNetwork protocol) {
        for (final VehicleMessage message : messages) {
            if (message.getData().length > 4) {
                final int moduleAddr = VirtualNetwork.getInstance().getResponseModuleAddr(message);
                respondedModuleNodes
                    .add(new AbstractMap.SimpleImmutableEntry<>(moduleAddr, protocol));
                final UdsServiceRequest udsReq = message.getServiceRequest();

                // VW extended data is stored raw per DTC instead of being split into counters.
                if (message.getNegativeResponseCode() != NegativeResponseCode.success) {
                    handleNegativeResponse(message);
                } else if (udsReq == UdsServiceRequest.readEXTDTC) {
                    parseEXTDTCCodesforVW(moduleAddr, message, protocol);
                }
            }
        }
    }

    private void parseDtcFormatIdentifier(final int moduleAddr, final VehicleMessage message) {
        // Byte 7 is the format identifier and everything after it is kept as the DTC count bytes;
        // shorter messages are ignored.
        if (message.getData().length >= 8) {
            final byte[] formatIdentifier = Arrays.copyOfRange(message.getData(), 7, 8);
            final byte[] dtcCount = Arrays.copyOfRange(message.getData(), 8,
                message.getData().length);
            final DiagnosticTroubleCodeFormatIdentifier dtc =
                new DiagnosticTroubleCodeFormatIdentifier(moduleAddr, formatIdentifier, dtcCount);
            dtcFormatIdentifierMap.put(moduleAddr, dtc);
        }
    }

    private void parseEXTDTCCodesforVW(final int moduleAddr, final VehicleMessage message,
        final VehicleNetwork protocol) {
        // Bytes 6-9 identify the DTC and bytes 10 to the end are kept unparsed in
        // extendedDataResponse.
        final byte[] codeBytes = Arrays.copyOfRange(message.getData(), 6, 10);
        final byte[] response = Arrays.copyOfRange(message.getData(), 10, message.getData().length);
        final DiagnosticTroubleCode dtc =
            new DiagnosticTroubleCode(true, moduleAddr, codeBytes, null, protocol);
        extendedDataResponse.put(dtc, response);
    }

    public void parseExtDTCIdentificationCodes(final int moduleAddr, final VehicleMessage message,
        final VehicleNetwork protocol) {
        // Eight header bytes then four-byte records; e.g. a 16-byte message holds 2 DTCs, filed
        // under the same key as extended data.
        final int numOfDTCs = (message.getData().length - 8) / 4;
        for (int i = 0; i < numOfDTCs; i++) {
            final byte[] codeBytes = Arrays.copyOfRange(message.getData(), (4 * i + 8),
                (4 * i + 8) + 4);
            final DiagnosticTroubleCode dtc =
                new DiagnosticTroubleCode(true, moduleAddr, codeBytes, null, protocol);
            LOG.debug("DTC: {}", dtc.getCodeAsString());
            serviceProcessorImpl.addDTCs("DSP_EXTENDED", moduleAddr, dtc);
        }
    }

    /**
     * @return extended data response
     */
    public Map<DiagnosticTroubleCode, byte[]> getExtendedDataRespones() {
        // Returns the live map, so changes by the caller show up in later reads and the map grows
        // across calls.
        return extendedDataResponse;
    }

    /**
     * @return DTCFormatIdentifier response
     */
    public Map<Integer, DiagnosticTroubleCodeFormatIdentifier> getDtcFormatIdentifierResponse() {
        // Returns the static map shared by all helper instances.
        return dtcFormatIdentifierMap;
    }

    /**
     * @return module wise negative response code list
     */
    public Map<Integer, NegativeResponseCode> getModuleNegResponseCode() {
        // Returns the live map of the latest NRC per module address.
        return negModuleResponseCode;
    }

    /**
     * @return isPendingResponseDetected
     */
    public boolean isPendingResponseDetected() {
        return pendingResponseDetected;
    }

    /**
     * @param isPendingResponseDetected whether a pending response was detected
     */
    public void setPendingResponseDetected(final boolean isPendingResponseDetected) {
        // Stored in the volatile field so the flag is visible across threads.
        this.pendingResponseDetected = isPendingResponseDetected;
    }
}
