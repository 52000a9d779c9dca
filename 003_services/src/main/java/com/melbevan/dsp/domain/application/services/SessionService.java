package com.melbevan.dsp.domain.application.services;

import com.melbevan.dsp.domain.vehicle.VirtualNetwork;
import com.melbevan.dsp.domain.vehicle.comms.VehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.module.data.DSPReadPIDData;
import com.melbevan.dsp.domain.vehicle.services.DiagSessionInput;
import com.melbevan.otx.log.utils.Formatters;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends diagnostic session control requests (service 0x10) on every vehicle network, retrying up
 * to three times.
 */
public class SessionService {

    /**
     * The log object.
     */
    private static final Logger LOG = LoggerFactory.getLogger(SessionService.class);

    /**
     * The implementation of the {@link com.melbevan.dsp.domain.vehicle.services.ServiceProcessor} interface.
     */
    private ServiceProcessorImpl serviceProcessorImpl;
    private final ServiceProcessorHelper serviceProcessorHelper;
    /**
     * Bit 7 of the session byte is the UDS suppress-positive-response flag, so 0x83 requests
     * session 3 and 0x81 session 1 without a positive reply.
     */
    private static final int EXTENDED_SESSION = 0x83;
    private static final int DEFAULT_SESSION = 0x81;

    /**
     * Constructor for the SessionService
     */
    public SessionService(ServiceProcessorHelper serviceProcessorHelper) {
        // Shares the process-wide ServiceProcessorImpl instead of owning one.
        serviceProcessorImpl = ServiceProcessorImpl.getSingleton(null);
        this.serviceProcessorHelper = serviceProcessorHelper;
    }


    /**
     * This function will change the session of the modules when loading data
     *
     * @param enterExtendedSession - did session
     */
    public boolean sessionChangeFuncWithRetryOption(Boolean enterExtendedSession, boolean bRetry,
                                                    int onDemandModuleAddr, VehicleNetwork onDemandModprotocol) {
        List<VehicleMessage> vehicleMessages = new ArrayList<>();
        // A null enterExtendedSession throws NullPointerException on unboxing.
        byte targetSession = (byte) (enterExtendedSession ? EXTENDED_SESSION : DEFAULT_SESSION);
        boolean bD100Success, bSuccess = true, bCommsOk;
        int rawD100Val;
        // Shared by negative responses and failed D100 checks; three of either, combined, stop the
        // retries.
        int nSessionChangeCount = 0;

        List<VehicleNetwork> lstOrderVN = arrangeProtocolOrder(onDemandModprotocol);

        do {
            bSuccess = true;
            bCommsOk = false;
            bD100Success = false;

            for (VehicleNetwork protocol : lstOrderVN) {
                try {

                    // putInt writes big-endian, so an address of 0x7DF becomes 00 00 07 DF; the
                    // functional address is looked up per protocol.
                    byte[] nodeAddress7DF = ByteBuffer.allocate(4).putInt(serviceProcessorImpl.getFunctionalNodeAddress(protocol)).array();

                    VehicleComms vehComms = serviceProcessorImpl.getCommObj(protocol);
                    vehComms.connect(protocol);
                    vehicleMessages.clear();
                    // Request layout: four address bytes, service 0x10, then the session byte.
                    VehicleMessage modOutMsg = new VehicleMessage(protocol, new byte[]{nodeAddress7DF[0], nodeAddress7DF[1], nodeAddress7DF[2], nodeAddress7DF[3], (byte) 0x10, (byte) targetSession});
                    vehicleMessages.add(modOutMsg);
                    vehComms.writeMessages(vehicleMessages, 500);
                    bCommsOk = true;

                    // Without retry, replies are drained and ignored, and setting the count to 3
                    // ends the do-while after this single pass. Every protocol still gets the
                    // request, and the result is true once one request was sent.
                    if (!bRetry) {
                        serviceProcessorImpl.flushIncomingMessages(protocol, 100, 100, 600);
                        nSessionChangeCount = 3;
                        continue;
                    }

                    List<VehicleMessage> messagesReq = serviceProcessorImpl.flushIncomingMessages(protocol, 100, 100, 600);
                    // A negative response waits 2 s and restarts the pass from the first protocol;
                    // after three of them the loop ends and false is returned.
                    if (serviceProcessorHelper.checkNegativeResponse(messagesReq, onDemandModuleAddr)) {

                        if (serviceProcessorHelper.getLastNRC() != null) {
                            LOG.info("sessionChange NRC:{} ", Formatters.hex4uc(serviceProcessorHelper.getLastNRC().getCode()));
                            serviceProcessorHelper.setLastNRC(null);
                        }
                        nSessionChangeCount++;
                        serviceProcessorImpl.delay(2 * 1000);
                        bSuccess = false;
                        break;
                    } else if (onDemandModuleAddr != -1 && bD100Success == false) {
                        serviceProcessorImpl.readPIDvalue(onDemandModuleAddr, onDemandModprotocol, 0xD100);
                        // An empty read leaves 0, which counts as not being in session 3.
                        rawD100Val = 0;

                        if (!serviceProcessorImpl.getReadPIDData().isEmpty()) {
                            rawD100Val = serviceProcessorImpl.getIntegerValueFromHexaByte(((DSPReadPIDData) serviceProcessorImpl.getReadPIDData().get(0)).getRawByte());
                        }

                        if (rawD100Val == (targetSession & 0x7F)) {
                            // D100 is read and it is the requested session, so move on to next protocol
                            // we check other protocols in case the Read PID issued above has failed.
                            bD100Success = true;
                            continue;
                        } else if (++nSessionChangeCount < 3) {
                            // we retry sending request again if the module is not in the requested session.
                            serviceProcessorImpl.delay(2 * 1000);
                            bSuccess = false;
                            break;
                        } else {
                            // return true if module didn't change to expected session
                            LOG.info("Module is not in Session 3");
                            return true;
                        }
                    }

                } catch (VehicleCommsException ex) {
                    LOG.error("sessionChangeFunctional ", ex);
                    // A comms failure is logged, clears the module down flag and moves on to the
                    // next protocol without using up an attempt.
                    serviceProcessorImpl.setModuleDownFlag(false);
                }
            }
        }
        while (!bSuccess && nSessionChangeCount < 3);
        serviceProcessorImpl.delay(100);
        return bSuccess && bCommsOk;
    }

