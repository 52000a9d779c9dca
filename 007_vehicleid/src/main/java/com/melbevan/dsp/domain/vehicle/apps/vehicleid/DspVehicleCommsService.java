package com.melbevan.dsp.domain.vehicle.apps.vehicleid;

import com.melbevan.dsp.domain.vehicle.comms.VehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.comms.uds.NegativeResponseCode;
import com.melbevan.dsp.domain.vehicle.comms.uds.UdsServiceRequest;
import com.melbevan.dsp.domain.vehicle.virtualnetwork.VirtualNetworkHelper;
import com.melbevan.etis.vehicle.manufacturer.VehicleManufacturer;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.services.vehicle.VehicleData;
import com.melbevan.otx.services.vehicle.command.GetVehicleData;
import com.melbevan.otx.services.vehicle.comms.VehicleCommsService;
import com.melbevan.otx.services.vehicle.comms.exception.VehicleCommsServiceException;
import com.melbevan.service.vehicle.topology.TopologyReadState;
import com.melbevan.service.vehicle.topology.VehicleTopologyImpl;
import com.melbevan.service.vehicle.topology.did.DidResponse;
import com.melbevan.service.vehicle.topology.did.DidResponseImpl;
import com.melbevan.service.vehicle.topology.did.DidType;
import com.melbevan.service.vehicle.topology.exceptions.TopologyDataException;
import com.melbevan.service.vehicle.topology.node.NodeImpl;
import com.melbevan.service.vehicle.topology.node.NodeResponse;
import com.melbevan.service.vehicle.topology.node.NodeResponseImpl;
import com.melbevan.service.vehicle.topology.part.ConfigurationImpl;
import com.melbevan.service.vehicle.topology.part.DidResponseMessage;
import com.melbevan.service.vehicle.topology.part.PartNumberImpl;
import com.melbevan.service.vehicle.topology.part.SerialNumberImpl;
import com.melbevan.service.vehicle.utils.VehicleTopologyUtilities;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * DSP implementation of VehicleCommsService.
 * Uses VehicleComms protocol abstraction to perform communications.
 */
public class DspVehicleCommsService implements VehicleCommsService {

    private static final Logger LOG = LogManager.getLogger(DspVehicleCommsService.class);

    private final CommandInvoker commandInvoker;
    private final VehicleComms j2534Comms;
    private final VehicleComms doipComms;

    public DspVehicleCommsService(CommandInvoker commandInvoker, VehicleComms j2534Comms, VehicleComms doipComms) {
        this.commandInvoker = commandInvoker;
        this.j2534Comms = j2534Comms;
        this.doipComms = doipComms;
    }

