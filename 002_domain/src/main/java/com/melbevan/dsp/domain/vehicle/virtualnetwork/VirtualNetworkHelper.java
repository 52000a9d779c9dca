/*
 * Builds an in-memory virtual network of diagnostic modules from the vehicle's current DID list,
 * then writes what was read from those modules back into the vehicle data. buildVirtualNetwork
 * makes one module per node response and preloads it with DID definitions. The module's type comes
 * from the node's specification category and gateway type. buildVirtualNetwork must run first,
 * because the update methods read the modules, their read data and their responding state from a
 * VirtualNetwork. updateVehicleData records odometer, DTCs, snapshots, freeze frames and
 * no-response or negative-response results. updateVRCDL builds the read current DID list from node
 * copies that carry the read values. Every member is static, and commands go through a
 * CommandInvoker looked up from ServiceHelper.
 */
package com.melbevan.dsp.domain.vehicle.virtualnetwork;

import com.melbevan.dsp.domain.utilities.helpers.ServiceHelper;
import com.melbevan.dsp.domain.vehicle.VehicleDataProvider;
import com.melbevan.dsp.domain.vehicle.VirtualNetwork;
import com.melbevan.dsp.domain.vehicle.comms.VehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.comms.uds.NegativeResponseCode;
import com.melbevan.dsp.domain.vehicle.data.NetworkTestDataIdentifier;
import com.melbevan.dsp.domain.vehicle.data.api.impl.DefaultVehicleDataService;
import com.melbevan.dsp.domain.vehicle.data.api.impl.DidConverterService;
import com.melbevan.dsp.domain.vehicle.data.api.impl.MdlDidListHelper;
import com.melbevan.dsp.domain.vehicle.data.module.did.AsciiDidParameter;
import com.melbevan.dsp.domain.vehicle.data.module.did.DataType;
import com.melbevan.dsp.domain.vehicle.data.module.did.DidParameter;
import com.melbevan.dsp.domain.vehicle.data.module.did.DidType;
import com.melbevan.dsp.domain.vehicle.exceptions.GDSPartNumberServiceException;
import com.melbevan.dsp.domain.vehicle.module.BaseModule;
import com.melbevan.dsp.domain.vehicle.module.GdsModule;
import com.melbevan.dsp.domain.vehicle.module.GgdsModule;
import com.melbevan.dsp.domain.vehicle.module.SubNodeModule;
import com.melbevan.dsp.domain.vehicle.module.data.DSPSnapShotDIDInfo;
import com.melbevan.dsp.domain.vehicle.module.data.DSPSnapShotData;
import com.melbevan.dsp.domain.vehicle.module.data.DiagnosticTroubleCode;
import com.melbevan.dsp.domain.vehicle.module.did.DataIdentifier;
import com.melbevan.dsp.domain.vehicle.module.did.DidDataProvider;
import com.melbevan.dsp.domain.vehicle.module.did.Subfield;
import com.melbevan.dsp.domain.vehicle.services.RetrieveModuleResponseCommand;
import com.melbevan.dsp.domain.vehicle.services.RetrieveNegativeResponseCommand;
import com.melbevan.dsp.domain.vehicle.utils.GDSPartNumberService;
import com.melbevan.etis.runtime.mdl.resolver.MdlResolverFactory;
import com.melbevan.etis.runtime.mdx.Dtc;
import com.melbevan.etis.runtime.mdx.resolver.MdxResolutionException;
import com.melbevan.etis.util.ValidationUtils;
import com.melbevan.etis.vehicle.beans.PhysicalVehicle;
import com.melbevan.etis.vehicle.beans.evis.DTC;
import com.melbevan.etis.vehicle.beans.evis.DTCList;
import com.melbevan.etis.vehicle.beans.evis.EvisData;
import com.melbevan.etis.vehicle.beans.evis.OdometerReading;
import com.melbevan.etis.vehicle.beans.evis.OdometerReadingUnitType;
import com.melbevan.etis.vehicle.beans.evis.ProtocolType;
import com.melbevan.etis.vehicle.beans.evis.ResponseType;
import com.melbevan.etis.vehicle.beans.evis.Snapshot;
import com.melbevan.etis.vehicle.beans.evis.SnapshotList;
import com.melbevan.etis.vehicle.beans.evis.SnapshotPID;
import com.melbevan.etis.vehicle.beans.evis.SnapshotPIDList;
import com.melbevan.etis.vehicle.beans.evis.TestResponse;
import com.melbevan.etis.vehicle.beans.evis.TestResponseList;
import com.melbevan.etis.vehicle.beans.evis.TestResultResponse;
import com.melbevan.etis.vehicle.beans.evis.TestType;
import com.melbevan.etis.vehicle.diagnostics.model.OTXFunctionType;
import com.melbevan.etis.vehicle.manufacturer.VehicleManufacturer;
import com.melbevan.fdrs.comms.rnd.model.mdl2.api.AsciiParameters;
import com.melbevan.fdrs.comms.rnd.model.mdl2.pojo.AsciiParametersImpl;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.application.model.ApplicationBuilder;
import com.melbevan.otx.services.mdx.MdxHelper;
import com.melbevan.otx.services.mdx.MdxServiceException;
import com.melbevan.otx.services.mdx.command.GetMdxHelper;
import com.melbevan.otx.services.vehicle.VehicleData;
import com.melbevan.otx.services.vehicle.command.GetVehicleData;
import com.melbevan.otx.services.vehicle.command.GetVehicleTestResponses;
import com.melbevan.otx.services.vehicle.command.SetVehicleTestResponses;
import com.melbevan.otx.services.vehicle.model.Module;
import com.melbevan.service.vehicle.topology.TopologyReadState;
import com.melbevan.service.vehicle.topology.VehicleTopologyImpl;
import com.melbevan.service.vehicle.topology.did.Did;
import com.melbevan.service.vehicle.topology.did.DidResponse;
import com.melbevan.service.vehicle.topology.did.DidResponseImpl;
import com.melbevan.service.vehicle.topology.did.ModifiedResponseImpl;
import com.melbevan.service.vehicle.topology.did.ResponseStateType;
import com.melbevan.service.vehicle.topology.exceptions.DataNotReadException;
import com.melbevan.service.vehicle.topology.exceptions.NoDataException;
import com.melbevan.service.vehicle.topology.exceptions.TopologyDataException;
import com.melbevan.service.vehicle.topology.exceptions.UnableToReadDataException;
import com.melbevan.service.vehicle.topology.node.DLCName;
import com.melbevan.service.vehicle.topology.node.GatewayType;
import com.melbevan.service.vehicle.topology.node.NetworkProtocol;
import com.melbevan.service.vehicle.topology.node.NetworkType;
import com.melbevan.service.vehicle.topology.node.Node;
import com.melbevan.service.vehicle.topology.node.NodeImpl;
import com.melbevan.service.vehicle.topology.node.NodeResponse;
import com.melbevan.service.vehicle.topology.node.NodeResponseImpl;
import com.melbevan.service.vehicle.topology.node.NodeResponseStatus;
import com.melbevan.service.vehicle.topology.node.NodeResponseStatusImpl;
import com.melbevan.service.vehicle.topology.node.SpecificationCategory;
import com.melbevan.service.vehicle.topology.node.TesterAccessInterface;
import com.melbevan.service.vehicle.topology.node.TesterAccessInterfaceImpl;
import com.melbevan.service.vehicle.topology.part.ConfigurationImpl;
import com.melbevan.service.vehicle.topology.part.DidResponseMessage;
import com.melbevan.service.vehicle.topology.part.PartNumberImpl;
import com.melbevan.service.vehicle.topology.part.SerialNumberImpl;
import com.melbevan.service.vehicle.utils.VehicleTopologyUtilities;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.map.HashedMap;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The suppression covers the unsynchronized check-then-create of the static providers in
 * getVehicleDataProviderObject and getMdlDidListHelper; getDidProviderObject takes a class lock
 * instead.
 */
@SuppressFBWarnings(value = "LI_LAZY_INIT_STATIC")
public class VirtualNetworkHelper {
    private static final Logger LOG = LogManager.getLogger(VirtualNetworkHelper.class);
    /**
     * Created on the first call of getVehicleDataProviderObject and kept from then on, together
     * with whatever resolver factory was set at that moment.
     */
    private static VehicleDataProvider vehicleDataProvider;
    /**
     * One DID provider shared by all modules; addDidToModule sets its module address before each
     * lookup, so the address from the most recent call is the one in effect.
     */
    private static DidDataProvider didProvider;
    /**
     * Set through setMdlResolverFactory and read only when the vehicle data provider is first
     * created, so a later set does not reach an already cached provider.
     */
    private static MdlResolverFactory resolverFactory;
    private static MdlDidListHelper mdlDidListHelper;
    /**
     * Addresses of the three DIDs that addDidToModule creates in place of an E21X entry;
     * copyModuleReadDataToNodeResponse reads them back and joins their data into one part number
     * string.
     */
    public static final int GDS_PART_NUMBER_PREFIX = 0xE21A;
    public static final int GDS_PART_NUMBER_BASE = 0xE217;
    public static final int GDS_PART_NUMBER_SUFFIX = 0xE219;
    /**
     * Joins the prefix, base and suffix DID data into a part number and throws
     * GDSPartNumberServiceException when it cannot.
     */
    private static GDSPartNumberService gdsPartNumberService = new GDSPartNumberService();
    /**
     * Keys used as snapshot names in the DTC output; isDuplicateSnapshot also builds its duplicate
     * keys from them, so changing a value changes both the labels and which snapshots count as
     * duplicates.
     */
    private static final String SNAPSHOT_FIRST_EVENT = "selftest.snapshot.first.event";
    private static final String SNAPSHOT_LAST_EVENT = "selftest.snapshot.last.event";
    private static final String FREEZE_FRAME_FIRST_EVENT = "selftest.freeze.frame.first.event";
    private static final String FREEZE_FRAME_LAST_EVENT = "selftest.freeze.frame.last.event";
    /**
     * Stored and returned only by getModule and setModule; no other method here reads it, and the
     * local BaseModule variables named module in several methods shadow it.
     */
    private static Module module = null;
    /**
     * Process-wide flag kept only through isNetworkTest and setNetworkTest; no method in this
     * class branches on it.
     */
    private static boolean isNetworkTest = false;

