/*
 * Reads one data identifier from one module on demand and turns it into a DID model with typed
 * subfields. readDID fetches the SelftestService from the registry and has it build the virtual
 * network, then runs readDIDbyIdentifier. In finally, whether or not the read succeeded, it clears
 * the key-state flag, disconnects comms and drops both references. readDIDbyIdentifier relies on
 * the selftestService and virtualNWInstance fields that readDID sets first, so it only works
 * inside that sequence.
 */
package com.melbevan.dsp.domain.selftest.service;

import com.melbevan.dsp.domain.utilities.helpers.ServiceHelper;
import com.melbevan.dsp.domain.vehicle.VirtualNetwork;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.data.module.did.DidParameter;
import com.melbevan.dsp.domain.vehicle.data.module.did.NumericDidParameter;
import com.melbevan.dsp.domain.vehicle.data.module.did.tool.Param;
import com.melbevan.dsp.domain.vehicle.module.BaseModule;
import com.melbevan.dsp.domain.vehicle.module.GgdsModule;
import com.melbevan.dsp.domain.vehicle.module.data.DSPReadPIDData;
import com.melbevan.dsp.domain.vehicle.module.did.DataIdentifier;
import com.melbevan.dsp.domain.vehicle.module.did.Subfield;
import com.melbevan.dsp.domain.vehicle.services.ReadMultiplePIDsInput;
import com.melbevan.dsp.domain.vehicle.services.SelftestService;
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

    private SelftestService selftestService;

    private VirtualNetwork virtualNWInstance;

    private static DIDCommsService instance = null;

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static DIDCommsService getSingleton() {
        if (instance == null) {
            instance = new DIDCommsServiceimpl();
        }
        return instance;
    }

    @Override
    public DID readDID(int nodeAddress, int didNumber) {
        // Looked up fresh on each call and set back to null in finally, so the fields hold state
        // only for the duration of one read.
        selftestService = (SelftestService) ServiceHelper.getService(SelftestService.class);
        DID didResult = null;

        try {
            // Creating virtual network
            selftestService.createVirtualNetworkInstance();
            virtualNWInstance = VirtualNetwork.getInstance();
            // The key-state flag is set to true before the read and reset to false in finally,
            // bracketing the read.
            selftestService.setNTKeyStatePassedFlag(true);

            didResult = readDIDbyIdentifier(nodeAddress, didNumber);

        } catch (Exception e) {
            // Any failure here leaves didResult null, so callers get null rather than an
            // exception.
            LOG.error("Error reading DID from service", e);
        } finally {
            try {
                selftestService.setNTKeyStatePassedFlag(false);
                selftestService.disconnectComms();
                selftestService = null;
                virtualNWInstance = null;
            } catch (VehicleCommsException e) {
                LOG.error("Failed to disconnect comms ", e);
            }
        }
        return didResult;
    }

    /**
     * Builds a single-entry read request for the module and asks the self-test service to run it.
     * It then matches each returned PID against the DID catalogue by address. When no module
     * exists at nodeAddress, no entry is added to the request. Each matching entry replaces did,
     * so the last match is the one returned.
     */
    private DID readDIDbyIdentifier(int nodeAddress, int didNumber) {
        ReadMultiplePIDsInput readMultiplePIDsInput = new ReadMultiplePIDsInput(false);
        DID did = null;
        try {

            BaseModule module = virtualNWInstance.getModule(nodeAddress);
            if (module != null) {
                VehicleNetwork moduleProtocol = module.getNetworkProtocol();
                // The specification category follows the module's class: GGDS for a GgdsModule and
                // GDS for any other module.
                readMultiplePIDsInput.addReadPIDInputData(moduleProtocol, module instanceof GgdsModule ? SpecificationCategory.GGDS : SpecificationCategory.GDS, nodeAddress, didNumber);
            }

            selftestService.readPIDByIdentifier(readMultiplePIDsInput);

            List<DSPReadPIDData> readPIDData = selftestService.getReadPIDData();
            for (DSPReadPIDData readPID : readPIDData) {
                String unit = null;

                DataIdentifier dataIdentifier = VirtualNetworkHelper.getDidProviderObject().getDidByAddress(readPID.getPIDAddress(), null, nodeAddress);
                if (dataIdentifier != null) {

                    // Gives hex text without zero padding. For example, address 0xF190 gives
                    // "0xF190" and 0x0A gives "0xA".
                    String hexString = "0x" + Integer.toHexString(readPID.getPIDAddress()).toUpperCase();
                    did = new DID(hexString, dataIdentifier.getType().name(), dataIdentifier.getSize());
                    // The raw response bytes are loaded into the catalogue DataIdentifier first,
                    // so the subfield formatting calls below decode this response.
                    dataIdentifier.setData(readPID.getRawByte());

                    for (Subfield sf : dataIdentifier.getSubfields()) {
                        DidParameter converter = sf.getConverter();
                        // Reset for each subfield, so a non-numeric subfield carries a null unit
                        // rather than the previous subfield's unit.
                        unit = null;

                        if (converter instanceof NumericDidParameter) {
                            Param param = VirtualNetworkHelper.getDidProviderObject().getParamsForTool("G1906412", sf, "UNITS_RAW");
                            // The tool parameter's unit is used only when Units recognises it.
                            // Otherwise the numeric converter's own unit is taken.
                            if (param != null && Units.get(param.getValue()) != null) {
                                unit = param.getValue();
                            } else {
                                unit = ((NumericDidParameter) converter).getUnit();
                                LOG.debug("NO units in MDL2 Parameters : {} ", sf.getShortName());
                            }
                        }
                        String strConvertedValue = sf.getDataFormatted();
                        DIDSubfield subfield = new DIDSubfield(sf.getDid().getIdAsString(), sf.getShortName(), sf.getDataType().name(), unit, strConvertedValue, sf.getDataAsString(), sf.getMsb(), sf.getLsb());
                        did.addSubfield(subfield);
                    }
                }
            }
        } catch (VehicleCommsException e) {
            // A comms failure is logged and did is returned as it stands, which is null if no
            // match was built yet.
            LOG.error("Failed reading DID value from vehicle:", e);
        }
        return did;
    }
}