    @Override
    public void readSerialNumbers(List<Integer> nodeAddresses) throws VehicleCommsServiceException {
        LOG.debug("Starting serial number reading for {} modules", nodeAddresses.size());

        int totalDidsProcessed = 0;
        int totalResponsesReceived = 0;

        try {
            // Get vehicle data
            VehicleData vehicleData = getVehicleData();
            // The VRCDL is preferred here. Only a null VRCDL falls back to the CDL; an empty VRCDL
            // means no module is read.
            Set<NodeResponse> currentDidList = vehicleData.getVehicle().getTopology().getVehicleCurrentDidList();

            if (currentDidList == null) {
                LOG.info("VRCDL is null, using CDL for module discovery");
                currentDidList = vehicleData.getVehicle().getTopology().getCurrentDidList();
            }

            // Build map of nodes to their serial number DIDs (excluding X-containing DIDs)
            Map<NodeResponse, List<DidResponse>> nodeDidsToRead = new HashMap<>();

            for (NodeResponse nodeResponse : currentDidList) {
                int address = nodeResponse.getNode().getAddress();

                // Skip nodes not in our requested list
                if (!nodeAddresses.contains(address)) {
                    continue;
                }

                // Skip nodes with no actual DID responses
                if (!hasActualDidResponses(nodeResponse)) {
                    continue;
                }

                // Collect serial number DIDs for this node (excluding X-containing DIDs)
                List<DidResponse> serialNumberDids = new ArrayList<>();
                for (DidResponse didResponse : nodeResponse.getDidResponses()) {
                    // Filter out X-containing DIDs and include only SERIAL_NUMBER type DIDs
                    if (!isDidIgnored(didResponse) && didResponse.getDid().getDidType() == DidType.SERIAL_NUMBER) {
                        serialNumberDids.add(didResponse);
                    }
                }

                if (!serialNumberDids.isEmpty()) {
                    nodeDidsToRead.put(nodeResponse, serialNumberDids);
                }
            }

            LOG.debug("Found {} modules with {} total serial number DIDs to read", 
                    nodeDidsToRead.size(), 
                    nodeDidsToRead.values().stream().mapToInt(List::size).sum());

            // Collect DID data per module for VRCDL building
            Map<Integer, Map<String, String>> moduleDidData = new HashMap<>();

            // Send one serial number DID to all modules, read responses immediately
            Integer didIndex = 0;
            boolean didFound;

            do {
                didFound = false;
                // These maps are rebuilt every round, so replies are only matched to the requests
                // of the current round.
                Map<VehicleNetwork, List<VehicleMessage>> messagesByProtocol = new HashMap<>();
                Map<VehicleMessage, NodeResponse> messageToNodeMap = new HashMap<>();
                Map<VehicleMessage, DidResponse> messageToDidMap = new HashMap<>();
                Set<NodeResponse> nodesToVerify = new HashSet<>();

                // Build messages for this serial number DID index
                for (Map.Entry<NodeResponse, List<DidResponse>> entry : nodeDidsToRead.entrySet()) {
                    // Modules drop out once their DID list is used up. With three DIDs on module A
                    // and one on B, round 0 asks both, rounds 1 and 2 ask only A, and round 3
                    // builds nothing and ends the loop.
                    if (entry.getValue().size() > didIndex) {
                        NodeResponse nodeResponse = entry.getKey();
                        DidResponse didResponse = entry.getValue().get(didIndex);
                        int moduleAddress = nodeResponse.getNode().getAddress();

                        VehicleNetwork protocol = getProtocol(nodeResponse);
                        nodesToVerify.add(nodeResponse);

                        // Build UDS message: [moduleAddress(4 bytes)] + [readDataByIdentifier] + [DID]
                        byte[] address = integerToBytes(moduleAddress);
                        byte[] service = UdsServiceRequest.readDataByIdentifier.getServiceMessage();
                        byte[] data = ArrayUtils.addAll(address, service);

                        // Identifiers containing X were removed by isDidIgnored, since parseInt
                        // would throw on them. Any other non-hex identifier throws
                        // NumberFormatException, which is unchecked and is not caught by the
                        // handlers below.
                        int didId = Integer.parseInt(didResponse.getDid().getIdentifier(), 16);
                        byte[] did = integerToBytes(didId);

                        // Only the low two bytes of the big-endian int are sent. Identifier "F186"
                        // parses to 0x0000F186 and goes out as F1 86; any higher hex digits are
                        // dropped.
                        data = ArrayUtils.addAll(data, Arrays.copyOfRange(did, 2, 4));
                        VehicleMessage message = new VehicleMessage(protocol, data);
                        messagesByProtocol.computeIfAbsent(protocol, k -> new ArrayList<>()).add(message);
                        messageToNodeMap.put(message, nodeResponse);
                        messageToDidMap.put(message, didResponse);
                        didFound = true;
                    }
                }

                // If no DIDs found for this index, we've read all serial number DIDs
                if (!didFound) {
                    break;
                }

                // Ensure all modules are communication enabled before sending
                for (NodeResponse nodeResponse : nodesToVerify) {
                    // This runs for every module in every round, always before the writes. A
                    // VehicleCommsException from any module aborts the whole read, and no VRCDL
                    // update is made for earlier rounds either.
                    verifyModuleCommunicationEnabled(nodeResponse);
                }

                // Send all messages for this serial number round using DSP comms
                for (Map.Entry<VehicleNetwork, List<VehicleMessage>> entry : messagesByProtocol.entrySet()) {
                    VehicleNetwork protocol = entry.getKey();
                    List<VehicleMessage> messages = entry.getValue();

                    VehicleComms comms = getComms(protocol);
                    comms.writeMessages(messages);
                }

                // Wait for responses
                Thread.sleep(50);

                // Read responses using DSP comms with timeout
                List<VehicleNetwork> protocols = new ArrayList<>(messagesByProtocol.keySet());
                // The number of replies awaited equals the number of requests sent in this round.
                List<VehicleMessage> responses = flushIncomingMessages(protocols, messageToNodeMap.size());

                // The totals count requests sent and every reply returned, including negative and
                // unmatched ones.
                totalDidsProcessed += messageToNodeMap.size();
                totalResponsesReceived += responses.size();

                // Build mapping for processing responses
                Map<Integer, NodeResponse> addressToNodeMap = new HashMap<>();
                Map<Integer, DidResponse> addressToDidMap = new HashMap<>();
                for (Map.Entry<VehicleMessage, NodeResponse> entry : messageToNodeMap.entrySet()) {
                    NodeResponse nodeResponse = entry.getValue();
                    DidResponse didResponse = messageToDidMap.get(entry.getKey());
                    addressToNodeMap.put(nodeResponse.getNode().getAddress(), nodeResponse);
                    addressToDidMap.put(nodeResponse.getNode().getAddress(), didResponse);
                }

                // Process responses
                for (VehicleMessage response : responses) {
                    // A reply that maps to no module asked in this round is dropped.
                    int moduleAddress = getResponseModuleAddress(response, vehicleData);
                    NodeResponse nodeResponse = addressToNodeMap.get(moduleAddress);
                    DidResponse didResponse = addressToDidMap.get(moduleAddress);

                    if (nodeResponse != null && didResponse != null && !response.isNegativeResponse() &&
                            response.getServiceRequest() == com.melbevan.dsp.domain.vehicle.comms.uds.UdsServiceRequest.readDataByIdentifier) {
                        byte[] responseData = response.getData();
                        // The first seven bytes are the four ID bytes, the positive-response
                        // service byte and the two echoed DID bytes, so DID data starts at index
                        // 7. A reply of seven bytes or fewer carries no data and is skipped
                        // without any log line.
                        if (responseData.length > 7) {
                            byte[] serialNumberBytes = Arrays.copyOfRange(responseData, 7, responseData.length);
                            String actualSerialNumber = formatDidDataUsingSubfields(didResponse.getDid().getIdentifier(), serialNumberBytes, didResponse);
                            
                            // Only process serial numbers with valid formatting (skip NULL/failed formatting)
                            if (actualSerialNumber != null) {
                                // Store the DID data for VRCDL building
                                moduleDidData.computeIfAbsent(moduleAddress, k -> new HashMap<>())
                                        .put(didResponse.getDid().getIdentifier(), actualSerialNumber);
                                
                                // Check if this is a mismatch with previous value and get expected serial number
                                String expectedSerialNumber = didResponse.getResponse() != null ?
                                    didResponse.getResponse().getResponseAsString() : "";
                                
                                // Only log mismatch if the serial number differs from the expected one
                                // Skip logging for BLANK serial numbers as they're not meaningful mismatches
                                if (!actualSerialNumber.equalsIgnoreCase(expectedSerialNumber) && !actualSerialNumber.equalsIgnoreCase("BLANK")) {
                                    // With no stored response the expected value is "", so any
                                    // read value other than "BLANK" is logged and recorded as a
                                    // mismatch.
                                    LOG.info("Serial number mismatch for module 0x{} DID {}: expected='{}', actual='{}'", 
                                        String.format("%04X", moduleAddress),
                                        didResponse.getDid().getIdentifier(),
                                        expectedSerialNumber,
                                        actualSerialNumber);
                                    // The status is set on the node from the list read above.
                                    // buildVRCDLFromRespondingModules builds a new
                                    // NodeResponseImpl for each responding module and does not
                                    // copy this status across.
                                    nodeResponse.getResponseStatus().setSnMismatch(expectedSerialNumber, actualSerialNumber);
                                }
                            } else {
                                // Log skipped invalid serial numbers for debugging
                                LOG.debug("Skipping serial number DID {} - format failed", 
                                    didResponse.getDid().getIdentifier());
                            }
                        }
                    }
                }

                didIndex++;

            } while (didFound);

            // Build VRCDL from all responding modules
            if (!moduleDidData.isEmpty()) {
                buildVRCDLFromRespondingModules(vehicleData, moduleDidData);
            }

            LOG.info("Serial number reading completed: {} DIDs processed, {} responses received, {} modules added to VRCDL", 
                    totalDidsProcessed, totalResponsesReceived, moduleDidData.size());

        } catch (VehicleCommsException e) {
            LOG.error("Error reading serial numbers", e);
            throw new VehicleCommsServiceException("Error reading serial numbers", e);
        } catch (InterruptedException e) {
            LOG.error("Thread interrupted while waiting for responses", e);
            // Catching the exception clears the interrupt flag; setting it again lets callers
            // still see the interruption.
            Thread.currentThread().interrupt();
            throw new VehicleCommsServiceException("Thread interrupted", e);
        } catch (TopologyDataException e) {
            LOG.error("Error accessing vehicle topology data", e);
            throw new VehicleCommsServiceException("Error accessing vehicle topology data", e);
        }
    }

