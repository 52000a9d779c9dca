/*
 * Reads one DID from one module and turns the raw response into a DID model with formatted
 * subfields. readDID gets the registered ServiceProcessor, has it build the virtual network, sets
 * the NT key-state flag and hands off to readDIDbyIdentifier. Its finally block clears the flag
 * and disconnects, so each call opens and closes its own session. readDIDbyIdentifier queues one
 * read for the module's network and specification category, runs it, and decodes the successful
 * responses through the DID provider. Failures are logged, and null is returned when nothing
 * decoded.
 */
package com.melbevan.dsp.domain.application.services;

import com.melbevan.dsp.domain.utilities.helpers.ServiceHelper;
import com.melbevan.dsp.domain.vehicle.VirtualNetwork;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.comms.uds.NegativeResponseCode;
import com.melbevan.dsp.domain.vehicle.data.module.did.DidParameter;
import com.melbevan.dsp.domain.vehicle.data.module.did.NumericDidParameter;
import com.melbevan.dsp.domain.vehicle.data.module.did.tool.Param;
import com.melbevan.dsp.domain.vehicle.module.BaseModule;
import com.melbevan.dsp.domain.vehicle.module.GgdsModule;
import com.melbevan.dsp.domain.vehicle.module.data.DSPReadPIDData;
import com.melbevan.dsp.domain.vehicle.module.did.DataIdentifier;
import com.melbevan.dsp.domain.vehicle.module.did.Subfield;
import com.melbevan.dsp.domain.vehicle.services.ReadMultiplePIDsInput;
import com.melbevan.dsp.domain.vehicle.services.ServiceProcessor;
import com.melbevan.dsp.domain.vehicle.virtualnetwork.VirtualNetworkHelper;
import com.melbevan.etis.runtime.mdx.Units;
import com.melbevan.otx.services.vehicle.comms.DIDCommsService;
import com.melbevan.otx.services.vehicle.comms.model.DID;
import com.melbevan.otx.services.vehicle.comms.model.DIDSubfield;
import com.melbevan.service.vehicle.topology.node.SpecificationCategory;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DIDCommsServiceimpl implements DIDCommsService {
    public static final Logger LOG = LoggerFactory.getLogger(DTCCommsServiceImpl.class);
    /**
     * Both fields are set for each readDID call and nulled in its finally block;
     * readDIDbyIdentifier relies on both, so it is only reached through readDID.
     */
    private ServiceProcessor serviceProcessor;
    private VirtualNetwork virtualNWInstance;
    /**
     * Created on the first getSingleton call and returned on every later call.
     */
    private static DIDCommsService instance = null;
    public static DIDCommsService getSingleton() {
        if(instance == null) {
            instance = new DIDCommsServiceimpl();
        }

        return instance;
    }
    /**
     * reads did based on node address and did from vehicle
     * @param nodeAddress node address
     * @param didNumber did number
     * @return did details
     */
    @Override
    public DID readDID(final int nodeAddress, final int didNumber) {
        serviceProcessor = ServiceHelper.getService(ServiceProcessor.class);
        DID didResult = null;
        try {
            serviceProcessor.createVirtualNetworkInstance();
            virtualNWInstance = VirtualNetwork.getInstance();  //Create Vehicle Object
            // The flag stays set only for the length of the read; finally resets it even when the
            // read fails.
            serviceProcessor.setNTKeyStatePassedFlag(true);

            didResult = readDIDbyIdentifier(nodeAddress, didNumber);
        } catch (Exception e) {
            LOG.error("Error reading DID from service", e);
        } finally {
            try {
                serviceProcessor.setNTKeyStatePassedFlag(false);
                // If disconnect throws, the two fields are not nulled, because those assignments
                // come after it.
                serviceProcessor.disconnectComms();
                serviceProcessor = null;
                virtualNWInstance = null;
            } catch (VehicleCommsException e) {
                LOG.error("Failed to disconnect comms ", e);
            }
        }

        return didResult;
    }

    /**
     * reads the given did value from node specified
     * @param nodeAddress node address
     * @param didNumber did number
     * @return DID value from node
     */
    private DID readDIDbyIdentifier(final int nodeAddress, final int didNumber) {
        ReadMultiplePIDsInput readMultiplePIDsInput = new ReadMultiplePIDsInput(false);
        DID did = null;

        try {
            final BaseModule module = this.virtualNWInstance.getModule(nodeAddress);

            // When no module has this node address, nothing is queued, but the read is still
            // issued and whatever data it reports is decoded.
            if (module != null) {
                final VehicleNetwork moduleProtocol = module.getNetworkProtocol();
                // GGDS modules use the GGDS specification category; all other modules use GDS.
                readMultiplePIDsInput.addReadPIDInputData(moduleProtocol, (module instanceof GgdsModule)
                        ? SpecificationCategory.GGDS : SpecificationCategory.GDS, nodeAddress, didNumber);
            }

            serviceProcessor.readPIDByIdentifier(readMultiplePIDsInput);
            final List<DSPReadPIDData> readPIDData = serviceProcessor.getReadPIDData();
            String hexString;
            DIDSubfield subfield;
            // Each successfully decoded response replaces did, so the last one is returned; with
            // none, the result is null.
            for (DSPReadPIDData readPID : readPIDData) {
                DataIdentifier dataIdentifier = VirtualNetworkHelper.getDidProviderObject().getDidByAddress(
                        readPID.getPIDAddress(), null, nodeAddress);
                // A refused read is recorded with its NRC and holds no value to decode.
                if (dataIdentifier != null && readPID.getNRC() == NegativeResponseCode.success) {
                    // The DID ID becomes uppercase hex with a 0x prefix; for example, 0xf190 gives
                    // "0xF190".
                    hexString = "0x" + Integer.toHexString(readPID.getPIDAddress()).toUpperCase();
                    did = new DID(hexString, dataIdentifier.getType().name(), dataIdentifier.getSize());

                    // The raw bytes are loaded first so that each subfield's formatted and string
                    // values come from this response.
                    dataIdentifier.setData(readPID.getRawByte());

                    for (Subfield sf : dataIdentifier.getSubfields()) {
                        String unit = null;
                        DidParameter converter = sf.getConverter();
                        //NM UNITS
                        if (converter instanceof NumericDidParameter) {
                            // A unit is set only for numeric converters. The tool parameter's
                            // value is used when it names a known Units entry, otherwise the
                            // converter's own unit is used; all other subfields get a null unit.
                            final Param param = VirtualNetworkHelper.getDidProviderObject().getParamsForTool("G1906412", sf, "UNITS_RAW");
                            if (param == null || (param != null && Units.get(param.getValue()) == null)) {
                                unit = ((NumericDidParameter) converter).getUnit();
                                LOG.debug("NO units in MDL2 Parameters : {} ", sf.getShortName());
                            } else {
                                unit = param.getValue();
                            }
                        }
                        String strConvertedValue = sf.getDataFormatted();
                        subfield = new DIDSubfield(sf.getDid().getIdAsString(), sf.getShortName(), sf.getDataType().name(), unit,
                                strConvertedValue, sf.getDataAsString(), sf.getMsb(), sf.getLsb());
                        did.addSubfield(subfield);
                    }
                }
            }
        } catch (VehicleCommsException e) {
            LOG.error("Failed reading DID value from vehicle:", e);
        }

        return did;
    }
}