    public static VirtualNetwork buildVirtualNetwork(VehicleData vehicleData, VehicleComms comms, VehicleComms doipComms,
            CommandInvoker commandInvoker, boolean runLightNT) throws TopologyDataException {
        // The VIN, the distinct protocol list and both comms objects go into the new
        // VirtualNetwork before any module is built, so every module can be attached to a network
        // that already knows all protocols in the topology.
        String vin = vehicleData.getVehicle().getVin().getVin();
        List<VehicleNetwork> protocols = getNetworkProtocols(vehicleData);
        VirtualNetwork virtualNetwork = new VirtualNetwork(vin, protocols, comms, doipComms, commandInvoker);

        // On a light network test of a vehicle that is neither JV nor MEB, a node with responses
        // joins the full network test list only when one of its DIDs has compliance DIDs, and a
        // node without responses always joins it. Every module joins the normal list. Example:
        // light test, node with responses but no compliance DIDs, gives addModule only.
        for (NodeResponse nodeResponse : vehicleData.getVehicle().getTopology().getCurrentDidList()) {
            // buildModule returns null for a node whose category and gateway type match no branch,
            // and that null value still reaches addModule in the branches below.
            BaseModule module = buildModule(virtualNetwork, nodeResponse, vehicleData.getVehicleManufacturer());
            if (nodeResponse.hasResponses() && runLightNT && !vehicleData.isJVVehicle() && !vehicleData.isMEBVehicle()) {
                if (hasComplianceDids(nodeResponse)) {
                    virtualNetwork.addFullNTModule(module);
                    virtualNetwork.addModule(module);
                } else {
                    virtualNetwork.addModule(module);
                }
            } else if (!nodeResponse.hasResponses() && runLightNT && !vehicleData.isJVVehicle()
                    && !vehicleData.isMEBVehicle()) {
                virtualNetwork.addFullNTModule(module);
                virtualNetwork.addModule(module);
            } else {
                virtualNetwork.addModule(module);
            }
            // Gateway children are built after their parent and only ever join the normal module
            // list, never the full network test list, whatever runLightNT is.
            if (nodeResponse.hasGatewayChildren()) {
                LOG.info(" Node: {} has {} gateway Children", nodeResponse.getNode().getName(),
                        nodeResponse.getGatewayChildren().size());
                for (NodeResponse child : nodeResponse.getGatewayChildren()) {
                    LOG.info(" Node: {} has gateway Children {}", nodeResponse.getNode().getName(),
                            child.getNode().getName());
                    BaseModule childModule = buildModule(virtualNetwork, child, vehicleData.getVehicleManufacturer());
                    virtualNetwork.addModule(childModule);
                }
            }
        }
        return virtualNetwork;
    }

    /**
     * Returns true at the first DID response with a non-empty compliance set and false for a node
     * with no DID responses at all.
     */
    private static boolean hasComplianceDids(NodeResponse nodeResponse) {
        boolean hasComplianceDids = false;
        for (DidResponse didResponse : nodeResponse.getDidResponses()) {
            Set<DidResponse> complianceDids = didResponse.getComplianceDids();
            if (!complianceDids.isEmpty()) {
                hasComplianceDids = true;
                return hasComplianceDids;
            }
        }

        return hasComplianceDids;
    }

    /**
     * Build a module object that we can use later to replace the GDIVIS TS module
     *
     * @param virtualNetwork virtual network module
     * @param nodeResponse GDIVIS TS module
     * @param vehicleManufacturer vehicle manufacturer
     * @return virtual module
     */
    static BaseModule buildModule(VirtualNetwork virtualNetwork, NodeResponse nodeResponse,
            VehicleManufacturer vehicleManufacturer) {
        BaseModule module;
        Node node = nodeResponse.getNode();
        // A node counts as equipped only when it has responses; the flag is passed unchanged to
        // each module constructor.
        boolean equipped = nodeResponse.hasResponses();
        VehicleNetwork protocol = getNetworkProtocol(nodeResponse);
        String name = node.getName();
        int address = node.getAddress();
        // Only the SubNodeModule constructor receives the gateway node id.
        int gatewayNodeId = node.getGatewayNodeId();

        // Any of the seven GGDS-style categories gives a GgdsModule unless the node is a true
        // gateway. A plain GDS node gives a GdsModule even if it is a true gateway. Any other true
        // gateway, including a GGDS-style one, gives a SubNodeModule. Everything else gives null,
        // and getDidResponses then adds nothing.
        if ((node.getSpecificationCat() == SpecificationCategory.GGDS
                || node.getSpecificationCat() == SpecificationCategory.VW_GGDS
                || node.getSpecificationCat() == SpecificationCategory.VW_GGDS_2
                || node.getSpecificationCat() == SpecificationCategory.JMC_GGDS
                || node.getSpecificationCat() == SpecificationCategory.JMC_GGDS_2
                || node.getSpecificationCat() == SpecificationCategory.JMC_GGDS_3
                || node.getSpecificationCat() == SpecificationCategory.JMC_GGDS_4)
                && node.getGatewayType() != GatewayType.TRUE_GW) {
            module = new GgdsModule(virtualNetwork, protocol, name, address, equipped, vehicleManufacturer,
                    node.getSpecificationCat());
        } else if (node.getSpecificationCat() == SpecificationCategory.GDS) {
            module = new GdsModule(virtualNetwork, protocol, name, address, equipped, vehicleManufacturer);
        } else if (node.getGatewayType() == GatewayType.TRUE_GW) {
            module = new SubNodeModule(virtualNetwork, protocol, name, address, equipped, gatewayNodeId,
                    vehicleManufacturer);
        } else {
            module = null;
        }

        // DIDs are attached before the module is returned, so callers always receive a module
        // whose DID definitions match the node's DID responses.
        getDidResponses(nodeResponse, module);
        return module;
    }

    // Build the list of DIDs for the module
    private static void getDidResponses(NodeResponse nodeResponse, BaseModule module) {
        // A null module from an unmatched node category is skipped here, so nothing below needs
        // its own null check.
        if (module != null) {
            for (DidResponse didResponse : nodeResponse.getDidResponses()) {
                // Identifiers are upper-cased first, so "e21x" and "E21X" are handled alike; any
                // other identifier containing X, such as "F1XX", is skipped.
                String didIdentifier = didResponse.getDid().getIdentifier().toUpperCase(Locale.ENGLISH);
                // Skipping a parent also skips its compliance DIDs, because the inner loop runs
                // inside the same iteration.
                if (didIdentifier.contains("X") && !didIdentifier.equals("E21X")) {
                    continue;
                }
                //some parent DIDs are X
                addDidToModule(module, didResponse);
                // Compliance DIDs of an accepted parent pass the same X filter and are added after
                // it. addDidToModule drops identifiers the module already holds, so a compliance
                // DID equal to its parent is added once.
                for (DidResponse complianceDidResponse : didResponse.getComplianceDids()) {
                    String complianceDidIdentifier = complianceDidResponse.getDid().getIdentifier()
                            .toUpperCase(Locale.ENGLISH);
                    if (complianceDidIdentifier.contains("X") && !complianceDidIdentifier.equals("E21X")) {
                        continue;
                    }
                    addDidToModule(module, complianceDidResponse);
                }
            }


        }
    }

    private static void addDidToModule(BaseModule module, DidResponse didResponse) {
        // Duplicates are detected by the identifier string, so the first definition added for an
        // identifier is the one kept.
        if (module.getDataIdentifier(didResponse.getDid().getIdentifier()) != null) {
            return;
        }
        // An ordinary identifier is resolved by numeric address, first through the shared DID
        // provider and then through the NetworkTestDataIdentifier table. If neither knows the
        // address, no DID is added and the module simply lacks it later.
        if (!didResponse.getDid().getIdentifier().toUpperCase(Locale.ENGLISH).equals("E21X")) {
            final int didAddress = didResponse.getDid().getIdentifierInt();
            final boolean config = didResponse.getDid().isConfig();
            // The module address has to be set on the shared provider before getDidByAddress,
            // because the provider is one static instance used for every module.
            getDidProviderObject().setModuleAddress(module.getAddressAsString());
            DataIdentifier did = getDidProviderObject().getDidByAddress(didAddress);
            NetworkTestDataIdentifier ntDid = NetworkTestDataIdentifier.getDidByIdentifier(didAddress);
            // A provider definition always wins over the table, which is only consulted as a
            // fallback when the provider returns null.
            if (did == null && ntDid != null) {
                did = getNetworkTestDid(module, didAddress, config, ntDid);
                module.addDataIdentifier(did);
            } else if (did != null) {
                module.addDataIdentifier(did);
                // The back reference lets copyVirtualDidToDidResponse reach the owning module
                // through virtualDid.getModule(); table-built DIDs get the module through their
                // constructor instead.
                did.setModule(module);
            }
        } else {
            //Network test doesn't store part number DIDs like E21X do all at once, so we must create them
            DataIdentifier did = getNetworkTestDid(module, GDS_PART_NUMBER_PREFIX, false,
                    NetworkTestDataIdentifier.getDidByIdentifier(GDS_PART_NUMBER_PREFIX));
            module.addDataIdentifier(did);
            did = getNetworkTestDid(module, GDS_PART_NUMBER_BASE, false,
                    NetworkTestDataIdentifier.getDidByIdentifier(GDS_PART_NUMBER_BASE));
            module.addDataIdentifier(did);
            did = getNetworkTestDid(module, GDS_PART_NUMBER_SUFFIX, false,
                    NetworkTestDataIdentifier.getDidByIdentifier(GDS_PART_NUMBER_SUFFIX));
            module.addDataIdentifier(did);

        }
    }

    private static DataIdentifier getNetworkTestDid(BaseModule module, int didAddress, boolean config,
            NetworkTestDataIdentifier ntDid) {
        // A single-value DID whose byte size comes from the network test table.
        DataIdentifier did =
                new DataIdentifier(module, didAddress, config, DidType.SINGLE_VALUE, (short) ntDid.getSize());
        // Non-ASCII types keep a null converter on their subfield.
        DidParameter converter = null;
        if (DataType.ASCII == ntDid.getType()) {
            // ASCII data gets a converter for zero-filled, left-justified text. The converter
            // service first maps these parameters to an id and then returns the converter for that
            // id, so DIDs built with equal parameters share one converter id.
            AsciiParameters asciiParam = new AsciiParametersImpl();
            asciiParam.setAsciiFillValue("0x00");
            asciiParam.setJustification("left");
            AsciiDidParameter param = new AsciiDidParameter(asciiParam);
            DidConverterService service = DidConverterService.getInstance();
            short id = service.getIdForParam(param);
            converter = service.getConverter(id);
        }
        // One subfield spans the whole DID, with msb at size times eight minus one and lsb at
        // zero: a 4-byte DID gives msb 31 and lsb 0.
        did.addSubfield(new Subfield(did, (ntDid.getSize() * 8) - 1, 0, null, ntDid.getType(), converter));
        return did;
    }