    /**
     * Changes the diagnostic session of a module to the specified value.
     *
     * @param bRetry Flag indicating whether to retry the session change, or just send the request once.
     * @param diagSess Diagnostic session to be changed to.
     * @param modProtocol Protocol of the module.
     */
    public void changeDiagnosticSessionWithRetryOption(DiagSessionInput diagSess, VehicleNetwork modProtocol,
                                                       boolean bRetry) {
        List<VehicleMessage> vehicleMessages = new ArrayList<>();
        // Uses the module's physical address, not the functional one.
        byte[] nodeAddress = ByteBuffer.allocate(4).putInt(diagSess.getModuleAddr()).array();
        byte targetSession = (byte) (diagSess.getDiagSession().getSessionId());
        boolean bSuccess;
        int nSessionChangeCount = 0;

        List<VehicleNetwork> lstOrderVN = arrangeProtocolOrder(modProtocol);

        do {
            bSuccess = true;

            for (VehicleNetwork protocol : lstOrderVN) {
                try {

                    VehicleComms vehComms = serviceProcessorImpl.getCommObj(protocol);
                    vehComms.connect(protocol);
                    vehicleMessages.clear();

                    VehicleMessage modOutMsg = new VehicleMessage(protocol, new byte[]{
                            nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3],
                            (byte) 0x10, targetSession});
                    vehicleMessages.add(modOutMsg);
                    vehComms.writeMessages(vehicleMessages, 500);

                    // Unlike the functional variant, replies are not drained when not retrying.
                    if (!bRetry) {
                        nSessionChangeCount = 3;
                        continue;
                    }

                    List<VehicleMessage> messagesReq = serviceProcessorImpl.flushIncomingMessages(protocol,
                            100, 100,
                            600);

                    // Only an empty reply on the module's own protocol sets the down flag; replies
                    // on other protocols leave it alone.
                    boolean hasModulePoweredDown = messagesReq.isEmpty();
                    if (protocol == modProtocol) {
                        LOG.info("Setting module down flag to " + hasModulePoweredDown);
                        serviceProcessorImpl.setModuleDownFlag(hasModulePoweredDown);
                    }

                    if (serviceProcessorHelper.checkNegativeResponse(messagesReq, 0)) {
                        if (serviceProcessorHelper.getLastNRC() != null) {
                            LOG.info("sessionChange NRC:{} ", Formatters.hex4uc(serviceProcessorHelper.getLastNRC().getCode()));
                            serviceProcessorHelper.setLastNRC(null);
                        }
                        nSessionChangeCount++;
                        serviceProcessorImpl.delay(2 * 1000);
                        bSuccess = false;
                        break;
                    }
                } catch (VehicleCommsException ex) {
                    LOG.error("diagSessionChange ", ex);
                }
            }
        } while (!bSuccess && nSessionChangeCount < 3);
        // The outcome is not reported to the caller, even after three negative responses.
        serviceProcessorImpl.delay(100);
    }

    /**
     * Arranges the list of protocols with the module protocol as first.
     * @param onDemandModprotocol vehicle network which has the module to be checked.
     * @return List of protocols
     */
    private List<VehicleNetwork> arrangeProtocolOrder(VehicleNetwork onDemandModprotocol) {
        // Get the list of protocols
        List<VehicleNetwork> lstOrderVN = new ArrayList<>();
        // Protocols keep the order given by VirtualNetwork, except the one identical to
        // onDemandModprotocol, which moves to the front. A null or absent protocol leaves the
        // order unchanged.
        for (VehicleNetwork protocol : VirtualNetwork.getInstance().getNetworkProtocols())
        {
            if (protocol == onDemandModprotocol)
            {
                lstOrderVN.add(0, protocol);    //we need to check for revive message on on demand module nw before
            }
            else
            {
                lstOrderVN.add(protocol);
            }
        }
        return lstOrderVN;
    }
}
