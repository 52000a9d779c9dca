/*
 * Sends a reset request, 0x11 0x01 behind a four-byte big-endian target address, either to one
 * node or, in the functional case, to each protocol's functional address in turn. Requests are
 * only written; no reply is collected or parsed. ecuResetFunctional disconnects the processor's
 * comms after every protocol has been sent.
 */
package com.melbevan.dsp.domain.application.services;

import com.melbevan.dsp.domain.vehicle.VirtualNetwork;
import com.melbevan.dsp.domain.vehicle.comms.VehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains method for ECU reset.
 *
 */
public class ECUResetService {
    private static final Logger LOG = LoggerFactory.getLogger(ECUResetService.class);
    private ServiceProcessorImpl serviceProcessorImpl;
    private final ServiceProcessorHelper serviceProcessorHelper;

    /**
     * Creates the ECU reset service.
     *
     * @param serviceProcessorHelper service processor helper
     */
    public ECUResetService(ServiceProcessorHelper serviceProcessorHelper) {
        serviceProcessorImpl = ServiceProcessorImpl.getSingleton(null);
        this.serviceProcessorHelper = serviceProcessorHelper;
    }

    /**
     * This API Perform ECU reset for functional request.
     *
     * @throws VehicleCommsException
     */
    public void ecuResetFunctional() throws VehicleCommsException {

        List<VehicleNetwork> networkProtocols = VirtualNetwork.getInstance()
                .getNetworkProtocols();
        // A comms failure on one protocol is logged inside ecuResetPhysical and does not stop the
        // loop, so every protocol gets its reset before disconnectComms runs.
        for (VehicleNetwork protocol : networkProtocols) {
            ecuResetPhysical(protocol, serviceProcessorImpl
                    .getFunctionalNodeAddress(protocol));
        }
        serviceProcessorImpl.disconnectComms();
    }

    /**
     * This API perform ECU reset for the physical address.
     *
     * @param protocol          network protocol
     * @param targetNodeAddress node address
     */
    public void ecuResetPhysical(VehicleNetwork protocol, int targetNodeAddress) {
        List<VehicleMessage> vehicleMessages = new ArrayList<>();

        try {
            VehicleComms vehComms = serviceProcessorImpl.getCommObj(protocol);

            vehComms.connect(protocol);
            // Address 2015 gets no module filter; any other target has its filter enabled before
            // the write.
            if (2015 != targetNodeAddress) {
                serviceProcessorImpl.moduleMsgFilterEnabled(protocol, targetNodeAddress);
            }


            // putInt is big-endian, so target 2015 (0x7DF) yields the address bytes 00 00 07 DF.
            byte[] nodeAddress7DF = ByteBuffer.allocate(4).putInt(targetNodeAddress).array();

            vehicleMessages.add(
                    new VehicleMessage(
                            protocol,
                            new byte[] {
                                    nodeAddress7DF[0],
                                    nodeAddress7DF[1],
                                    nodeAddress7DF[2],
                                    nodeAddress7DF[3],
                                    (byte) 0x11,
                                    (byte) 0x01

                            }));

            vehComms.writeMessages(vehicleMessages, 500);


        } catch (VehicleCommsException ex) {
            // The exception is logged and not rethrown, so callers never see a send failure from
            // this method.
            LOG.error("ecuResetPhysical ", ex);
        }

        vehicleMessages.clear();

    }

}
