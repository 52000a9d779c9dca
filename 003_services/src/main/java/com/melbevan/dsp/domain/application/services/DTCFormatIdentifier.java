/*
 * Sends the same seven-byte request, four address bytes followed by 0x19 0x01 0x8F, either to
 * individual modules or to a protocol's functional address, and hands every collected reply to the
 * service processor helper for parsing. The physical path groups requests by network protocol,
 * connects once per protocol and then runs one callable per module through executeAsync. The
 * functional path clears the helper's DTC format identifier response store, then runs one callable
 * per protocol, and each callable enables message filters for that protocol's modules before it
 * sends. Results are kept in state owned by the ServiceProcessorImpl singleton rather than
 * returned to the caller.
 */
package com.melbevan.dsp.domain.application.services;

import com.melbevan.dsp.domain.vehicle.comms.VehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.services.FuncRetrieveDTCInput;
import com.melbevan.dsp.domain.vehicle.services.RetrieveDTCInput;
import com.melbevan.service.vehicle.topology.node.SpecificationCategory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * class for Read DTC Format Identifier service.
 *
 */
public class DTCFormatIdentifier {
    private static final Logger LOG = LoggerFactory.getLogger(DTCFormatIdentifier.class);
    private ServiceProcessorImpl serviceProcessorImpl;
    /**
     * Static lock shared by every instance, taken by funcReadDtcFormatIdentifier; the physical
     * path never takes it.
     */
    private static Object syncMsgFilter = new Object();

    public DTCFormatIdentifier() {
        serviceProcessorImpl = ServiceProcessorImpl.getSingleton(null);
    }

    /**
     * This API retrieves the DTC Format Identifier related services using physical request.
     *
     * @param requestData request data
     * @throws VehicleCommsException
     */
    public void readDTCFormatIdentifierPhysical(final List<RetrieveDTCInput> requestData)
            throws VehicleCommsException {
        // Collects the distinct protocols first so each protocol gets one connect and one batch of
        // callables; an empty request list sends nothing.
        HashSet<VehicleNetwork> lstProtocol = new HashSet<>();
        for (RetrieveDTCInput req : requestData) {
            lstProtocol.add(req.getVehicleNetworkProtocol());
        }

        for (VehicleNetwork vn : lstProtocol) {
            List<RetrieveDTCInput> reqData = new ArrayList<>();
            for (RetrieveDTCInput req : requestData) {
                if (req.getVehicleNetworkProtocol() == vn) {
                    reqData.add(req);
                }
            }
            if (!reqData.isEmpty()) {
                executeDTCFormatIdentifierPhysical(reqData, vn);
            }
        }
    }

    /**
     * Callable body for one module: enable the module's filter, send, collect, then parse. It
     * returns null only to satisfy Callable<Void>.
     */
    private Void physicalReadDtcFormatIdentifier(final RetrieveDTCInput retDTCInput)
            throws VehicleCommsException {
        // Created fresh on each call and dropped on return; only the responded-module set passed
        // alongside it outlives this method.
        Set<Map.Entry<Integer, VehicleNetwork>> negRespondedModuleNodes =
            Collections.synchronizedSet(new HashSet<Map.Entry<Integer, VehicleNetwork>>());
        final VehicleNetwork protocol = retDTCInput.getVehicleNetworkProtocol();
        final int moduleAddr = retDTCInput.getModuleAddr();

        //Enable incoming message for the node address received in the request data
        serviceProcessorImpl.moduleMsgFilterEnabled(protocol, moduleAddr);
        List<VehicleMessage> vehicleMessages = new ArrayList<>();
        // putInt writes big-endian, so module address 2016 (0x7E0) becomes 00 00 07 E0, and the
        // frame starts with the full 32-bit address, most significant byte first.
        byte[] nodeAddress = ByteBuffer.allocate(4).putInt(moduleAddr).array();

        vehicleMessages.add(new VehicleMessage(
                protocol,
                new byte [] {nodeAddress[0],
                        nodeAddress[1],
                        nodeAddress[2],
                        nodeAddress[3],
                        (byte) 0x19,
                        (byte) 0x01,
                        (byte) 0x8F }));

        try {


            serviceProcessorImpl.getCommObj(protocol).writeMessages(vehicleMessages, 500);

            // The module's filter was enabled before the write so that its reply can be collected
            // here along with anything else that arrived for this protocol.
            List<VehicleMessage> messages = serviceProcessorImpl.flushIncomingMessages(protocol,
                    100, 100, 600);

            serviceProcessorImpl.getServiceProcessorHelper().parseMessageReceived(
                    serviceProcessorImpl.getRespondedModuleNodes(), negRespondedModuleNodes,
                    messages, protocol);
        } catch (VehicleCommsException e) {
            // Logs and rethrows the same exception, so a failing module still surfaces to
            // executeAsync instead of being swallowed.
            LOG.error("physicalReadDtcFormatIdentifier  ", e);
            throw e;
        }
        return null;
    }