    /**
     * Update GDIVIS TS with the results of the virtual network test
     *
     * @param vehicleData local representation of GDIVIS TS data
     * @param virtualNetwork virtual network test results
     * @return vehicle data with updated DTCs and DIDs
     * @throws TopologyDataException if an error occurs updating vehicle data
     */
    public static VehicleData updateVehicleData(VehicleData vehicleData, VirtualNetwork virtualNetwork)
            throws TopologyDataException {
        LOG.info("Updating EVIS Data ");
        // The casts assume the journaled vehicle is a PhysicalVehicle holding a
        // VehicleTopologyImpl; any other type throws ClassCastException.
        PhysicalVehicle veh = (PhysicalVehicle) vehicleData.getJournaledVehicle();
        VehicleTopologyImpl vehicleTopology = (VehicleTopologyImpl) veh.getTopology();
        //copy DTC in evis data from virtiual_network
        copyOdometerAndDTCsToEvisData(vehicleData, virtualNetwork);
        for (BaseModule module : virtualNetwork.getModules()) {
            if (module.isResponding()) {
                // A node matches only on both address and protocol, so one address on two networks
                // is matched per network. getNegResponseCode looks codes up by address alone,
                // however, so both such nodes receive the same code. Each match issues a fresh
                // retrieval command.
                for (NodeResponse nodeResponse : vehicleTopology.getVehicleCurrentDidList()) {
                	if ((nodeResponse.getNode().getAddress() == module.getAddress()) 
                    			 && getNetworkProtocol(nodeResponse).equals(module.getNetworkProtocol())){
                	  NegativeResponseCode negResCode = getNegResponseCode(module);
                            if (negResCode != null) {
                                setNodeResponseStatus(nodeResponse, negResCode);
                            }
   
                    }
                } 
            }
        }
        LOG.info("Update EVIS Data Complete");
        return vehicleData;
    }

    /**
     * Update GDIVIS TS with the results of the virtual network test
     *
     * @param vehicleData local representation of GDIVIS TS data
     * @param virtualNetwork virtual network test results
     * @return vehicle data with updated VRCDL
     * @throws TopologyDataException if an error occurs updating vehicle data
     */
    public static VehicleData updateVRCDL(VehicleData vehicleData, VirtualNetwork virtualNetwork, boolean runLightNT)
            throws TopologyDataException {
        LOG.info("Updating VRCDL");
        // A set, so node responses that are equal to each other are kept once.
        Set<NodeResponse> vehicleReadCurrentDidList = new HashSet<>();
        for (BaseModule module : virtualNetwork.getModules()) {
            if (module.isResponding()) {
                // Silent modules contribute nothing here, and a null result means no CDL node
                // matched the module's address and protocol.
                NodeResponse nodeResponse = copyModuleReadDataToNodeResponse(vehicleData, module, runLightNT);
                if (nodeResponse != null) {
                    vehicleReadCurrentDidList.add(nodeResponse);
                }
            }
        }
        // Include any sub modules we need.
        for (SubNodeModule module : virtualNetwork.getSubNodes()) {
            if (module.isResponding()) {
                NodeResponse nodeResponse = copyModuleReadDataToNodeResponse(vehicleData, module, runLightNT);
                if (nodeResponse != null) {
                    vehicleReadCurrentDidList.add(nodeResponse);
                }
            }
        }

        // When nothing responded, the existing read list and its read state are left as they were
        // rather than cleared.
        if (!vehicleReadCurrentDidList.isEmpty()) {
            PhysicalVehicle veh = (PhysicalVehicle) vehicleData.getJournaledVehicle();
            VehicleTopologyImpl vehicleTopology = (VehicleTopologyImpl) veh.getTopology();
            vehicleTopology.setVehicleReadCurrentDidList(TopologyReadState.READ_OK, vehicleReadCurrentDidList);
        }
        LOG.info("Update VRCDL Complete");
        return vehicleData;
    }

    private static void copyOdometerAndDTCsToEvisData(VehicleData vehicleData, VirtualNetwork virtualNetwork) {
        // The EvisData from vehicleData is changed in place and then attached to the journaled
        // vehicle.
        EvisData evisData = vehicleData.getEvisData();
        OdometerReading evisOdometerRead = null;
        com.melbevan.dsp.domain.vehicle.module.data.OdometerReading dspOdometerRead =
                virtualNetwork.getOdometerReading();
        // Without a reading, null is set below, which replaces any odometer reading the EvisData
        // held before.
        if (dspOdometerRead != null) {
            evisOdometerRead = new OdometerReading();
            // The node address, kilometre unit and GGDS protocol are fixed here; only the value
            // and its string form come from the reading.
            evisOdometerRead.setNodeAddress("720");
            evisOdometerRead.setValue(dspOdometerRead.getValue());
            evisOdometerRead.setDecodedValue(dspOdometerRead.getValueAsString());
            evisOdometerRead.setReadingUnit(OdometerReadingUnitType.KM);
            evisOdometerRead.setProtocol(ProtocolType.GGDS);
        }
        evisData.setOdometerReading(evisOdometerRead);
        evisData.setDTCList(getDTCs(virtualNetwork));
        PhysicalVehicle vehicle = (PhysicalVehicle) vehicleData.getJournaledVehicle();
        vehicle.setEvisData(evisData);
        // Each responding module is checked for negative responses and each silent one gets a
        // no-response record. For sub nodes only the silent ones are recorded here.
        for (BaseModule module : virtualNetwork.getModules()) {
            if (module.isResponding()) {
                updateModuleNegativeResponse(module.getAddress(), module.getNetworkProtocol());
            } else {
                updateModuleNoResponse(module.getAddressAsString(), module.getNetworkProtocol());
            }
        }
        for (SubNodeModule module : virtualNetwork.getSubNodes()) {
            if (!module.isResponding()) {
                updateModuleNoResponse(module.getAddressAsString(), module.getNetworkProtocol());
            }
        }
    }

    /**
     * Same DTC and test response update as copyOdometerAndDTCsToEvisData, but the odometer is left
     * untouched and the data is attached to getVehicle() rather than the journaled vehicle.
     */
    public static void copyDTCsToEvisData(VehicleData vehicleData, VirtualNetwork virtualNetwork) {
        EvisData evisData = vehicleData.getEvisData();
        evisData.setDTCList(getDTCs(virtualNetwork));
        PhysicalVehicle vehicle = (PhysicalVehicle) vehicleData.getVehicle();
        vehicle.setEvisData(evisData);
        for (BaseModule module : virtualNetwork.getModules()) {
            if (module.isResponding()) {
                updateModuleNegativeResponse(module.getAddress(), module.getNetworkProtocol());
            } else {
                updateModuleNoResponse(module.getAddressAsString(), module.getNetworkProtocol());
            }
        }
        for (SubNodeModule module : virtualNetwork.getSubNodes()) {
            if (!module.isResponding()) {
                updateModuleNoResponse(module.getAddressAsString(), module.getNetworkProtocol());
            }
        }
    }