    @Override
    public void readSerialNumbers() throws VehicleCommsServiceException {
        LOG.debug("Starting serial number reading for all responding modules...");

        try {
            // Get vehicle data to find all responding modules
            VehicleData vehicleData = getVehicleData();
            // Only a null VRCDL falls back to the CDL. readSerialNumbers(List) repeats the same
            // lookup, and an empty result makes it send nothing and leave the VRCDL unchanged.
            Set<NodeResponse> currentDidList = vehicleData.getVehicle().getTopology().getVehicleCurrentDidList();

            if (currentDidList == null) {
                LOG.info("VRCDL is null, using CDL for module discovery");
                currentDidList = vehicleData.getVehicle().getTopology().getCurrentDidList();
            }

            // Get all module addresses that have actual DID responses
            List<Integer> allModuleAddresses = new ArrayList<>();
            for (NodeResponse nodeResponse : currentDidList) {
                if (hasActualDidResponses(nodeResponse)) {
                    allModuleAddresses.add(nodeResponse.getNode().getAddress());
                }
            }

            // Call readSerialNumbers with all module addresses
            readSerialNumbers(allModuleAddresses);

        } catch (TopologyDataException e) {
            LOG.error("Error reading serial numbers for all modules", e);
            throw new VehicleCommsServiceException("Error reading serial numbers for all modules", e);
        }
    }