    /**
     * This API retrieves the DTC Format identifier using functional request.
     *
     * @param protocolSpec protocol and its specification categories
     * @param allModuleData request data of all modules
     * @return null
     * @throws VehicleCommsException
     */
    public Void funcReadDtcFormatIdentifier(final Map.Entry<VehicleNetwork,
            HashSet<SpecificationCategory>> protocolSpec,
            final List<RetrieveDTCInput> allModuleData)
            throws VehicleCommsException {
        // Holding the static lock across filter setup, send and collection keeps two protocols'
        // functional exchanges from interleaving, so callables submitted together by
        // readDTCFormatIdentifierFunctional run this body one at a time.
        synchronized (syncMsgFilter) {
            Set<Map.Entry<Integer, VehicleNetwork>> negRespondedModuleNodes =
                Collections.synchronizedSet(new HashSet<Map.Entry<Integer, VehicleNetwork>>());
            final VehicleNetwork protocol = protocolSpec.getKey();
            // Targets the processor's functional address for this protocol, encoded big-endian the
            // same way as the physical path.
            byte[] nodeAddress = ByteBuffer.allocate(4).putInt(serviceProcessorImpl
                    .getFunctionalNodeAddress(protocol)).array();

            VehicleComms vehComms = serviceProcessorImpl.getCommObj(protocol);

            // Connects here because the functional path has no per-protocol connect step like
            // executeDTCFormatIdentifierPhysical.
            vehComms.connect(protocol);
            //Add the message filters.
            for (RetrieveDTCInput moduleDTCInput : allModuleData) {
                // allModuleData spans every protocol, so only modules on this callable's protocol
                // get a filter; modules on other protocols are handled by their own protocol's
                // callable.
                if (moduleDTCInput.getVehicleNetworkProtocol().equals(protocol)) {
                    serviceProcessorImpl.moduleMsgFilterEnabled(protocol,
                            moduleDTCInput.getModuleAddr());

                }
            }
            List<VehicleMessage> vehicleMessages = new ArrayList<>();
            vehicleMessages.add(new VehicleMessage(
                    protocol,
                    new byte [] {nodeAddress[0],
                            nodeAddress[1],
                            nodeAddress[2],
                            nodeAddress[3],
                            (byte) 0x19,
                            (byte) 0x01,
                            (byte) 0x8F }));


            try {

                // Write, flush and parse use the same arguments as the physical path; only the
                // target address and the set of enabled filters differ.
                serviceProcessorImpl.getCommObj(protocol).writeMessages(vehicleMessages, 500);
                List<VehicleMessage> messages = serviceProcessorImpl.flushIncomingMessages(
                        protocol, 100, 100, 600);

                serviceProcessorImpl.getServiceProcessorHelper().parseMessageReceived(
                        serviceProcessorImpl.getRespondedModuleNodes(),
                        negRespondedModuleNodes, messages, protocol);

            } catch (VehicleCommsException e) {
                LOG.error("physicalReadDtcFormatIdentifier  ", e);
                throw e;
            }
        }
        return null;
    }

    /**
     * Connects the protocol once before any callable runs, so the concurrent per-module reads go
     * out after that connect instead of each connecting on its own.
     */
    private void executeDTCFormatIdentifierPhysical(final List<RetrieveDTCInput> requestData,
                                                    VehicleNetwork vn)
            throws VehicleCommsException {
        List<Callable<Void>> callables = new ArrayList<>();
        serviceProcessorImpl.getCommObj(vn).connect(vn);

        for (final RetrieveDTCInput req : requestData) {
            Callable<Void> asyncCall = new Callable<Void>() {

                @Override
                public Void call() throws Exception {
                    return physicalReadDtcFormatIdentifier(req);
                }
            };
            callables.add(asyncCall);

        }

        try {
            // Interrupt and execution failures from the batch are handed to
            // logAndTranslateCommsExceptions rather than propagated directly.
            serviceProcessorImpl.executeAsync(callables);
        } catch (InterruptedException | ExecutionException e) {
            serviceProcessorImpl.logAndTranslateCommsExceptions(e);
        }
    }

    /**
     * This API retrieves the DTC Format identifier for functional request.
     *
     * @param requestData
     * @throws VehicleCommsException
     */
    public void readDTCFormatIdentifierFunctional(final FuncRetrieveDTCInput requestData)
            throws VehicleCommsException {
        // Clears earlier results first, so after this call the helper's DTC format identifier
        // response holds only replies parsed during this run.
        serviceProcessorImpl.getServiceProcessorHelper()
                .getDtcFormatIdentifierResponse().clear();
        List<Callable<Void>> callables = new ArrayList<>();
        // One callable per protocol key in the functional input; each receives the full module
        // list and filters it by its own protocol.
        for (final Map.Entry<VehicleNetwork,
                HashSet<SpecificationCategory>> protocolSpec
                : requestData.getFuncRetrieveInput()
                .entrySet()) {
            Callable<Void> asyncCall = new Callable<Void>() {

                @Override
                public Void call() throws Exception {
                    return funcReadDtcFormatIdentifier(protocolSpec,
                            requestData.getAllModuleData());
                }
            };
            callables.add(asyncCall);
        }

        try {
            serviceProcessorImpl.executeAsync(callables);
        } catch (InterruptedException | ExecutionException e) {
            serviceProcessorImpl.logAndTranslateCommsExceptions(e);
        }

    }

}