    /**
     * Obtain the list of DTCs from the virtual network and translate them for EVIS TS
     *
     * @param virtualNetwork current virtual network test results
     * @return a list of DTCs to update in GDIVIS TS
     */
    public static DTCList getDTCs(VirtualNetwork virtualNetwork) {
        DTCList dtcList = new DTCList();
        // Vehicle data is fetched once per call; it drives the manufacturer check for snapshot
        // naming and the DTC format choice.
        CommandInvoker commandInvoker = ServiceHelper.getService(CommandInvoker.class);
        VehicleData vehMan = commandInvoker.invoke(new GetVehicleData());

        for (BaseModule module : virtualNetwork.getModules()) {
            // Both duplicate lists are recreated for each module, so duplicates are detected
            // across the DTCs of one module only, never across modules.
            List<String> snapshotEventList = new ArrayList<>();
            List<String> freezeFrameList = new ArrayList<>();
            NetworkType networkType = getNetworkType(module.getNetworkProtocol());
            DTC code1 = new DTC();
            // A silent module yields one placeholder DTC with blank fields and no trouble codes;
            // the continue keeps it out of the DTC loop.
            if (!module.isResponding()) {
                code1.setProtocol(module instanceof GgdsModule ? ProtocolType.GGDS : ProtocolType.GDS);
                code1.setNodeAddress(module.getAddressAsString());
                code1.setDTCId("No Response");
                code1.setDescription("");
                code1.setDTCTransform("");
                code1.setDTCStatusBit("");
                code1.setDTCFailureType("");
                code1.setNetworkType(networkType);
                dtcList.getDTCs().add(code1);
                continue;
            } else if (checkNegativeResponse(module) && module.getDiagnosticTroubleCodes().isEmpty()) {
                code1.setProtocol(module instanceof GgdsModule ? ProtocolType.GGDS : ProtocolType.GDS);
                code1.setNodeAddress(module.getAddressAsString());
                code1.setDTCId("Negative Response");
                code1.setDescription("");
                code1.setDTCTransform("");
                code1.setDTCStatusBit("");
                code1.setDTCFailureType("");
                code1.setNetworkType(networkType);
                dtcList.getDTCs().add(code1);
                continue;
            }
            for (DiagnosticTroubleCode dtc : module.getDiagnosticTroubleCodes()) {
                DTC code = new DTC();
                code.setProtocol(module instanceof GgdsModule ? ProtocolType.GGDS : ProtocolType.GDS);
                code.setNodeAddress(module.getAddressAsString());
                code.setNetworkType(networkType);
                // For the manufacturer tested here and DTC values longer than two bytes, the id is
                // built from the code string; all other DTCs take the DTC's own id and formatted
                // code.
                if (module.getVehMan().equals(VehicleManufacturer.VW)
                        && dtc.getValue().length > 2) {
                    setDTCInfoForVW(code, dtc);
                } else {
                    code.setDTCId(dtc.getDtcId());
                    code.setDTCTransform(dtc.getFormattedCode());
                    // A null failure type leaves the field unset, unlike the placeholders, which
                    // set it to an empty string.
                    if (dtc.getFailureType() != null) {
                        code.setDTCFailureType(dtc.getFailureType().trim().toUpperCase(Locale.ENGLISH));
                    }
                }
                code.setDtcType(dtc.getDtcType());
                code.setDTCValue(dtc.getValue());
                code.setDescription("");
                // The status byte is trimmed and upper-cased the same way, and is left unset when
                // null.
                if (dtc.getStatusCode() != null) {
                    code.setDTCStatusBit(dtc.getStatusCode().trim().toUpperCase(Locale.ENGLISH));
                }
                setDtcFormat(module, vehMan, code);
                List<DSPSnapShotData> lstModuleSnapData = dtc.getSnapShotList();
                // One snapshot entry is built per non-duplicate snapshot. In the vehicle ID
                // process each entry is stored raw under the name "Snapshot" with an empty PID
                // list.
                if (!lstModuleSnapData.isEmpty()) {
                    SnapshotList snapshotList = new SnapshotList();
                    List<Snapshot> snapShots = new ArrayList<>();
                    for (DSPSnapShotData modSnapData : lstModuleSnapData) {
                        // isDuplicateSnapshot records the key on first sight, so only the first
                        // snapshot of a given DTC, status, failure type and event mode within this
                        // module is kept.
                        if (isDuplicateSnapshot(snapshotEventList, modSnapData, false)) {
                            continue;
                        } else {
                            // First-event snapshots get the first-event key and all others the
                            // last-event key.
                            String str = SNAPSHOT_LAST_EVENT;
                            if (modSnapData.isFirstEventData()) {
                                str = SNAPSHOT_FIRST_EVENT;
                            }

                            if (VirtualNetwork.getInstance().isVehicleIdProcess()) {
                                SnapshotPIDList snapshotPIDList = new SnapshotPIDList();
                                Snapshot snapshot = new Snapshot("Snapshot", modSnapData.getRawData());
                                snapshot.setSnapshotPIDList(snapshotPIDList);
                                snapShots.add(snapshot);
                                continue;
                            }

                            // For JMC vehicles, the module's event type code replaces the
                            // first/last naming. Without a code, the first/last naming is kept.
                            if (vehMan.getVehicleManufacturer().equals(VehicleManufacturer.JMC)
                                    && modSnapData.getEventType() != null) {
                                String snapShotEventType = modSnapData.getEventType();
                                str = setSnapshotEventType(snapShotEventType);
                            }
                            Snapshot snapshot = new Snapshot(str, modSnapData.getRawData());
                            SnapshotPIDList snapshotPIDList = new SnapshotPIDList();
                            for (DSPSnapShotDIDInfo modDIDInfo : modSnapData.getSnapShotDIDList()) {
                                // Each PID keeps name, converted value and unit; the DID id
                                // becomes lower-case hex without a prefix, so 0xDD01 becomes
                                // "dd01".
                                SnapshotPID snapshotPID =
                                        new SnapshotPID(modDIDInfo.getDIDName(), modDIDInfo.getConvertedData(),
                                                modDIDInfo.getUnitString(), Integer.toHexString(modDIDInfo.getDIDId()));
                                snapshotPIDList.getSnapshotPIDs().add(snapshotPID);
                            }
                            snapshot.setSnapshotPIDList(snapshotPIDList);
                            snapShots.add(snapshot);
                        }
                    }
                    // The list is set even when every snapshot was skipped as a duplicate, in
                    // which case the DTC carries an empty snapshot list.
                    snapshotList.getSnapshots().addAll(snapShots);
                    code.setSnapshotList(snapshotList);
                }
                // Freeze frames from the DTC's freeze frame list are appended to the DTC's current
                // snapshot list and share one duplicate list per module.
                getFirstLastFFData(code, dtc, freezeFrameList);

                DSPSnapShotData dspFreezeFrameData = dtc.getFreezeFrameSnapShotData();
                // When a single freeze frame with DID data is present, a new list holding only it
                // is set on the code. That list replaces the one holding the snapshots and freeze
                // frames added above.
                if ((dspFreezeFrameData != null) && (!dspFreezeFrameData.getSnapShotDIDList().isEmpty())) {
                    SnapshotList snapshotList = new SnapshotList();
                    List<Snapshot> snapShots = new ArrayList<>();
                    String str = "selftest.freeze.frame.data";
                    Snapshot snapshot = new Snapshot("selftest.freeze.frame.data", dspFreezeFrameData.getRawData());
                    SnapshotPIDList snapshotPIDList = new SnapshotPIDList();
                    for (DSPSnapShotDIDInfo modDIDInfo : dspFreezeFrameData.getSnapShotDIDList()) {
                        SnapshotPID snapshotPID =
                                new SnapshotPID(modDIDInfo.getDIDName(), modDIDInfo.getConvertedData(),
                                        modDIDInfo.getUnitString(), Integer.toHexString(modDIDInfo.getDIDId()));
                        snapshotPIDList.getSnapshotPIDs().add(snapshotPID);
                    }
                    snapshot.setSnapshotPIDList(snapshotPIDList);
                    snapShots.add(snapshot);
                    snapshotList.getSnapshots().addAll(snapShots);
                    code.setSnapshotList(snapshotList);
                }
                // Every trouble code of a responding module produces one DTC, even when it has no
                // snapshots or freeze frames.
                dtcList.getDTCs().add(code);
            }
        }
        return dtcList;
    }

    private static String setSnapshotEventType(String event) {
        String snapShotEvent;
        // Event codes are compared as exact strings, so "f0" does not match "F0" and falls to the
        // default.
        switch (event) {
            case "00":
                snapShotEvent = "selftest.snapshot.regulatory.event";
                break;
            case "01":
                snapShotEvent = "selftest.snapshot.global.event";
                break;
            case "02":
                snapShotEvent = "selftest.snapshot.local.event";
                break;
            case "10":
                snapShotEvent = SNAPSHOT_FIRST_EVENT;
                break;
            case "11":
                snapShotEvent = SNAPSHOT_LAST_EVENT;
                break;
            case "F0":
                snapShotEvent = FREEZE_FRAME_LAST_EVENT;
                break;
            default:
                // Unknown codes are passed through with a hex prefix, so "3A" becomes "0x3A".
                snapShotEvent = "0x" + event;
                break;

        }
        return snapShotEvent;

    }

    public static Dtc validateDTCInMdx(String dtcId, DiagnosticTroubleCode dspDTC, int nodeAddress) {
        // A data-collection application descriptor is built for each call and is needed to obtain
        // the node's MDX helper.
        Application application = new ApplicationBuilder("JavaNTest", "", "")
                .setTitle("Network Test").setFunctionType(OTXFunctionType.DATA_COLLECTION).buildVehicleIDApplication();
        try {
            CommandInvoker commandInvoker = ServiceHelper.getService(CommandInvoker.class);
            MdxHelper mdxHelper = commandInvoker.invoke(new GetMdxHelper(nodeAddress, application));
            // No helper for the node and either exception all give null, so callers cannot tell an
            // unknown DTC from an unavailable MDX source.
            if (mdxHelper == null) {
                return null;
            }
            return mdxHelper.getDtcById(dtcId);
        } catch (MdxServiceException e) {
            LOG.warn("Could not obtain MDX helper for module: {}, {}", nodeAddress, e.getMessage());
            return null;
        } catch (MdxResolutionException e) {
            LOG.error("DTC id is not present in MDX :", e);
            return null;
        }
    }
    /*
    Check if duplicate snapshot event is present or not
    */

    private static boolean isDuplicateSnapshot(List<String> snapshotEventList, DSPSnapShotData modSnapData,
            boolean isFreezeFrame) {
        boolean isDuplicateSnapshotEvent = false;
        // The mode starts as first or last event and is replaced by the event type name when a
        // code is present. The freeze-frame flag then overrides both with the freeze-frame first
        // or last key.
        String modeType = SNAPSHOT_LAST_EVENT;
        if (modSnapData.isFirstEventData()) {
            modeType = SNAPSHOT_FIRST_EVENT;
        }
        if (modSnapData.getEventType() != null) {
            String snapShotEventType = modSnapData.getEventType();
            modeType = setSnapshotEventType(snapShotEventType);
        }
        if (isFreezeFrame) {
            modeType =
                    modSnapData.isFirstEventData() ? FREEZE_FRAME_FIRST_EVENT : FREEZE_FRAME_LAST_EVENT;
        }
        // Example key: DTC "ABC", status "2F", failure type "00" and a first-event snapshot give
        // "ABC_2F_00_selftest.snapshot.first.event"; the parts are joined by their string forms.
        String snapshotEvent = modSnapData.getDTC() + "_" + modSnapData.getStatusByte() + "_"
                + modSnapData.getFailureType() + "_" + modeType;
        for (String sample : snapshotEventList) {
            if (sample.equals(snapshotEvent)) {
                isDuplicateSnapshotEvent = true;
                break;
            }
        }

        // The key is recorded only on first sight, so the first call with given fields returns
        // false and every later call with the same fields returns true.
        if (!isDuplicateSnapshotEvent) {
            snapshotEventList.add(snapshotEvent);
        }
        return isDuplicateSnapshotEvent;
    }