    @Override
    public void readModulesData(List<Integer> moduleAddresses) throws VehicleCommsServiceException {
        LOG.debug("Starting module data reading for {} modules", 
                moduleAddresses.isEmpty() ? "all" : moduleAddresses.size());

        int totalDidsProcessed = 0;
        int totalResponsesReceived = 0;

        try {
            // Get vehicle data
            VehicleData vehicleData = getVehicleData();
            // Module data is always matched against the CDL, unlike readSerialNumbers, which
            // prefers the VRCDL.
            Set<NodeResponse> currentDidList = vehicleData.getVehicle().getTopology().getCurrentDidList();
            
            // Check if CDL is available - if null or empty, skip reading
            if (currentDidList == null || currentDidList.isEmpty()) {
                LOG.warn("No modules found in CDL");
                // Returning here leaves any existing VRCDL untouched.
                return;
            }

            // If no addresses were given, build list of all modules that have DIDs
            List<Integer> moduleAddressesList = moduleAddresses;
            // An empty address list means every CDL module with non-blank stored data. In
            // readSerialNumbers(List), an empty list reads nothing.
            if (moduleAddresses.isEmpty()) {
                moduleAddressesList = new ArrayList<>();
                for (NodeResponse nodeResponse : currentDidList) {
                    // Skip nodes with no actual DID responses
                    if (hasActualDidResponses(nodeResponse)) {
                        moduleAddressesList.add(nodeResponse.getNode().getAddress());
                    }
                }
                LOG.debug("Found {} modules with DIDs in CDL to read", moduleAddressesList.size());
            }

            // Build map of nodes to their DIDs (excluding X-containing DIDs)
            Map<NodeResponse, List<DidResponse>> nodeDidsToRead = new HashMap<>();

            for (NodeResponse nodeResponse : currentDidList) {
                int address = nodeResponse.getNode().getAddress();
                
                // Skip nodes not in our requested list
                if (!moduleAddressesList.contains(address)) {
                    continue;
                }
                
                // Skip nodes with no actual DID responses
                if (!hasActualDidResponses(nodeResponse)) {
                    continue;
                }

                // Collect all DIDs for this node (excluding X-containing DIDs)
                List<DidResponse> didsForNode = new ArrayList<>();
                for (DidResponse didResponse : nodeResponse.getDidResponses()) {
                    // Filter out ignored DIDs
                    if (!isDidIgnored(didResponse)) {
                        didsForNode.add(didResponse);
                    }
                }

                if (!didsForNode.isEmpty()) {
                    nodeDidsToRead.put(nodeResponse, didsForNode);
                }
            }

            // Calculate total DIDs to read
            int totalDidsCount = 0;
            for (List<DidResponse> dids : nodeDidsToRead.values()) {
                totalDidsCount += dids.size();
            }
            LOG.debug("Found {} modules with {} total DIDs to read", 
                    nodeDidsToRead.size(), totalDidsCount);

            // Collect DID data per module for VRCDL building
            // Map: moduleAddress -> Map<DID identifier, DID data as string>
            Map<Integer, Map<String, String>> moduleDidData = new HashMap<>();

            // Send one DID to all modules, read responses, then move to next DID
            Integer didIndex = 0;
            boolean didFound;

            do {
                didFound = false;
                Map<VehicleNetwork, List<VehicleMessage>> messagesByProtocol = new HashMap<>();
                Map<VehicleMessage, NodeResponse> messageToNodeMap = new HashMap<>();
                Map<VehicleMessage, DidResponse> messageToDidMap = new HashMap<>();
                Set<NodeResponse> nodesToVerify = new HashSet<>();

                // Build messages for this DID index
                for (Map.Entry<NodeResponse, List<DidResponse>> entry : nodeDidsToRead.entrySet()) {
                    if (entry.getValue().size() > didIndex) {
                        NodeResponse nodeResponse = entry.getKey();
                        DidResponse didResponse = entry.getValue().get(didIndex);
                        int moduleAddress = nodeResponse.getNode().getAddress();

                        VehicleNetwork protocol = getProtocol(nodeResponse);
                        nodesToVerify.add(nodeResponse);
                        
                        // Build UDS message: [moduleAddress(4 bytes)] + [readDataByIdentifier] + [DID]
                        byte[] address = integerToBytes(moduleAddress);
                        byte[] service = UdsServiceRequest.readDataByIdentifier.getServiceMessage();
                        byte[] data = ArrayUtils.addAll(address, service);
                        
                        // The same identifier parsing and two-byte truncation as in
                        // readSerialNumbers apply here.
                        int didId = Integer.parseInt(didResponse.getDid().getIdentifier(), 16);
                        byte[] did = integerToBytes(didId);
                        
                        // Use last 2 bytes of the DID (0x0000F186 -> 0xF186)
                        data = ArrayUtils.addAll(data, Arrays.copyOfRange(did, 2, 4));
                        VehicleMessage message = new VehicleMessage(protocol, data);
                        messagesByProtocol.computeIfAbsent(protocol, k -> new ArrayList<>()).add(message);
                        messageToNodeMap.put(message, nodeResponse);
                        messageToDidMap.put(message, didResponse);
                        didFound = true;
                    }
                }

                // If no DIDs found for this index, we've read all DIDs
                if (!didFound) {
                    break;
                }

                // Ensure all modules are communication enabled before sending
                for (NodeResponse nodeResponse : nodesToVerify) {
                    verifyModuleCommunicationEnabled(nodeResponse);
                }

                // Send all messages for this DID round using DSP comms
                for (Map.Entry<VehicleNetwork, List<VehicleMessage>> entry : messagesByProtocol.entrySet()) {
                    VehicleNetwork protocol = entry.getKey();
                    List<VehicleMessage> messages = entry.getValue();

                    VehicleComms comms = getComms(protocol);
                    comms.writeMessages(messages);
                }

                // Wait for responses
                Thread.sleep(50);

                // Read responses using DSP comms with timeout
                List<VehicleNetwork> protocols = new ArrayList<>(messagesByProtocol.keySet());
                List<VehicleMessage> responses = flushIncomingMessages(protocols, messageToNodeMap.size());

                totalDidsProcessed += messageToNodeMap.size();
                totalResponsesReceived += responses.size();

                // Build mapping for processing responses
                Map<Integer, NodeResponse> addressToNodeMap = new HashMap<>();
                Map<Integer, DidResponse> addressToDidMap = new HashMap<>();
                for (Map.Entry<VehicleMessage, NodeResponse> entry : messageToNodeMap.entrySet()) {
                    NodeResponse nodeResponse = entry.getValue();
                    DidResponse didResponse = messageToDidMap.get(entry.getKey());
                    addressToNodeMap.put(nodeResponse.getNode().getAddress(), nodeResponse);
                    addressToDidMap.put(nodeResponse.getNode().getAddress(), didResponse);
                }

                // Process responses
                for (VehicleMessage response : responses) {
                    // The same reply mapping and seven-byte header apply here as in
                    // readSerialNumbers.
                    int moduleAddress = getResponseModuleAddress(response, vehicleData);
                    NodeResponse nodeResponse = addressToNodeMap.get(moduleAddress);
                    DidResponse didResponse = addressToDidMap.get(moduleAddress);

                    if (nodeResponse != null && didResponse != null && !response.isNegativeResponse() && 
                            response.getServiceRequest() == UdsServiceRequest.readDataByIdentifier) {
                        byte[] responseData = response.getData();
                        if (responseData.length > 7) {
                            byte[] didDataBytes = Arrays.copyOfRange(responseData, 7, responseData.length);
                            
                            // Convert DID bytes to string based on DID format and type
                            String didDataAsString = formatDidDataUsingSubfields(didResponse.getDid().getIdentifier(), didDataBytes, didResponse);
                            
                            // Only process DIDs with valid formatting (skip NULL/failed formatting)
                            if (didDataAsString != null) {
                                // Store DID data for VRCDL building
                                moduleDidData.computeIfAbsent(moduleAddress, k -> new HashMap<>())
                                        .put(didResponse.getDid().getIdentifier(), didDataAsString);
                                
                                // Get expected value from the existing DID response
                                String expectedValue = didResponse.getResponse() != null ? 
                                    didResponse.getResponse().getResponseAsString() : "";
                                
                                // Compare formatted read value with expected value
                                if (!expectedValue.equalsIgnoreCase(didDataAsString)) {
                                    // Differences are only logged; unlike the serial-number path,
                                    // no mismatch status is set on the node.
                                    String didFormat = didResponse.getDid().getDidFormat() != null ? 
                                            didResponse.getDid().getDidFormat().toString() : "null";
                                    DidType didType = didResponse.getDid().getDidType();
                                    String didTypeStr = didType != null ? didType.toString() : "null";
                                    
                                    LOG.info("DID updated for module 0x{} - DID {} (format='{}', type='{}'): '{}' -> '{}'", 
                                        String.format("%04X", moduleAddress),
                                        didResponse.getDid().getIdentifier(),
                                        didFormat,
                                        didTypeStr,
                                        expectedValue,
                                        didDataAsString);
                                }
                            } else {
                                // Log skipped invalid DIDs for debugging
                                LOG.debug("Skipping DID {} - format failed", 
                                    didResponse.getDid().getIdentifier());
                            }
                        }
                    }
                }

                didIndex++;

            } while (didFound);

            // Build VRCDL from all responding modules
            if (!moduleDidData.isEmpty()) {
                buildVRCDLFromRespondingModules(vehicleData, moduleDidData);
            }

            LOG.info("Module data reading completed: {} DIDs processed, {} responses received, {} modules added to VRCDL", 
                    totalDidsProcessed, totalResponsesReceived, moduleDidData.size());

        } catch (VehicleCommsException e) {
            LOG.error("Error reading module data", e);
            throw new VehicleCommsServiceException("Error reading module data", e);
        } catch (InterruptedException e) {
            LOG.error("Thread interrupted while waiting for responses", e);
            Thread.currentThread().interrupt();
            throw new VehicleCommsServiceException("Thread interrupted", e);
        } catch (TopologyDataException e) {
            LOG.error("Error accessing vehicle topology data", e);
            throw new VehicleCommsServiceException("Error accessing vehicle topology data", e);
        }
    }

