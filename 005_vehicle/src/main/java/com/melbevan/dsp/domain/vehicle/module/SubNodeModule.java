/*
 * Represents a module that has no diagnostic address of its own and is reached through a gateway
 * node. Reads are sent to the gateway node id. Incoming messages are matched by comparing their
 * message id minus 8 with that gateway id. Negative responses are recorded, and a
 * no-response-from-subnet code also stores a CMDTC negative test result through the CommandInvoker
 * get/set commands. Positive sub-node read responses mark the module as responding and are offered
 * to its registered DataIdentifiers in turn; reset clears only the responding flag.
 */
package com.melbevan.dsp.domain.vehicle.module;

import com.melbevan.dsp.domain.utilities.helpers.ServiceHelper;
import com.melbevan.dsp.domain.vehicle.VirtualNetwork;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.comms.uds.NegativeResponseCode;
import com.melbevan.dsp.domain.vehicle.comms.uds.UdsServiceRequest;
import com.melbevan.dsp.domain.vehicle.module.data.DiagnosticTroubleCode;
import com.melbevan.dsp.domain.vehicle.module.did.DataIdentifier;
import com.melbevan.etis.vehicle.beans.evis.ResponseType;
import com.melbevan.etis.vehicle.beans.evis.TestResponse;
import com.melbevan.etis.vehicle.beans.evis.TestResponseList;
import com.melbevan.etis.vehicle.beans.evis.TestResultResponse;
import com.melbevan.etis.vehicle.beans.evis.TestType;
import com.melbevan.etis.vehicle.manufacturer.VehicleManufacturer;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.services.vehicle.command.GetVehicleTestResponses;
import com.melbevan.otx.services.vehicle.command.SetVehicleTestResponses;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubNodeModule extends BaseModule {
    private static final Logger LOG = LoggerFactory.getLogger(SubNodeModule.class);

    /**
     * Node id that requests are sent to and that incoming message ids are checked against.
     */
    private int gatewayNodeId;
    /**
     * Filled lazily by getGatewayNodeIdAsString.
     */
    private String gatewayNodeIdAsString;
    /**
     * Set by the first positive readDataByIdentifierSubNode response and cleared by reset.
     */
    private boolean responding = false;
    /**
     * Last non-success code received; reset does not clear it, so it stays until a later negative
     * response replaces it.
     */
    private NegativeResponseCode negResponseCode;

    public SubNodeModule(VirtualNetwork virtualNetwork, VehicleNetwork protocol, String name, int address,
            boolean equipped, int gatewayNodeId, VehicleManufacturer manufacturer) {
        super(virtualNetwork, protocol, name, address, equipped, manufacturer);
        this.gatewayNodeId = gatewayNodeId;
    }

    @Override
    public void requestDiagnosticTroubleCodes() throws VehicleCommsException {
        // no-op - not used on Sub Node Module
    }

    /**
     * Returns null rather than an empty list, so callers must check for null before iterating.
     */
    @Override
    @SuppressWarnings({"PMD.ReturnEmptyArrayRatherThanNull", "findbugs:PZ_DONT_REUSE_ENTRY_OBJECTS_IN_ITERATORS"})
    public List<DiagnosticTroubleCode> readDiagnosticTroubleCodes() throws VehicleCommsException {
        // no-op - not used on Sub Node Module
        return null;
    }

    @Override
    public DataIdentifier readDataByIdentifier(DataIdentifier did) throws VehicleCommsException {
        // The request is addressed to the gateway id, not this module's address. The same DID
        // object is returned, and the loop in notifyMessageReceived later hands matching responses
        // to DIDs in the list.
        virtualNetwork.getVehicleCommunication().readDataByIdentifier(gatewayNodeId, did);
        return did;
    }

    @Override
    public boolean notifyMessageReceived(VehicleMessage message) {
        /**
         * Sub Node modules don't have their own node id, so the Gateway Node ID address is used to
         * find the associated sub node modules.
         */
        if ((message.getMessageId() - 8) != getGatewayNodeId()) {
            // False means the message is not claimed by this module.
            return false;
        }

        // Any non-success code is stored and the message is claimed here, before DID parsing, so
        // the DIDs never see negative responses.
        if (message.getNegativeResponseCode() != NegativeResponseCode.success) {
            negResponseCode = message.getNegativeResponseCode();
            LOG.info("Sub Node Module {} responded with NRC {}", getAddressAsString(),
                    message.getNegativeResponseCode());
            /*
             * If the failure code is noResponseFromSubnetComponent set the test failure for CMDTC module
             */
            if (message.getNegativeResponseCode() == NegativeResponseCode.noResponseFromSubnetComponent) {
                // This module's own address string is the node key for the stored test result.
                updateModuleNegativeResponse(getAddressAsString());
            }
            return true;
        }

        // need to find DID by service request and parse data into the DID
        if (message.getServiceRequest() == UdsServiceRequest.readDataByIdentifierSubNode) {
            if (!isResponding()) {
                responding = true;
                LOG.info("Sub Node Module {} - {} is responding", getName(), getAddressAsString());
            }

            // The first DID that claims the message ends the search.
            for (DataIdentifier did : dataIdentifiers) {
                if (did.notifyMessageReceived(message)) {
                    return true;
                }
            }
        }
        // Once the gateway id matches, the message counts as handled even if no DID claimed it or
        // the service was a different one.
        return true;
    }

    /**
     * Stores a negative CMDTC test result for the given node unless one is already present.
     *
     * @param nodeAddress
     */
    public void updateModuleNegativeResponse(String nodeAddress) {
        TestResponse testResponse;
        List<TestResultResponse> testResultResponses;
        Boolean isPresent = false;
        CommandInvoker commandInvoker = ServiceHelper.getService(CommandInvoker.class);
        SetVehicleTestResponses setVehicleTestResponses;
        GetVehicleTestResponses getVehicleTestResponses = new GetVehicleTestResponses();
        // Reads the current test responses; a null result is replaced by an empty list so the
        // lookup below still runs.
        TestResponseList testResponseList = commandInvoker.invoke(getVehicleTestResponses);
        testResponseList = testResponseList != null ? testResponseList : new TestResponseList();

        // The loop does not stop early. Any stored entry with the same node address prevents a
        // duplicate entry.
        for (TestResponse testResponse1 : testResponseList.getTestResponses()) {
            if (testResponse1.getNodeAddress().equals(nodeAddress)) {
                isPresent = true;
            }
        }

        if (!isPresent) {
            testResponse = new TestResponse();
            testResultResponses = new ArrayList<>();
            testResponse.setNodeAddress(nodeAddress);
            TestResultResponse testResultRespnse = new TestResultResponse();
            // valueOf throws IllegalArgumentException if TestType has no CMDTC constant.
            testResultRespnse.setTestType(TestType.valueOf("CMDTC"));
            testResultRespnse.setResponseType(ResponseType.NEGATIVE);
            testResultResponses.add(testResultRespnse);
            testResponse.setTestResultResponses(testResultResponses);

            // Appends to the list that was read, then writes the whole list back with
            // SetVehicleTestResponses.
            testResponseList.getTestResponses().add(testResponse);

            setVehicleTestResponses = new SetVehicleTestResponses(testResponseList);
            commandInvoker.invoke(setVehicleTestResponses);
        }
    }

    @Override
    public boolean isResponding() {
        return responding;
    }

    @Override
    public void addDataIdentifier(DataIdentifier dataIdentifier) {
        dataIdentifiers.add(dataIdentifier);
    }

    @Override
    public List<DataIdentifier> getDataIdentifiers() {
        // Returns the live list, so changes made by the caller affect which DIDs receive messages.
        return dataIdentifiers;
    }

    public int getGatewayNodeId() {
        return gatewayNodeId;
    }

    public String getGatewayNodeIdAsString() {
        if (gatewayNodeIdAsString == null) {
            // Lowercase hex with no prefix, for example 0x7E0 becomes "7e0"; the value is cached
            // after the first call.
            gatewayNodeIdAsString = Integer.toHexString(gatewayNodeId);
        }
        return gatewayNodeIdAsString;
    }

    @Override
    public void reset() {
        responding = false;
    }

    @Override
    public NegativeResponseCode getNegResponseCode() {

        return negResponseCode;
    }

}