    /**
     * Get a node response object that supports editing.
     *
     * @param vehicleData vehicle data that holds VCDL
     * @param module virtual network test module
     * @return a node response that can be edited
     * @throws NoDataException if an error occurs reading data
     * @throws DataNotReadException if an error occurs reading data
     * @throws UnableToReadDataException if an error occurs reading data
     * @throws TopologyDataException if an error occurs reading data
     */
    private static NodeResponse copyModuleReadDataToNodeResponse(VehicleData vehicleData, BaseModule module,
            boolean runLightNT)
            throws NoDataException, DataNotReadException, UnableToReadDataException, TopologyDataException {
        NodeResponseImpl cdlNodeResponse = null;
        // The CDL node is found by address and protocol name, searching top-level nodes and then
        // gateway children by address only.
        cdlNodeResponse =
                (NodeResponseImpl) getVehicleNodeResponse(vehicleData, module.getAddress(),
                        module.getNetworkProtocol().toString());
        // Full network test membership is read from VirtualNetwork.getInstance() rather than from
        // a network passed in.
        VirtualNetwork virtualNetwork = VirtualNetwork.getInstance();

        // Light path: on a light test of a non-JV vehicle, a module outside the full list that is
        // not a sub node keeps its CDL node. Only the tester access interface is refreshed before
        // the node is returned.
        if (cdlNodeResponse != null
                && (runLightNT && !virtualNetwork.getFullNtModules().contains(module))
                && (!(module instanceof SubNodeModule))
                && !vehicleData.isJVVehicle()) {
            LOG.info(
                    "Module {} update skipped. Only light network test ran. Updating TAI"
                            + " and copying the module from CDL to VRCDL.",
                    module.getName());
            cdlNodeResponse.setTesterAccessInterface(updateTesterAccessInterface(cdlNodeResponse, module));
            return cdlNodeResponse;

        } else if (cdlNodeResponse != null
                && (!runLightNT || (module instanceof SubNodeModule)
                        || (runLightNT && virtualNetwork.getFullNtModules().contains(module))
                        || vehicleData.isJVVehicle())) {

            LOG.info("Modifying module {} - {}", module.getName(), module.getAddressAsString());

            // The CDL node is copied and wrapped in a new response marked positive. The copy
            // collects the read values, and the CDL node itself is only changed on a serial number
            // mismatch or when its TAI list is empty.
            Node vcdlNode = VehicleTopologyUtilities.copyNode(cdlNodeResponse.getNode(), true);
            NodeResponseImpl vcdlNodeResponse = new NodeResponseImpl((NodeImpl) vcdlNode);
            vcdlNodeResponse.setPositiveResponses(true);

            for (DidResponse didResponse : cdlNodeResponse.getDidResponses()) {
                // keep the CDL node when its F17F value differs from the module's
                if (didResponse.getDid().getIdentifier().equalsIgnoreCase("F17F")) {
                    DidResponseMessage didResponseMessage = didResponse.getResponse();
                    DataIdentifier virtualDid = module.getDataIdentifier(didResponse.getDid().getIdentifier());
                    // A CDL DID with no response message skips the comparison and is copied as
                    // usual below.
                    if (didResponseMessage != null) {
                        String moduleResponseAsString = virtualDid.getSubfields().get(0).getDataFormatted();

                        if (!didResponseMessage.getResponseAsString().equalsIgnoreCase(moduleResponseAsString)
                                && !didResponseMessage.getResponseAsString().equalsIgnoreCase("BLANK")) {
                            LOG.info(
                                    "Skipping Module {} Mismatch FESN Returned from GIVIS"
                                    + " {} Returned from vehicle {}",
                                    module.getName(), didResponseMessage.getResponseAsString(), moduleResponseAsString);
                            cdlNodeResponse.setPositiveResponses(true);
                            cdlNodeResponse.getResponseStatus().setSnMismatch(didResponseMessage.getResponseAsString(),
                                    moduleResponseAsString);
                            return cdlNodeResponse;
                        }
                    }
                } else if (didResponse.getDid().getIdentifier().equalsIgnoreCase("F141")
                        && !module.supportsFordElectronicSerialNumber()
                        && (module.getVehMan() == VehicleManufacturer.FORD
                                || module.getVehMan() == VehicleManufacturer.LINCOLN)) {
                    DidResponseMessage didResponseMessage = didResponse.getResponse();
                    DataIdentifier virtualDid = module.getDataIdentifier(didResponse.getDid().getIdentifier());
                    if (didResponseMessage != null) {
                        String moduleResponseAsString = virtualDid.getSubfields().get(0).getDataFormatted();

                        if (!didResponseMessage.getResponseAsString().equalsIgnoreCase(moduleResponseAsString)
                                && !didResponseMessage.getResponseAsString().equalsIgnoreCase("BLANK")) {
                            LOG.info(
                                    "Skipping Module {} Mismatch ESN Returned from GIVIS"
                                    + " {} Returned from vehicle {}",
                                    module.getName(), didResponseMessage.getResponseAsString(), moduleResponseAsString);
                            cdlNodeResponse.setPositiveResponses(true);
                            cdlNodeResponse.getResponseStatus().setSnMismatch(didResponseMessage.getResponseAsString(),
                                    moduleResponseAsString);
                            return cdlNodeResponse;
                        }
                    }
                } else if (didResponse.getDid().getIdentifier().equalsIgnoreCase("F18C")
                        && !module.supportsFordElectronicSerialNumber() && !module.supportsElectronicSerialNumberDID()
                        && (module.getVehMan() == VehicleManufacturer.FORD
                                || module.getVehMan() == VehicleManufacturer.LINCOLN)) {
                    DidResponseMessage didResponseMessage = didResponse.getResponse();
                    DataIdentifier virtualDid = module.getDataIdentifier(didResponse.getDid().getIdentifier());
                    if (didResponseMessage != null) {
                        String moduleResponseAsString = virtualDid.getSubfields().get(0).getDataFormatted();

                        if (!didResponseMessage.getResponseAsString().equalsIgnoreCase(moduleResponseAsString)
                                && !didResponseMessage.getResponseAsString().equalsIgnoreCase("BLANK")) {
                            LOG.info(
                                    "Skipping Module {} Mismatch ESN Returned from GIVIS"
                                    + " {} Returned from vehicle {}",
                                    module.getName(), didResponseMessage.getResponseAsString(), moduleResponseAsString);
                            cdlNodeResponse.setPositiveResponses(true);
                            cdlNodeResponse.getResponseStatus().setSnMismatch(didResponseMessage.getResponseAsString(),
                                    moduleResponseAsString);
                            return cdlNodeResponse;
                        }
                    }
                }

                // Every DID other than E21x is copied from the module's read value; a missing
                // virtual DID leaves the CDL response as it was.
                if (!didResponse.getDid().getIdentifier().equalsIgnoreCase("E21x")) {
                    DataIdentifier virtualDid = module.getDataIdentifier(didResponse.getDid().getIdentifier());
                    vcdlNodeResponse.addDidResponse(copyVirtualDidToDidResponse(vehicleData, didResponse, virtualDid));
                } else {
                    // The part number is joined only when all three part number DIDs exist. A
                    // parse failure leaves it null, and putResponseMessageInDidResponse then keeps
                    // the CDL response unchanged.
                    String gdsPnResponse = null;
                    DataIdentifier prefixDid = module.getDataIdentifier(GDS_PART_NUMBER_PREFIX);
                    DataIdentifier baseDid = module.getDataIdentifier(GDS_PART_NUMBER_BASE);
                    DataIdentifier suffixDid = module.getDataIdentifier(GDS_PART_NUMBER_SUFFIX);
                    if (prefixDid != null && baseDid != null && suffixDid != null) {
                        try {
                            gdsPnResponse = gdsPartNumberService.getPartNumber(prefixDid.getData(), baseDid.getData(),
                                    suffixDid.getData());
                        } catch (GDSPartNumberServiceException e) {
                            LOG.info("Unable to parse PN respnse for {}",
                                    module.getAddressAsString(), e);
                        }
                    }
                    vcdlNodeResponse.addDidResponse(putResponseMessageInDidResponse(vehicleData, didResponse, gdsPnResponse));
                }
                // The code is applied inside the loop, so it is written again after each DID with
                // the same value.
                if (module.getNegResponseCode() != null) {
                    setNodeResponseStatus(vcdlNodeResponse, module.getNegResponseCode());
                }
            }
            // The light and full paths both refresh the TAI; the mismatch returns above do not.
            vcdlNodeResponse.setTesterAccessInterface(updateTesterAccessInterface(cdlNodeResponse, module));
            return vcdlNodeResponse;
        } else {
            return null;
        }
    }

    private static void setNodeResponseStatus(NodeResponse nodeResponse, NegativeResponseCode negResCode) {
        // The node's own status object is changed in place, so the NRC value, category and NRC
        // state are visible through every reference to that node.
        NodeResponseStatus responseStatus = nodeResponse.getResponseStatus();
        responseStatus.setNegativeResponseCode(String.valueOf(negResCode.getCode()));
        responseStatus.setResponseCategory(negResCode.getCategory());
        responseStatus.setResponseState(NodeResponseStatusImpl.ResponseState.NRC);
    }

    /**
     * Creates the TesterAccessInterface list for a node. If the VCDL node has no TAI, one is
     * built from the module's network protocol. If the first VCDL TAI has no pins, a copy of it
     * with pins set is returned. Otherwise the VCDL TAI list is returned unchanged.
     *
     * @param cdlNodeResponse copy of the node response found in VCDL
     * @param module virtual network test module used for module access
     * @return TesterAccessInterface for a network type in use
     */
    public static List<TesterAccessInterface> updateTesterAccessInterface(NodeResponseImpl cdlNodeResponse,
            BaseModule module) {
        // When this list is empty the built entry is appended to it, so the CDL node's own list
        // changes and that same list is returned.
        List<TesterAccessInterface> moduleTesterAccess = cdlNodeResponse.getTesterAccessInterface();
        TesterAccessInterfaceImpl testerAccessImpl = new TesterAccessInterfaceImpl();
        if (moduleTesterAccess.isEmpty()) {
            // Use TAI from module
            Double dataRate = module.getNetworkProtocol().getBaudRate() / 1000d;
            // HS, DOIP and unknown protocols give HS1 with pins 6 and 14, DOIP keeping its DOIP
            // protocol; MS and HS2 both give HS2 with pins 3 and 11.
            switch (module.getNetworkProtocol()) {
                case HS:
                    testerAccessImpl.setNetworkType(NetworkType.HS1);
                    testerAccessImpl.setNetworkProtocol(NetworkProtocol.CAN);
                    testerAccessImpl.setPins(new HashSet<>(Arrays.asList(6, 14)));
                    break;
                case MS:
                case HS2:
                    testerAccessImpl.setNetworkType(NetworkType.HS2);
                    testerAccessImpl.setNetworkProtocol(NetworkProtocol.CAN);
                    testerAccessImpl.setPins(new HashSet<>(Arrays.asList(3, 11)));
                    break;
                case DOIP:
                    testerAccessImpl.setNetworkType(NetworkType.HS1);
                    testerAccessImpl.setNetworkProtocol(NetworkProtocol.DOIP);
                    testerAccessImpl.setPins(new HashSet<>(Arrays.asList(6, 14)));
                    break;
                default:
                    LOG.debug("default case :" + NetworkType.HS1);
                    testerAccessImpl.setNetworkType(NetworkType.HS1);
                    testerAccessImpl.setNetworkProtocol(NetworkProtocol.CAN);
                    testerAccessImpl.setPins(new HashSet<>(Arrays.asList(6, 14)));
                    break;
            }
            testerAccessImpl.setNetworkDataRate(dataRate);
            testerAccessImpl.setDlcName(DLCName.SAE_J1962);
            moduleTesterAccess.add(testerAccessImpl);
        } else if (moduleTesterAccess.get(0).getPins().isEmpty()) {
            // If VCDL has TAI but no pins present, then use TAI from VCDL
            List<TesterAccessInterface> updatedTesterAccess = new ArrayList<>();
            TesterAccessInterface tai = moduleTesterAccess.get(0);
            switch (tai.getNetworkType()) {
                case HS1:
                    testerAccessImpl.setNetworkType(tai.getNetworkType());
                    testerAccessImpl.setNetworkProtocol(tai.getNetworkProtocol());
                    testerAccessImpl.setNetworkDataRate(tai.getNetworkDataRate());
                    testerAccessImpl.setDlcName(DLCName.SAE_J1962);
                    testerAccessImpl.setPins(new HashSet<>(Arrays.asList(6, 14)));
                    break;
                case HS2:
                    testerAccessImpl.setNetworkType(tai.getNetworkType());
                    testerAccessImpl.setNetworkProtocol(tai.getNetworkProtocol());
                    testerAccessImpl.setNetworkDataRate(tai.getNetworkDataRate());
                    testerAccessImpl.setDlcName(DLCName.SAE_J1962);
                    testerAccessImpl.setPins(new HashSet<>(Arrays.asList(3, 11)));
                    break;
                // MS1 keeps its type but takes CAN and the MS baud rate rather than the values
                // stored on the entry.
                case MS1:
                    testerAccessImpl.setNetworkType(NetworkType.MS1);
                    testerAccessImpl.setNetworkProtocol(NetworkProtocol.CAN);
                    testerAccessImpl.setNetworkDataRate(VehicleNetwork.MS.getBaudRate() / 1000.0);
                    testerAccessImpl.setDlcName(DLCName.SAE_J1962);
                    testerAccessImpl.setPins(new HashSet<>(Arrays.asList(3, 11)));
                    break;
                case DOIP:
                    testerAccessImpl.setNetworkType(NetworkType.HS1);
                    testerAccessImpl.setNetworkProtocol(NetworkProtocol.DOIP);
                    testerAccessImpl.setNetworkDataRate(tai.getNetworkDataRate());
                    testerAccessImpl.setDlcName(DLCName.SAE_J1962);
                    testerAccessImpl.setPins(new HashSet<>(Arrays.asList(6, 14)));
                    break;
                default:
                    LOG.debug("default case :" + tai.getNetworkType());
                    testerAccessImpl.setNetworkType(tai.getNetworkType());
                    testerAccessImpl.setNetworkProtocol(tai.getNetworkProtocol());
                    testerAccessImpl.setNetworkDataRate(tai.getNetworkDataRate());
                    testerAccessImpl.setDlcName(DLCName.SAE_J1962);
                    testerAccessImpl.setPins(new HashSet<>(Arrays.asList(6, 14)));
                    break;
            }
            updatedTesterAccess.add(testerAccessImpl);
            return updatedTesterAccess;
        }
        // The list is returned unchanged when its first entry already has pins.
        return moduleTesterAccess;
    }