    /**
     * Gets vehicle data from the command invoker.
     *
     * @return the vehicle data
     */
    private VehicleData getVehicleData() {
        return commandInvoker.invoke(new GetVehicleData());
    }

    /**
     * The module a reply came from: a DoIP reply carries the module address itself, a CAN reply
     * comes from the request id + 8; VW modules outside the OBD range reply on + 0x6A (11-bit) or
     * + 0x20000 (29-bit), two MEB modules on ids of their own.
     */
    private int getResponseModuleAddress(VehicleMessage response, VehicleData vehicleData) {
        int id = response.getMessageId();
        int address = response.getNetworkProtocol() == VehicleNetwork.DOIP ? id : id - 8;
        if ((address < 0x7E0 || address > 0x7E7) && vehicleData.getVehicleManufacturer() == VehicleManufacturer.VW) {
            boolean is29Bit = response.getData()[0] != 0 || response.getData()[1] != 0;
            boolean mebId = vehicleData.isMEBVehicle() && (id == 0x17F62800 || id == 0x17F62900);
            address = !is29Bit ? id - 0x6A : mebId ? 0x17F40000 | (id >> 8 & 0xFF) : id - 0x20000;
        }
        return address;
    }

    /**
     * Gets the appropriate VehicleComms instance for the given protocol.
     *
     * @param protocol the vehicle network protocol
     * @return the VehicleComms instance
     */
    private VehicleComms getComms(VehicleNetwork protocol) {
        if (protocol == VehicleNetwork.DOIP) {
            return doipComms;
        }
        // Every protocol other than DOIP goes through the J2534 instance.
        return j2534Comms;
    }

    /**
     * Gets the network protocol for a given node.
     *
     * @param nodeResponse the node response
     * @return the VehicleNetwork protocol
     */
    private VehicleNetwork getProtocol(NodeResponse nodeResponse) {
        return VirtualNetworkHelper.getNetworkProtocol(nodeResponse);
    }

    /**
     * Ensures a node is communication enabled and starts message filter.
     *
     * @param nodeResponse the node to enable communication for
     * @throws VehicleCommsException if enabling communication fails
     */
    private void verifyModuleCommunicationEnabled(NodeResponse nodeResponse) throws VehicleCommsException {
        // connect always runs before startMessageFilter, for the same protocol the node's messages
        // are sent on.
        VehicleNetwork protocol = getProtocol(nodeResponse);
        VehicleComms comms = getComms(protocol);
        
        comms.connect(protocol);
        comms.startMessageFilter(protocol, nodeResponse.getNode().getAddress());
    }

    /**
     * Converts an integer to a 4-byte big-endian byte array.
     *
     * @param value the integer value to convert
     * @return the 4-byte array representation
     */
    private byte[] integerToBytes(int value) {
        // The result is big-endian, so 0x07E0 becomes 00 00 07 E0. Callers use all four bytes as
        // the address prefix but only the last two of a DID.
        return ByteBuffer.allocate(Integer.BYTES).putInt(value).array();
    }

    /**
     * Builds VRCDL from all modules that responded with DID data.
     * Existing VRCDL modules that did not respond are kept; responding modules are copied
     * from the CDL with their read DID values applied.
     *
     * @param vehicleData the vehicle data
     * @param moduleDidData map of module addresses to their DID data
     * @throws TopologyDataException if there's an error accessing topology data
     */
    private void buildVRCDLFromRespondingModules(VehicleData vehicleData, 
            Map<Integer, Map<String, String>> moduleDidData) throws TopologyDataException {
        
        // The topology must be a VehicleTopologyImpl for setVehicleReadCurrentDidList, otherwise
        // this throws ClassCastException.
        VehicleTopologyImpl topology = (VehicleTopologyImpl) vehicleData.getVehicle().getTopology();
        Set<NodeResponse> vrcdl = topology.getVehicleCurrentDidList();
        Set<NodeResponse> cdl = topology.getCurrentDidList();
        Set<NodeResponse> newVrcdl = new HashSet<>();
        
        // Start with existing VRCDL if it exists, otherwise start with empty set
        if (vrcdl != null) {
            // Modules that answered in this run are left out here and re-added below from the CDL,
            // so their old entry is not kept next to the new one.
            for (NodeResponse existingNode : vrcdl) {
                // Only keep existing modules that didn't respond (not in our new data)
                if (!moduleDidData.containsKey(existingNode.getNode().getAddress())) {
                    newVrcdl.add(existingNode);
                }
            }
        }
        
        // Add all responding modules to VRCDL
        int newModulesAdded = 0;
        for (Map.Entry<Integer, Map<String, String>> entry : moduleDidData.entrySet()) {
            Integer moduleAddress = entry.getKey();
            Map<String, String> didData = entry.getValue();
            
            // Get the original node from CDL to preserve all other data
            NodeResponse cdlNode = null;
            for (NodeResponse node : cdl) {
                if (node.getNode().getAddress() == moduleAddress) {
                    cdlNode = node;
                    break;
                }
            }
            
            if (cdlNode != null) {
                // Create a deep copy of the node
                NodeImpl copiedNodeImpl = (NodeImpl) VehicleTopologyUtilities.copyNode(cdlNode.getNode(), true);
                NodeResponseImpl copiedNodeResponse = new NodeResponseImpl(copiedNodeImpl);
                // Every copied module is marked as having positive responses.
                copiedNodeResponse.setPositiveResponses(true);
                
                // Copy the CDL node's DID responses; only the DIDs that were read get the new data
                for (DidResponse didResponse : cdlNode.getDidResponses()) {
                    String didId = didResponse.getDid().getIdentifier();
                    DidResponseImpl copiedDid = new DidResponseImpl(didResponse.getDid(), didResponse.getResponse(),
                            didResponse.getFailureData());
                    copiedNodeResponse.addDidResponse(copiedDid);
                    if (didData.containsKey(didId)) {
                        updateDidResponseMessage(copiedDid, didData.get(didId));
                    }
                }
                
                // Add the new node to VRCDL
                newVrcdl.add(copiedNodeResponse);
                newModulesAdded++;
            } else {
                LOG.warn("Module 0x{} not found in CDL, skipping", String.format("%04X", moduleAddress));
            }
        }
        
        // Set the updated VRCDL
        topology.setVehicleReadCurrentDidList(TopologyReadState.READ_OK, newVrcdl);
        
        if (vrcdl == null) {
            LOG.info("Created VRCDL with {} responding modules", newModulesAdded);
        } else {
            LOG.debug("Updated VRCDL with {} new responding modules (total: {})", newModulesAdded, newVrcdl.size());
        }
    }

    /**
     * Checks if a node has at least one DID response with non-blank response data.
     */
    private boolean hasActualDidResponses(NodeResponse nodeResponse) {
        // A node counts only if some stored response is non-blank after trimming. Nodes holding
        // only null or blank responses are never read.
        if (nodeResponse.getDidResponses() == null || nodeResponse.getDidResponses().isEmpty()) {
            return false;
        }
        
        for (DidResponse didResponse : nodeResponse.getDidResponses()) {
            if (didResponse.getResponse() != null) {
                String responseString = didResponse.getResponse().getResponseAsString();
                if (responseString != null && !responseString.trim().isEmpty()) {
                    return true; // Found at least one DID with actual response data
                }
            }
        }
        
        return false; // Only DIDs with empty/null responses found
    }