    private static NetworkType getNetworkType(VehicleNetwork protocol) {
        // Maps a module protocol to the network type written with DTCs and test responses; MS is
        // reported as HS2, not as an MS type.
        switch (protocol) {
            case HS:
            case DOIP:
                return NetworkType.HS1;
            case HS2:
            case MS:
                return NetworkType.HS2;
            default:
                LOG.debug("Unknown protocol: {}. Defaulting to HS1", protocol);
                return NetworkType.HS1;
        }
    }

    /**
     * Copy the value read for a DID by the virtual network test into the matching VCDL DID
     * response. Configuration DIDs are only repaired.
     *
     * @param vehicleData holds the original GIVIS TS data
     * @param didResponse matching VCDL DID response
     * @param virtualDid DID read by the virtual network test module
     * @return updated DID response
     */
    private static DidResponse copyVirtualDidToDidResponse(VehicleData vehicleData, DidResponse didResponse, DataIdentifier virtualDid) {
        DidResponse vrcdlDidResponse = didResponse;
        // Configuration DIDs and DIDs the module lacks skip the copy and go straight to the repair
        // step.
        if (virtualDid != null && !didResponse.getDid().isConfig()) {
            Set<DidResponse> complianceDids = didResponse.getComplianceDids();
            if (!complianceDids.isEmpty()) {
                // The compliance path returns early, so its result is never passed through
                // repairConfigurationDid.
                return performComplianceDidLogic(virtualDid.getModule(), didResponse);
            } else {
                StringBuilder virtualResponse = new StringBuilder();
                // Subfields are joined in order, each padded to its width by
                // populateVirtualResponse; a subfield with no data adds nothing.
                for (Subfield subfield : virtualDid.getSubfields()) {
                    if (subfield.getDataAsString() != null) {
                        populateVirtualResponse(virtualResponse, subfield);
                    } else {
                        virtualResponse.append("");
                    }
                }

                // Trimming before cleaning drops padding at the ends, and cleaning turns null
                // characters into spaces and removes disallowed characters.
                String virtualDidResponse = virtualResponse.toString().trim();
                String cleanedResponse = cleanConsecutiveNullValues(virtualDidResponse);
                vrcdlDidResponse = putResponseMessageInDidResponse(vehicleData, didResponse, cleanedResponse);
            }
        }
        vrcdlDidResponse = repairConfigurationDid(vehicleData, vrcdlDidResponse, virtualDid);
        return vrcdlDidResponse;
    }

    private static void populateVirtualResponse(StringBuilder virtualResponse, Subfield subfield) {
        boolean useRawData = false;

        // ENUMERATED subfields use their raw hex string; all other types use the formatted value.
        if (subfield.getDataType() == DataType.ENUMERATED) {
            useRawData = true;
        }

        String response = (useRawData ? subfield.getDataAsString() : subfield.getDataFormatted());
        if (response != null) {
            virtualResponse.append(response);

            // Padding example: an ASCII subfield with msb 63 and lsb 0 is 64 bits, giving 8, so
            // "ABCDE" gets three spaces. Raw hex counts two characters per byte: a 16-bit
            // enumerated "0A" gets one space.
            int lengthInBits = subfield.getMsb() - subfield.getLsb() + 1;
            int lengthInBytes = (lengthInBits / 8) + (lengthInBits % 8);

            int charRemaining = useRawData ? lengthInBytes - response.length() / 2
                    : lengthInBytes - response.length();
            while (charRemaining > 0) {
                virtualResponse.append(" ");
                charRemaining--;
            }
        } else {
            virtualResponse.append("");
        }
    }

    /**
     * Replaces an all-zero configuration DID response with the value read by the virtual
     * network module.
     *
     * @param vehicleData holds the original GIVIS TS data
     * @param didResponse original GIVIS TS DidResponse
     * @param virtualDid didResponse value from the VirtualNetwork module
     * @return the repaired DidResponse or the original
     */
    private static DidResponse repairConfigurationDid(VehicleData vehicleData, DidResponse didResponse, DataIdentifier virtualDid) {
        // Only configuration DIDs with an existing response and a matching virtual DID are
        // candidates; all others are returned unchanged.
        if (!didResponse.getDid().isConfig() || didResponse.getResponse() == null
                || virtualDid == null) {
            return didResponse;
        }
        // The pattern must match the whole string: "0x0000" and "000" match, while "0x00A0" and ""
        // do not.
        if (didResponse.getResponse().getResponseAsString().matches("^(0x)?0+")) {
            // The replacement is the virtual DID's data with all whitespace removed. Blank data
            // becomes "", which putResponseMessageInDidResponse treats as nothing to write.
            String originalValue = StringUtils.defaultIfBlank(virtualDid.getDataAsString(), "")
                    .replaceAll("\\s+", "");
            // The comparison here is case-sensitive, but putResponseMessageInDidResponse compares
            // ignoring case before it changes anything.
            if (!StringUtils.equals(didResponse.getResponse().getResponseAsString(), originalValue)) {
                LOG.info("Repairing configuration DID {}", didResponse.getDid().getIdentifier());
                return putResponseMessageInDidResponse(vehicleData, didResponse, originalValue);
            }
        }
        return didResponse;
    }

    /**
     * Creates a new Did Response with the updated message
     * @param vehicleData the original vehicle data
     * @param didResponse used to build the new didResponse
     * @param response is the message for didResponse
     * @return a new DidResponse or the original
     */
    private static DidResponse putResponseMessageInDidResponse(VehicleData vehicleData, DidResponse didResponse,
            String response) {
        // A null or empty value always leaves the DID response as it was.
        if (response == null || response.isEmpty()) {
            return didResponse;
        }
        Object currentResponse = didResponse.getResponse();
        // With no current message, a message typed by the DID type is set on the given object in
        // place. The cast means a response that is not a DidResponseImpl throws ClassCastException
        // here.
        if (currentResponse == null) {
            LOG.info("DID {} modified from {} to {}", didResponse.getDid().getIdentifier(), "",
                    response);
            Object newMessage;
            // Serial number and configuration DIDs get their own message types; every other DID
            // type is stored as a part number.
            switch (didResponse.getDid().getDidType()) {
                case SERIAL_NUMBER:
                    SerialNumberImpl sNumberDid = new SerialNumberImpl(response);
                    sNumberDid.setSerialNumber(response);
                    newMessage = sNumberDid;
                    break;
                case CONFIGURATION:
                    ConfigurationImpl configDid = new ConfigurationImpl(response);
                    configDid.setConfiguration(response);
                    newMessage = configDid;
                    break;
                default:
                    PartNumberImpl pnDid = new PartNumberImpl(response);
                    pnDid.setPartNumber(response);
                    newMessage = pnDid;
                    break;
            }

            DidResponseImpl didResponseImpl = (DidResponseImpl) didResponse;
            didResponseImpl.setDidResponseMessage((DidResponseMessage) newMessage);
            return didResponseImpl;
        }

        String didResponseAsString = ((DidResponseMessage) currentResponse).getResponseAsString();
        // An equal value, ignoring case, keeps the current message object, though a new
        // DidResponseImpl is still built below.
        if (!didResponseAsString.equalsIgnoreCase(response)) {
            LOG.info("DID {} modified from {} to {}", didResponse.getDid().getIdentifier(),
                    ((DidResponseMessage) currentResponse).getResponseAsString(), response);

            switch (didResponse.getDid().getDidType()) {
                case SERIAL_NUMBER:
                    SerialNumberImpl sNumberDid = new SerialNumberImpl(response);
                    sNumberDid.setSerialNumber(response);
                    currentResponse = sNumberDid;
                    break;
                case CONFIGURATION:
                    ConfigurationImpl configDid = new ConfigurationImpl(response);
                    configDid.setConfiguration(response);
                    currentResponse = configDid;
                    break;
                default:
                    PartNumberImpl pnDid = new PartNumberImpl(response);
                    pnDid.setPartNumber(response);
                    currentResponse = pnDid;
                    break;
            }
        }

        // A new DidResponseImpl copies the DID, original response and failure data and then takes
        // the chosen message, leaving the input object unchanged. Other implementations are
        // returned as they are, even when the value differs.
        if (didResponse instanceof DidResponseImpl) {
            DidResponseImpl didResponseImpl =
                    new DidResponseImpl(didResponse.getDid(), didResponse.getResponse(), didResponse.getFailureData());
            didResponseImpl.setDidResponseMessage((DidResponseMessage) currentResponse);
            return didResponseImpl;
        }
        return didResponse;
    }