    /**
     * Updates the DidResponseMessage within a DidResponse with new data.
     * This avoids creating duplicate DID entries.
     */
    private void updateDidResponseMessage(DidResponse didResponse, String responseData) {
        // An empty value leaves the stored message in place, so the previous value survives. This
        // includes the "" returned for corrupted ASCII data.
        if (responseData == null || responseData.isEmpty()) {
            LOG.debug("Skipping update for DID {} - no data", didResponse.getDid().getIdentifier());
            return; // Don't update if no data
        }

        // Skip the update if old and new values are equal (ignoring case)
        DidResponseMessage didResponseMessage = didResponse.getResponse();
        if (didResponseMessage != null) {
            String existingResponse = didResponseMessage.getResponseAsString();
            // Equal values, ignoring case, keep the existing message object; only a real change
            // replaces it.
            if (existingResponse != null && existingResponse.equalsIgnoreCase(responseData)) {
                return;
            }
        }

        // Create the appropriate implementation based on DID type
        DidResponseMessage msg;
        // Every type other than CONFIGURATION and SERIAL_NUMBER is stored as a PartNumberImpl.
        switch (didResponse.getDid().getDidType()) {
            case CONFIGURATION:
                ConfigurationImpl configDid = new ConfigurationImpl(responseData);
                configDid.setConfiguration(responseData);
                msg = configDid;
                break;
            case SERIAL_NUMBER:
                SerialNumberImpl sNumberDid = new SerialNumberImpl(responseData);
                sNumberDid.setSerialNumber(responseData);
                msg = sNumberDid;
                break;
            default:
                PartNumberImpl pnDid = new PartNumberImpl(responseData);
                pnDid.setPartNumber(responseData);
                msg = pnDid;
                break;
        }
        
        // Cast to DidResponseImpl to access the setter method
        DidResponseImpl didResponseImpl = (DidResponseImpl) didResponse;
        didResponseImpl.setDidResponseMessage(msg);
    }

    /**
     * Reads messages from protocols until the expected number of responses are received
     * or the 300ms timeout is hit. Pending responses (0x78) are skipped and cause reading
     * to continue for the actual response.
     *
     * @param protocols list of protocols to read from
     * @param numOfMessages expected number of messages to read
     * @return list of received messages
     * @throws VehicleCommsException if reading fails
     */
    private List<VehicleMessage> flushIncomingMessages(List<VehicleNetwork> protocols, int numOfMessages)
            throws VehicleCommsException {
        List<VehicleMessage> messages = new ArrayList<>();
        List<Integer> startOfMessageIds = new ArrayList<>();
        // The 300 ms limit runs from entry and is only checked after a full pass over all
        // protocols. Each readMessages call may block up to 100 ms, so with two protocols a pass
        // can take 200 ms and the method can return about 500 ms after entry.
        long timeIn = System.currentTimeMillis();
        int numMessages;
        boolean hasPendingResponse = false;
        
        do {
            numMessages = 0;
            
            // Read from all protocols
            for (VehicleNetwork protocol : protocols) {
                VehicleComms comms = getComms(protocol);
                // Read up to numOfMessages messages, timeOut = 100ms
                List<VehicleMessage> msgs = comms.readMessages(protocol, numOfMessages, 100);
                numMessages += msgs.size();
                
                for (VehicleMessage message : msgs) {
                    // A start-of-message frame marks a multi-frame reply in progress. Its ID stays
                    // in startOfMessageIds until the complete reply with the same ID arrives, and
                    // while any ID remains the loop keeps reading even after an empty pass.
                    if (message.isStartOfMessage()) {
                        startOfMessageIds.add(message.getMessageId());
                    } else {
                        // Skip pending responses (0x78) - continue waiting for actual response
                        if (message.getNegativeResponseCode() != null && 
                            message.getNegativeResponseCode() == NegativeResponseCode.requestCorrectlyReceivedResponsePending) {
                            // Mark that we have a pending response so we keep looping
                            hasPendingResponse = true;
                            LOG.debug("Received pending response (0x78) for message ID 0x{}, waiting for actual response...", 
                                String.format("%04X", message.getMessageId()));
                            continue;
                        }
                        
                        // Add non-pending response to messages
                        messages.add(message);
                        if (startOfMessageIds.contains(message.getMessageId())) {
                            startOfMessageIds.remove(Integer.valueOf(message.getMessageId()));
                        }
                    }
                }
            }
            
            // Check if we've met the expected count AND don't have pending responses
            // If we have pending responses, continue looping to wait for actual responses
            if (messages.size() >= numOfMessages && !hasPendingResponse) {
                break;
            }
            
            // Check timeout - if we've been reading for too long, return what we have
            if ((System.currentTimeMillis() - timeIn) > 300) {
                if (messages.size() < numOfMessages) {
                    LOG.warn("Flush timeout hit after 300ms, returning {} messages (requested: {})...", 
                        messages.size(), numOfMessages);
                }
                break;
            }
            
            // Reset pending response flag for next iteration
            hasPendingResponse = false;
            
            // Continue reading while multi-frame messages are incomplete or messages are still arriving
        } while (startOfMessageIds.size() > 0 || numMessages > 0);
        
        return messages;
    }