    /**
     * the logic in this method check the identifier and either puts the compliant value or
     * the non compliant value in Modified response element
     * @param module virtual network test module
     * @param didResponse parent DID response
     * @return didResponse
     */
    private static DidResponse performComplianceDidLogic(BaseModule module, DidResponse didResponse) {
        Set<DidResponse> complianceDids = didResponse.getComplianceDids();
        if (!complianceDids.isEmpty()) {
            //This will either add this DIDs response message or the complianceDids DID response message to the response
            for (DidResponse cDidResponse : complianceDids) {
                // if compliance  identifier is same as parent identifier
                //then the parent was not compliant, so take i/p of the module
                //and put value in modified response.
                if (cDidResponse.getDid().getIdentifier().equalsIgnoreCase(didResponse.getDid().getIdentifier())) {
                    DataIdentifier dataIdentifier =
                            module.getDataIdentifier(didResponse.getDid().getIdentifier());
                    if (dataIdentifier != null && dataIdentifier.getData() != null) {
                        LOG.info("DID {} is not compliant. Adding HEX value to modified response",
                                didResponse.getDid().getIdentifier());
                        return getComplianceDidResponse(didResponse.getDid(),
                                dataIdentifier, dataIdentifier);
                    }
                } else {
                    // This message is logged before the data check, so it also appears for entries
                    // that are then passed over.
                    LOG.info("DID {} is not compliant adding value from DID {} to modified response",
                            didResponse.getDid().getIdentifier(),
                            cDidResponse.getDid().getIdentifier());

                    DataIdentifier cDataIdentifier =
                            module.getDataIdentifier(cDidResponse.getDid().getIdentifier());
                    DataIdentifier dataIdentifier =
                            module.getDataIdentifier(didResponse.getDid().getIdentifier());
                    if (cDataIdentifier != null && cDataIdentifier.getData() != null) {
                        return getComplianceDidResponse(didResponse.getDid(),
                                cDataIdentifier, dataIdentifier);
                    }
                }
            }
        }
        return didResponse;
    }


    /* Builds a DID response from the parent DID's value, with the compliance DID's data as modified response
     */
    private static DidResponse getComplianceDidResponse(Did did, DataIdentifier complianceDataIdentifier,
            DataIdentifier parentDataIdentifier) {
        // The response text is the parent's first formatted subfield, cleaned, and its state is
        // GOOD.
        DidResponseImpl didResponse =
                (DidResponseImpl) VehicleTopologyUtilities
                        .copyDidResponse(
                                cleanConsecutiveNullValues(
                                        parentDataIdentifier.getSubfields().get(0).getDataFormatted()),
                                did, ResponseStateType.GOOD);
        ModifiedResponseImpl modifiedResponse =
                new ModifiedResponseImpl();
        // The modified response is the compliance DID's data with spaces removed, so "12 34 AB"
        // becomes "1234AB".
        modifiedResponse.setModifiedResponse(
                complianceDataIdentifier.getDataAsString().replaceAll(" ", ""));
        didResponse.setModifiedResponse(modifiedResponse);
        return didResponse;
    }


    /**
     * Find the original Node Response object stored interally in GDIVIS TS application
     * data associated with the specified address
     *
     * @param vehicleData local GDIVIS TS application data
     * @param id module address
     * @return original Node Response object
     * @throws NoDataException if no data is found
     * @throws DataNotReadException if data cannot be accesed
     * @throws UnableToReadDataException if data is cannot be read
     */
    public static NodeResponse getVehicleNodeResponse(VehicleData vehicleData, int id, String network)
            throws NoDataException, DataNotReadException, UnableToReadDataException, TopologyDataException {
        for (NodeResponse nodeResponse : vehicleData.getVehicle().getTopology().getCurrentDidList()) {
            Node node = nodeResponse.getNode();
            VehicleNetwork nodeNetwork = getNetworkProtocol(nodeResponse);
            // A top-level node must match both address and protocol name, ignoring case. A parent
            // is tested before its children, and the first match is returned.
            if ((node.getAddress() == id) && (nodeNetwork.toString().equalsIgnoreCase(network))) {
                return nodeResponse;
            }
            if (nodeResponse.hasGatewayChildren()) {
                for (NodeResponse childResponse : nodeResponse.getGatewayChildren()) {
                    Node childNode = childResponse.getNode();
                    // Gateway children match on address alone, whatever network they are on.
                    if (childNode.getAddress() == id) {
                        return childResponse;
                    }
                }
            }
        }
        return null;
    }

    public static List<NodeResponse> getMultipleVehicleNodeResponses(VehicleData vehicleData, int id)
            throws NoDataException, DataNotReadException, UnableToReadDataException, TopologyDataException {
        List<NodeResponse> nodeResponses = new ArrayList<>();
        // Collects every top-level node with the address on any network; gateway children are not
        // searched, and no match gives an empty list.
        for (NodeResponse nodeResponse : vehicleData.getVehicle().getTopology().getCurrentDidList()) {
            Node node = nodeResponse.getNode();
            if (node.getAddress() == id) {
                nodeResponses.add(nodeResponse);
            }
        }
        return nodeResponses;
    }

    /**
     * Replaces null characters with blanks and drops characters not allowed in the response.
     *
     * @param responseValue response that may contain null characters
     * @return the cleaned and trimmed response
     */
    private static String cleanConsecutiveNullValues(String responseValue) {
        // Blank input is returned unchanged, so an empty value stays empty instead of being
        // trimmed or filtered.
        if (ValidationUtils.isBlank(responseValue)) {
            return responseValue;
        }
        // Nulls become spaces before filtering so they keep their position: "AB\0\0CD\0" becomes
        // "AB  CD " and, after the final trim, "AB  CD".
        String cleanValue = responseValue.replaceAll("\0", " ");
        return cleanResponseValue(cleanValue).trim();
    }

    private static String cleanResponseValue(String responseValue) {
        String cleanValue = cleanNullChars(responseValue);
        return escapeXml(cleanValue);
    }

    /**
     * Removes zero bytes from the UTF-8 encoding of the response.
     *
     * @param responseValue response to clean
     * @return the response without zero bytes
     */
    private static String cleanNullChars(String responseValue) {
        StringBuilder response = new StringBuilder();
        // Works on the UTF-8 bytes, so ASCII text passes through unchanged and zero bytes are
        // removed.
        for (byte c : responseValue.getBytes(StandardCharsets.UTF_8)) {
            if (c != 0x00) {
                response.append((char) c);
            }
        }
        return response.toString();
    }

    /**
     * Keeps only the allowed characters of the response.
     *
     * @param responseValue response to filter
     * @return the filtered response
     */
    private static String escapeXml(String responseValue) {
        StringBuilder response = new StringBuilder();
        // Works on UTF-8 bytes. Bytes of non-ASCII characters are negative as Java bytes and never
        // fall in the kept ranges, so "AB-é_1" comes out as "AB-_1".
        for (byte c : responseValue.getBytes(StandardCharsets.UTF_8)) {
            //allowed characters ASCII '0' to 'Z', a-z, dash, underscore, period, space
            if (((c >= 48) && (c <= 90)) || ((c >= 97) && (c <= 122)) || (c == 32) || (c == 45) || (c == 46)
                    || (c == 95)) {
                response.append((char) c);
            }
        }
        return response.toString();
    }

    public static List<VehicleNetwork> getNetworkProtocols(VehicleData vehicleData) throws TopologyDataException {

        List<VehicleNetwork> protocols = new ArrayList<>();

        // Distinct protocols of top-level nodes in first-seen order; gateway children are not
        // considered.
        for (NodeResponse nodeResponse : vehicleData.getVehicle().getTopology().getCurrentDidList()) {
            VehicleNetwork protocol = getNetworkProtocol(nodeResponse);
            if (!protocols.contains(protocol)) {
                protocols.add(protocol);
            }
        }

        return protocols;

    }

    public static VehicleNetwork getNetworkProtocol(NodeResponse nodeResponse) {
        Set<NetworkType> networkTypes = nodeResponse.getNode().getNetworks();
        // Takes the first network type in the set's iteration order, so for a node on several
        // networks the choice depends on that order. An empty set falls back to HS1 and therefore
        // HS.
        NetworkType network = NetworkType.HS1;
        for (NetworkType type : networkTypes) {
            network = type;
            break;
        }

        // HS1 and HS_CAN map to HS, HS2, MS1 and HS3 to HS2, DOIP to DOIP, MS_CAN to MS, and
        // anything else to HS.
        switch (network) {
            case HS1:
            case HS_CAN:
                return VehicleNetwork.HS;
            case HS2:
            case MS1:
            case HS3:
                return VehicleNetwork.HS2;
            case DOIP:
                return VehicleNetwork.DOIP;
            case MS_CAN:
                return VehicleNetwork.MS;
            default:
                return VehicleNetwork.HS;
        }
    }

    public static VehicleDataProvider getVehicleDataProviderObject() {
        if (vehicleDataProvider == null) {
            CommandInvoker commandInvoker = ServiceHelper.getService(CommandInvoker.class);
            // setMdlResolverFactory has to run before this first call; the factory is captured
            // here and the provider is cached from then on.
            vehicleDataProvider = new DefaultVehicleDataService(commandInvoker, resolverFactory);
        }
        return vehicleDataProvider;
    }

    public static DidDataProvider getDidProviderObject() {
        // Locking on the class makes concurrent first calls create the DID provider once; it is
        // taken from the cached vehicle data provider.
        synchronized (VirtualNetworkHelper.class) {
            if (didProvider == null) {
                didProvider = getVehicleDataProviderObject().getDidDataProvider();
            }
        }
        return didProvider;
    }

    /**
     * If a negative response was reported for a module, set that in the VCDL
     *
     * @param nodeAddress address of the module searched for
     * @param networkProtocol protocol found for the module in the VCDL Node
     */
    public static void updateModuleNegativeResponse(int nodeAddress, VehicleNetwork networkProtocol) {
        // Test type names map to sets of address and protocol pairs. A retrieval failure leaves
        // this empty map, so nothing is recorded.
        Map<String, Set<Map.Entry<Integer, VehicleNetwork>>> negativeResponseMap = new HashedMap<>();
        CommandInvoker commandInvoker = ServiceHelper.getService(CommandInvoker.class);
        TestResponseList testResponseList = commandInvoker.invoke(new GetVehicleTestResponses());
        // A null list from the vehicle is replaced by an empty one, so responses are still written
        // back.
        testResponseList = testResponseList != null ? testResponseList : new TestResponseList();
        RetrieveModuleResponseCommand retrieveCmd = new RetrieveModuleResponseCommand();
        try {
            // get the list of modules with a negative response
            negativeResponseMap = (Map<String, Set<Map.Entry<Integer, VehicleNetwork>>>) commandInvoker.invoke(retrieveCmd);
        } catch (VehicleCommsException e) {
            LOG.info("Unable to retrieve negatively responded modules", e);
        }

        for (Map.Entry<String, Set<Map.Entry<Integer, VehicleNetwork>>> entry : negativeResponseMap.entrySet()) {
            Set<Map.Entry<Integer, VehicleNetwork>> negativeSet = entry.getValue();
            // Lookup relies on Map.Entry equality, which compares key and value, so both the
            // address and the protocol must match.
            Map.Entry<Integer, VehicleNetwork> lookupEntry =
                    new AbstractMap.SimpleEntry<>(nodeAddress, networkProtocol);
            // One NEGATIVE entry is appended for each test type that lists the module, and the
            // whole list is written back after each append.
            if (negativeSet.contains(lookupEntry)) {
                TestResponse testResponse = new TestResponse();
                List<TestResultResponse> testResultResponses = new ArrayList<>();
                // The address is written as lower-case hex without a prefix, so 1830 becomes
                // "726".
                testResponse.setNodeAddress(Integer.toHexString(nodeAddress));
                TestResultResponse testResultResponse = new TestResultResponse();
                testResultResponse.setTestType(getTestType(entry.getKey()));
                testResultResponse.setResponseType(ResponseType.NEGATIVE);
                testResultResponses.add(testResultResponse);
                NetworkType networkType = getNetworkType(networkProtocol);
                testResponse.setNetworkType(networkType);
                testResponse.setTestResultResponses(testResultResponses);
                testResponseList.getTestResponses().add(testResponse);
                commandInvoker.invoke(new SetVehicleTestResponses(testResponseList));
            } else {
                LOG.debug("Node address " + nodeAddress + " not found in negative response list");
            }
        }
    }

    public static TestType getTestType(String testType) {
        // "DSP_CONTDTC" gives CMDTC and "DSP_HISTORICAL" gives HISTORIC; every other name gives
        // MODEA.
        if (testType.equals("DSP_CONTDTC")) { // Continuos DTC
            return TestType.valueOf("CMDTC");
        } else {
            return testType.equals("DSP_HISTORICAL") ? TestType.valueOf("HISTORIC")
                    : TestType.valueOf("MODEA");
        }
    }

    /**
     * If no response was reported for a module, set that in the VCDL
     *
     * @param nodeAddress address of the module searched for
     * @param networkProtocol protocol found for the module in the VCDL Node
     */
    public static void updateModuleNoResponse(String nodeAddress, VehicleNetwork networkProtocol) {
        // Appends one NO_RESPONSE entry of type CMDTC to the stored list and writes it back, so
        // calling twice for a module records it twice.
        CommandInvoker commandInvoker = ServiceHelper.getService(CommandInvoker.class);
        TestResponseList testResponseList = commandInvoker.invoke(new GetVehicleTestResponses());
        testResponseList = testResponseList != null ? testResponseList : new TestResponseList();
        TestResponse testResponse = new TestResponse();
        NetworkType networkType = getNetworkType(networkProtocol);
        List<TestResultResponse> testResultResponses = new ArrayList<>();
        // The address string is stored as given, unlike updateModuleNegativeResponse, which
        // converts an int to hex.
        testResponse.setNodeAddress(nodeAddress);
        testResponse.setNetworkType(networkType);
        TestResultResponse testResultRespnse = new TestResultResponse();
        testResultRespnse.setTestType(TestType.valueOf("CMDTC"));
        testResultRespnse.setResponseType(ResponseType.NO_RESPONSE);
        testResultResponses.add(testResultRespnse);
        testResponse.setTestResultResponses(testResultResponses);
        testResponseList.getTestResponses().add(testResponse);
        commandInvoker.invoke(new SetVehicleTestResponses(testResponseList));

    }

    /**
     * check if vehicle has negative response
     *
     * @param module BaseModule
     * @return negResponse
     */
    public static boolean checkNegativeResponse(BaseModule module) {
        CommandInvoker commandInvoker = ServiceHelper.getService(CommandInvoker.class);
        Map<String, Set<Map.Entry<Integer, VehicleNetwork>>> negativeResponseMap = new HashedMap<>();
        RetrieveModuleResponseCommand retrieveCmd = new RetrieveModuleResponseCommand();
        // A retrieval failure leaves the map empty, so the method then returns false.
        try {
            // get the list of modules with a negative response
            negativeResponseMap = (Map<String, Set<Map.Entry<Integer, VehicleNetwork>>>) commandInvoker.invoke(retrieveCmd);
        } catch (VehicleCommsException e) {
            LOG.info("Unable to retrieve negatively responded modules", e);
        }
        // True when any test type's set holds the module's address and protocol pair.
        for (Map.Entry<String, Set<Map.Entry<Integer, VehicleNetwork>>> entry : negativeResponseMap.entrySet()) {
            Set<Map.Entry<Integer, VehicleNetwork>> negativeSet = entry.getValue();
            Map.Entry<Integer, VehicleNetwork> lookupEntry =
                    new AbstractMap.SimpleEntry<>(module.getAddress(), module.getNetworkProtocol());
            if (negativeSet.contains(lookupEntry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * check if vehicle has negative response
     *
     * @param module BaseModule
     * @return negResponse codes
     */
    public static NegativeResponseCode getNegResponseCode(BaseModule module) {
        // Codes are keyed by address alone, so the module's protocol plays no part and the first
        // entry for the address wins.
        CommandInvoker commandInvoker = ServiceHelper.getService(CommandInvoker.class);
        Map<Integer, NegativeResponseCode> negativeResponseMap = new HashedMap<>();
        RetrieveNegativeResponseCommand retrieveCmd = new RetrieveNegativeResponseCommand();
        try {
            // get the list of modules with a negative response
            negativeResponseMap = (Map<Integer, NegativeResponseCode>) commandInvoker.invoke(retrieveCmd);
        } catch (VehicleCommsException e) {
            LOG.info("Unable to retrieve negatively responded modules", e);
        }
        // A null map from the command and no entry for the address both give null.
        if (negativeResponseMap != null) {
            for (Map.Entry<Integer, NegativeResponseCode> entry : negativeResponseMap.entrySet()) {
                Integer addressKey = entry.getKey();
                if (addressKey == module.getAddress()) {

                    return entry.getValue();
                }
            }
        }
        return null;
    }

    public static void setMdlResolverFactory(MdlResolverFactory mdlResolverFactory) {
        // Affects only a vehicle data provider created after this call.
        resolverFactory = mdlResolverFactory;
    }

    public static Module getModule() {
        return module;
    }

    public static void setModule(Module module) {
        VirtualNetworkHelper.module = module;
    }

    public static boolean isNetworkTest() {
        return isNetworkTest;
    }

    public static void setNetworkTest(boolean isNetworkTest) {
        VirtualNetworkHelper.isNetworkTest = isNetworkTest;
    }

    private static void setDTCInfoForVW(DTC code, DiagnosticTroubleCode dtc) {
        // Spaces are removed before the first six characters are taken: "12 34 56 78" gives
        // "dtc_123456". Fewer than six characters throws StringIndexOutOfBoundsException.
        code.setDTCId("dtc_" + dtc.getCodeAsString().replace(" ", "")
                .substring(0, 6).toUpperCase(Locale.ENGLISH));
        // The status bits and transform are left to the caller, which sets status after this call
        // and no transform on this path.
        if (dtc.getFailureType() != null) {
            code.setDTCFailureType(dtc.getFailureType().trim().toUpperCase(Locale.ENGLISH));
        }
    }

    private static void getFirstLastFFData(DTC code, DiagnosticTroubleCode dtc, List<String> freezeFrameList) {

        List<DSPSnapShotData> dspFreezeFrameDataList = dtc.getFreezeFrameDataList();
        SnapshotList snapshotList = new SnapshotList();
        List<Snapshot> snapShots = new ArrayList<>();
        for (DSPSnapShotData dspFreezeFrameData : dspFreezeFrameDataList) {
            // The duplicate key is recorded even for a freeze frame that is not posted below for
            // lack of DID data.
            if (isDuplicateSnapshot(freezeFrameList, dspFreezeFrameData, true)) {
                continue;
            }

            // In the vehicle ID process a freeze frame is stored raw under "FreezeFrame" with an
            // empty PID list, even without DID data.
            if (VirtualNetwork.getInstance().isVehicleIdProcess()) {
                SnapshotPIDList snapshotPIDList = new SnapshotPIDList();
                Snapshot snapshot = new Snapshot("FreezeFrame", dspFreezeFrameData.getRawData());
                snapshot.setSnapshotPIDList(snapshotPIDList);
                snapShots.add(snapshot);
            } else if (!dspFreezeFrameData.getSnapShotDIDList().isEmpty()) {
                // Don't post freeze frame info if it doesn't have any DID data
                String str = dspFreezeFrameData.isFirstEventData() ? FREEZE_FRAME_FIRST_EVENT
                        : FREEZE_FRAME_LAST_EVENT;
                Snapshot snapshot = new Snapshot(str, dspFreezeFrameData.getRawData());
                SnapshotPIDList snapshotPIDList = new SnapshotPIDList();
                for (DSPSnapShotDIDInfo modDIDInfo : dspFreezeFrameData.getSnapShotDIDList()) {
                    SnapshotPID snapshotPID = new SnapshotPID(modDIDInfo.getDIDName(), modDIDInfo.getConvertedData(),
                            modDIDInfo.getUnitString(), Integer.toHexString(modDIDInfo.getDIDId()));
                    snapshotPIDList.getSnapshotPIDs().add(snapshotPID);
                }
                snapshot.setSnapshotPIDList(snapshotPIDList);
                snapShots.add(snapshot);
            }
        }

        snapshotList.getSnapshots().addAll(snapShots);
        // The new snapshots are appended to the list the DTC already holds; the local list here is
        // filled but not attached to the DTC.
        code.getSnapshotList().getSnapshots().addAll(snapShots);
    }

    public static MdlDidListHelper getMdlDidListHelper() {
        // Created on first call with the service's CommandInvoker and cached from then on.
        if (mdlDidListHelper == null) {
            CommandInvoker commandInvoker = ServiceHelper.getService(CommandInvoker.class);
            mdlDidListHelper = new MdlDidListHelper(commandInvoker);
        }
        return mdlDidListHelper;
    }

    public static void setDtcFormat(BaseModule module, VehicleData vehicleData, DTC code) {
        // Only GGDS modules on non-JV vehicles get a format, "04" when the network reports support
        // for the module's address and "00" otherwise; other DTCs keep whatever format they had.
        if (module instanceof GgdsModule && (!vehicleData.isJVVehicle())) {
            String dtcFormat = VirtualNetwork.getInstance().supportsFormat04DTC(module.getAddress()) ? "04" : "00";
            code.setDtcFormat(dtcFormat);
        }
    }

}