    /**
     * Checks if a DID should be ignored based on DID format, type, and identifier.
     * DIDs with X in identifier OR no valid format (null, empty, "UNKNOWN") and no valid type (null or OTHER) should be ignored.
     * 
     * @param didResponse the DID response to check
     * @return true if the DID should be ignored, false otherwise
     */
    private boolean isDidIgnored(DidResponse didResponse) {
        String didId = didResponse.getDid().getIdentifier();
        DidType didType = didResponse.getDid().getDidType();
        
        // Any identifier with x or X is ignored, which also keeps it away from Integer.parseInt in
        // the read loops. Locale.ENGLISH keeps the case conversion independent of the default
        // locale.
        if (didId.toUpperCase(Locale.ENGLISH).contains("X")) return true;
        
        boolean hasValidFormat = false;
        if (didResponse.getDid().getDidFormat() != null) {
            String didFormat = didResponse.getDid().getDidFormat().toString();
            if (didFormat != null && !didFormat.trim().isEmpty() && !"UNKNOWN".equalsIgnoreCase(didFormat)) {
                hasValidFormat = true;
            }
        }
        
        // A valid format alone keeps a DID, even with type null or OTHER. Without a valid format,
        // any type other than null or OTHER keeps it.
        if (!hasValidFormat && (didType == null || didType == DidType.OTHER)) return true;
        
        return false;
    }

    /**
     * Formats DID data as an ASCII or hex string depending on the DID format, falling back to the DID type.
     * 
     * @param didId the DID identifier for logging
     * @param rawData the raw DID data bytes
     * @param didResponse the DID response containing the DID definition
     * @return formatted DID data as string, or null if there is no DID response
     */
    private String formatDidDataUsingSubfields(String didId, byte[] rawData, DidResponse didResponse) {
        if (didResponse == null) {
            LOG.debug("No DidResponse found for DID {}, skipping", didId);
            return null; // Return null so it gets filtered out
        }
        
        // First check DID format
        // ASCII format = treat as ASCII string, otherwise treat as hex
        boolean useAsciiFormat = false;
        boolean hasValidFormat = false;
        
        if (didResponse.getDid().getDidFormat() != null) {
            String didFormat = didResponse.getDid().getDidFormat().toString();
            // Check if format is valid (not null, not empty, not "UNKNOWN")
            if (didFormat != null && !didFormat.trim().isEmpty() && !"UNKNOWN".equalsIgnoreCase(didFormat)) {
                hasValidFormat = true;
                // Only ASCII format is treated as ASCII, everything else as Hex
                if ("ASCII".equalsIgnoreCase(didFormat)) {
                    useAsciiFormat = true;
                }
            }
        }
        
        // If format is null, empty, or UNKNOWN, fall back to DID type (with null handling)
        if (!hasValidFormat) {
            DidType didType = didResponse.getDid().getDidType();
            if (didType == null) {
                // DID type not available - default to hex (safe default)
                LOG.debug("DID {} has no type and no valid format, defaulting to HEX", didId);
                useAsciiFormat = false;
            } else {
                // Check if DID type indicates hex format
                boolean isHexType = (didType == DidType.CONFIGURATION ||
                    didType == DidType.ECU_PROGRAMMING_SPEC ||
                    didType == DidType.ECU_DIAGNOSTIC_SPEC ||
                    didType == DidType.ECU_CHECKSUM_1 ||
                    didType == DidType.ECU_CHECKSUM_2 ||
                    didType == DidType.ECU_MAC_ADDRESS_1 ||
                    didType == DidType.ECU_MAC_ADDRESS_2 ||
                    didType == DidType.ICCID ||
                    didType == DidType.TIC_1 ||
                    didType == DidType.TIC_2 ||
                    didType == DidType.TIC_3 ||
                    didType == DidType.TIC_4 ||
                    didType == DidType.TIC_5 ||
                    didType == DidType.TIC_6 ||
                    didType == DidType.TIC_7 ||
                    didType == DidType.TIC_8 ||
                    didType == DidType.TIC_9 ||
                    didType == DidType.TIC_10 ||
                    didType == DidType.PATS_IGNITION_KEY_CODES ||
                    didType == DidType.KEYLESS_ENTRY_TRANSMITTERS ||
                    didType == DidType.IMMOBILIZER_CHALLENGE ||
                    didType == DidType.STATE_OF_IMMOBILIZER ||
                    didType == DidType.STATE_OF_IMMOBILIZER_SLAVES ||
                    didType == DidType.THEFT_PROTECTION_ERROR_COUNTER ||
                    didType == DidType.VW_CODING_VALUE ||
                    didType == DidType.GATE_COMPONENT_LIST);
                // Default to ASCII if not a known hex type
                useAsciiFormat = !isHexType;
            }
        }
        
        // For ASCII format, simply return as ASCII string
        if (useAsciiFormat) {
            // Bytes are decoded as UTF-8, so invalid sequences become U+FFFD. NULs turn into
            // spaces and are trimmed off the ends with other padding, while NULs inside the value
            // remain as spaces.
            String asciiValue = new String(rawData, StandardCharsets.UTF_8);
            
            // Replace null characters and trim whitespace
            asciiValue = asciiValue.replace('\0', ' ').trim();
            
            // Values made up only of ? or replacement characters are treated as corrupted
            if (asciiValue.matches("^[?\ufffd\ufffd]+$")) {
                return ""; // Return empty string for corrupted data
            }
            
            return asciiValue;
        }
        
        // For all other formats, convert each byte to a hex string
        StringBuilder hex = new StringBuilder();
        for (byte b : rawData) {
            // Each byte becomes two upper-case hex digits, so {0x0A, 0xFF} gives "0AFF".
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }
}
