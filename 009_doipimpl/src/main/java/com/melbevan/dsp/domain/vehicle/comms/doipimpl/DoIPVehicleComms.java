/*
 * Sends and receives DoIP diagnostic messages by mapping each ECU address to a logical channel on
 * one Ethernet NDIS physical channel taken from a multiplexer. A caller activates DoIP and
 * connects, which fetches the device connection and physical channel, then opens per-address
 * channels with startMessageFilter, writes messages and reads replies. Every write builds or
 * extends a functional channel at DOIP_FUNCTIONAL_ADDRESS whose responders are the physically
 * opened addresses, and reads collect only from that functional channel's queue. The
 * address-to-channel map is the state all of these share, and disconnect, dispose and a
 * disconnected-vehicle notification close and clear it.
 */
package com.melbevan.dsp.domain.vehicle.comms.doipimpl;

import com.melbevan.dsp.domain.vehicle.comms.VehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.etis.runtime.j2534.impl.msg.PassThruMsgImpl;
import com.melbevan.etis.runtime.services.common.exceptions.VciDeviceException;
import com.melbevan.etis.runtime.services.vehicle.comms.core.impl.CommsCoreImplPlugin;
import com.melbevan.etis.runtime.vci.j2534.api.device.DeviceConnection;
import com.melbevan.etis.runtime.vci.j2534.api.service.enums.ChannelConfigFlag;
import com.melbevan.etis.runtime.vci.j2534.api.service.enums.ConfigParameter;
import com.melbevan.etis.runtime.vci.j2534.api.service.enums.DoipErrFlags;
import com.melbevan.etis.runtime.vci.j2534.api.service.enums.Protocol;
import com.melbevan.etis.runtime.vci.j2534.api.service.enums.RxStatus;
import com.melbevan.etis.runtime.vci.j2534.api.service.enums.TxFlags;
import com.melbevan.etis.runtime.vci.j2534.api.service.params.FlagSet;
import com.melbevan.etis.runtime.vci.j2534.api.service.params.PassThruMsg;
import com.melbevan.etis.runtime.vci.j2534.mux.LogicalChannel;
import com.melbevan.etis.runtime.vci.j2534.mux.MessageQueue;
import com.melbevan.etis.runtime.vci.j2534.mux.Multiplexer;
import com.melbevan.etis.runtime.vci.j2534.mux.MultiplexerFactory;
import com.melbevan.etis.runtime.vci.j2534.mux.PhysicalChannel;
import com.melbevan.etis.runtime.vci.j2534.mux.VciChannelRequirements;
import com.melbevan.etis.runtime.vci.j2534.mux.endpoint.Endpoint;
import com.melbevan.etis.runtime.vci.j2534.mux.endpoint.FunctionalGroup;
import com.melbevan.etis.runtime.vci.j2534.mux.endpoint.PhysicalNode;
import com.melbevan.etis.runtime.vci.j2534.mux.msg.MuxMessage;
import com.melbevan.etis.vehicle.manufacturer.VehicleManufacturer;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.services.deviceconnection.VehicleConnection;
import com.melbevan.otx.services.deviceconnection.command.GetVehicleConnection;
import com.melbevan.otx.services.deviceconnection.notifications.VehicleConnectionNotification;
import com.melbevan.otx.services.notifier.command.PushNotificationListener;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Comms implementation using DoIP logical channels
 */
public class DoIPVehicleComms implements VehicleComms, PushNotificationListener<VehicleConnectionNotification> {

    private static final Logger LOG = LoggerFactory.getLogger(DoIPVehicleComms.class);

    /**
     * Tester address: the second PhysicalNode argument for per-ECU channels, and the first for
     * functional responders.
     */
    private static final int PHYSICAL_TESTER_ADDRESS = 0xE80;

    // Functional address used to reach all DoIP responders
    static final int DOIP_FUNCTIONAL_ADDRESS = 0xE400;

    private VehicleConnection<?> vehicleConnection;
    /**
     * Set by initDeviceConnection or the two-argument connect; activate, deactivate and
     * getMultiplexer read it, so one of those setters must have run first.
     */
    private DeviceConnection deviceConnection;
    private final CommandInvoker commandInvoker;
    /**
     * Set only by getMultiplexer; startMessageFilter and setupFunctionalChannel dereference it, so
     * a successful connect must come before them.
     */
    private PhysicalChannel physicalChannel;
    /**
     * Keyed by ECU address, plus DOIP_FUNCTIONAL_ADDRESS once a write has built the functional
     * channel. Being concurrent, it can be iterated during read or write while entries are added
     * or removed without ConcurrentModificationException.
     */
    private final Map<Integer, LogicalChannel> logicalChannelMap;

    /**
     * Constructor
     * @param commandInvoker
     */
    DoIPVehicleComms(CommandInvoker commandInvoker) {
        this.commandInvoker = commandInvoker;
        logicalChannelMap = new ConcurrentHashMap<>();
    }

    /**
     * Get a Device Connection
     * @throws VehicleCommsException
     */
    private void initDeviceConnection() throws VehicleCommsException {
        try {
            // Any exception here, including a failed cast of either result, is logged and rethrown
            // as VehicleCommsException.
            vehicleConnection = (VehicleConnection<?>) commandInvoker.invoke(new GetVehicleConnection(DeviceConnection.class, false));
            deviceConnection = (DeviceConnection) vehicleConnection.getDeviceConnection();
        } catch (Exception e) {
            LOG.error("Unable to obtain device connection", e);
            throw new VehicleCommsException("Unable to obtain device connection", e);
        }
    }

    /**
     * Gets a multiplexer for this device connection and protocol
     * @throws VehicleCommsException
     */
    private void getMultiplexer() throws VehicleCommsException {
        try {
            MultiplexerFactory multiplexerFactory = CommsCoreImplPlugin.getMultiplexerFactory();
            Multiplexer multiplexer = multiplexerFactory.getMultiplexer(deviceConnection, Protocol.ETHERNET_NDIS);
            HashMap<ConfigParameter, Long> channelConfig = new HashMap<>();
            FlagSet<ChannelConfigFlag> flags = new FlagSet<>();
            FlagSet<TxFlags> txFlags = new FlagSet<>();
            // Asks for an Ethernet NDIS channel with empty config and flag sets; the numeric
            // arguments are passed to VciChannelRequirements as given.
            VciChannelRequirements requirements =  new VciChannelRequirements(channelConfig, Protocol.ETHERNET_NDIS, 500000L, flags, 5000, txFlags);

            // Only the physical channel is kept, not the multiplexer, so each connect asks the
            // factory again.
            physicalChannel = multiplexer.getPhysicalChannel(requirements);
        } catch (Exception e) {
            LOG.error("Unable to get multiplexer", e);
            throw new VehicleCommsException("Unable to obtain multiplexer", e);
        }
    }

    @Override
    public void activate() throws VehicleCommsException {
        initDeviceConnection();
        try {
            // The plugin-wide flag makes DoIP activate once per plugin rather than once per
            // instance, though a fresh device connection is still fetched on every call.
            if (!CommsCoreImplPlugin.isDoIPActivated()) {
                CommsCoreImplPlugin.activateDoIP(deviceConnection);
            }
        } catch (Exception e) {
            LOG.error("Unable to activate DoIP", e);
            throw new VehicleCommsException("Unable to activate DoIP", e);
        }
    }

    @Override
    public void deactivate() throws VehicleCommsException {
        try {
            // No isDoIPActivated check; uses whichever deviceConnection an earlier activate or
            // connect stored.
            CommsCoreImplPlugin.deactivateDoIP(deviceConnection);
        } catch (Exception e) {
            LOG.error("Unable to deactivate DoIP", e);
            throw new VehicleCommsException("Unable to deactivate DoIP", e);
        }
    }

    @Override
    public void connect(VehicleNetwork protocol) throws VehicleCommsException {
        // The protocol argument is ignored; the physical channel is always Ethernet NDIS.
        initDeviceConnection();
        getMultiplexer();
    }

    @Override
    public void connect(VehicleConnection vehicleConnection, VehicleNetwork protocol) throws VehicleCommsException {
        // Takes the caller's connection instead of asking the command invoker for one; protocol is
        // ignored here too.
        this.vehicleConnection = vehicleConnection;
        deviceConnection = (DeviceConnection) vehicleConnection.getDeviceConnection();
        getMultiplexer();
    }

    @Override
    public void disconnect() throws VehicleCommsException {
        VciDeviceException failure = null;
        // Every channel is closed even if an earlier close throws; the map is then cleared and
        // the first error is reported.
        for (LogicalChannel logicalChannel : logicalChannelMap.values()) {
            try {
                logicalChannel.close();
            } catch (VciDeviceException e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        logicalChannelMap.clear();
        if (failure != null) {
            LOG.error("Error disconnecting channel", failure);
            throw new VehicleCommsException("Error disconnecting channel", failure);
        }
    }

    @Override
    public void disconnect(VehicleNetwork protocol) throws VehicleCommsException {
        disconnect();
    }

    @Override
    public void startMessageFilter(VehicleNetwork protocol, int messageId) throws VehicleCommsException {
        // A gateway id of 0 means no gateway address is set on the channel.
        startMessageFilter(protocol, messageId,0);
    }

    @Override
    public void startMessageFilter(VehicleNetwork protocol, int messageId, int gatewayId) throws VehicleCommsException {
        try {
            // A repeat call for an open address returns without change. The functional address is
            // skipped here because only setupFunctionalChannel builds that channel.
            if (logicalChannelMap.containsKey(messageId) || messageId == DOIP_FUNCTIONAL_ADDRESS) {
                return;
            }
            // ECU address first, tester second: messageId 0x1010 gives PhysicalNode(0x1010,
            // 0xE80).
            PhysicalNode endpoint = new PhysicalNode(messageId, PHYSICAL_TESTER_ADDRESS);
            LogicalChannel logicalChannel = physicalChannel.getLogicalChannel(endpoint);
            if (logicalChannel == null) {
                LOG.error("Unable to start message filter. Channel {} does not exist", protocol.name());
                throw new VehicleCommsException("Channel does not exist");
            }
            if (gatewayId != 0) {
                logicalChannel.setDoIPGatewayAddress(gatewayId);
            }
            // The channel is stored before routing is activated. If activateRouting throws, the
            // entry is removed so a later call for this address can try again.
            logicalChannelMap.put(messageId, logicalChannel);
            try {
                physicalChannel.activateRouting(endpoint);
            } catch (Exception e) {
                logicalChannelMap.remove(messageId);
                throw e;
            }
        } catch (Exception e) {
            // Also wraps the "Channel does not exist" VehicleCommsException, so that one reaches
            // the caller as the cause.
            LOG.error("Error starting flow control filter", e);
            throw new VehicleCommsException("Error starting flow control filter", e);
        }
    }

    @Override
    public void stopMessageFilter(VehicleNetwork protocol, int messageId) throws VehicleCommsException {
        try {
            // An unknown address is ignored. If close throws, the entry stays in the map, so a
            // later stop or disconnect tries it again.
            LogicalChannel logicalChannel = logicalChannelMap.get(messageId);
            if (logicalChannel != null) {
                logicalChannel.close();
                logicalChannelMap.remove(messageId);
            }
        } catch (Exception e) {
            LOG.error("Error stopping flow control filter", e);
            throw new VehicleCommsException("Error stopping flow control filter", e);
        }
    }

    @Override
    public void writeMessages(List<VehicleMessage> messages) throws VehicleCommsException {
        // A timeout of 0 is passed on unchanged to enque.
        writeMessages(messages, 0);
    }

    /**
     * Set up the functional channel to point to all physical responders known to this instance.
     * @return LogicalChannel to use for functional addressing
     * @throws VehicleCommsException
     */
    private LogicalChannel setupFunctionalChannel() throws VehicleCommsException {
        // The first call builds a FunctionalGroup from every open ECU address. Later calls re-add
        // every ECU address to the existing channel, so addresses opened after the first write are
        // also included. With no ECU channels open, the group starts with an empty responder list.
        try {
            LogicalChannel logicalFunctionalChannel = logicalChannelMap.get(DOIP_FUNCTIONAL_ADDRESS);
            if (logicalFunctionalChannel == null) {
                List<PhysicalNode> responderList = new ArrayList<>();
                for (Map.Entry<Integer, LogicalChannel> entry : this.logicalChannelMap.entrySet()) {
                    // address unboxes in the comparison below, so values are compared, not
                    // references.
                    Integer address = entry.getKey();
                    // do not add the DOIP_FUNCTIONAL_ADDRESS - just all physical addresses
                    if (address != DOIP_FUNCTIONAL_ADDRESS) {
                        // The addresses are reversed: tester first, ECU second
                        PhysicalNode physNode = new PhysicalNode(PHYSICAL_TESTER_ADDRESS, address);
                        responderList.add(physNode);
                        LOG.info("Add responder to new channel {}", address);
                    }
                }
                Endpoint endpoint = new FunctionalGroup(DOIP_FUNCTIONAL_ADDRESS, responderList);
                logicalFunctionalChannel = physicalChannel.getLogicalChannel(endpoint);
                // Stored before routing is activated. Unlike startMessageFilter, a throwing
                // activateRouting leaves the entry in place, so the next call takes the else
                // branch.
                logicalChannelMap.put(DOIP_FUNCTIONAL_ADDRESS, logicalFunctionalChannel);
                physicalChannel.activateRouting(endpoint);
            } else {
                // Add all physical ECU addresses to the channel
                for (Map.Entry<Integer, LogicalChannel> entry : this.logicalChannelMap.entrySet()) {
                    Integer address = entry.getKey();
                    // do not add the DOIP_FUNCTIONAL_ADDRESS - just physical addresses
                    if (address != DOIP_FUNCTIONAL_ADDRESS) {
                        // Runs for every ECU address on every write, including ones added before;
                        // what a repeat does depends on addFunctionalResponseNode.
                        logicalFunctionalChannel.addFunctionalResponseNode(PHYSICAL_TESTER_ADDRESS, address);
                    }
                }
            }
            return logicalFunctionalChannel;
        } catch (RuntimeException e) {
            LOG.error("Runtime exception configuring functional channel", e);
            throw new VehicleCommsException("Error configuring functional channel", e);
        } catch (Exception e) {
            LOG.error("Exception configuring functional channel", e);
            throw new VehicleCommsException("Error configuring functional channel", e);
        }
    }

    @Override
    public void writeMessages(List<VehicleMessage> messages, int timeout) throws VehicleCommsException {
        // Each outgoing message is marked TX_MSG_TYPE with no transmit flags, and the same flag
        // sets are reused for the whole batch.
        FlagSet<RxStatus> rxStatus = new FlagSet<RxStatus>();
        rxStatus.add(RxStatus.TX_MSG_TYPE);
        FlagSet<TxFlags> txFlags = new FlagSet<>();
        try {
            for (VehicleMessage message : messages) {
                int messageId = message.getMessageId();
                LogicalChannel logicalChannel;
                // If address is functional, configure channel
                if (messageId == DOIP_FUNCTIONAL_ADDRESS) {
                    logicalChannel = setupFunctionalChannel();
                } else {
                    logicalChannel = logicalChannelMap.get(messageId);
                    // Set up functional
                    setupFunctionalChannel();
                }
                // A physical address with no channel opened by startMessageFilter is skipped
                // without error.
                if (logicalChannel != null) {
                    PassThruMsg msg = new PassThruMsgImpl(Protocol.ETHERNET_NDIS,
                                    rxStatus, txFlags, 0L, message.getData().length, 0, message.getData());
                    // timeout comes from the caller; 75L, 5000L and 180000L are fixed values
                    // passed to enque.
                    logicalChannel.enque(msg, timeout, 75L, 5000L, 180000L);
                    LOG.debug(msg.doRender());
                }
            }
        } catch (Exception e) {
            // Any failure stops the batch, and messages earlier in the list have already been
            // enqueued.
            throw new VehicleCommsException("Error sending messages", e);
        }
    }

    /**
     * Adds the messages from the passed in queue to the list. Logs and discards duplicate and timeout messages.
     * @throws VehicleCommsException
     */
    private void processRxQueue(List<VehicleMessage> msgList, MessageQueue rxQueue, int timeout) throws VehicleCommsException {
        try {
            // Drains the queue. Each remove waits up to timeout ms, and the loop ends at the first
            // null, so an empty queue costs one wait and the last message is followed by one more.
            MuxMessage muxMsg = rxQueue.remove(timeout, TimeUnit.MILLISECONDS);
            while (muxMsg != null) {
                ByteBuffer buffer = muxMsg.getDataBuffer();
                // The array is sized by limit, which matches the bytes get copies only when the
                // buffer's position is 0.
                byte[] msgBytes = new byte[buffer.limit()];
                buffer.get(msgBytes);
                FlagSet<DoipErrFlags> errFlags = muxMsg.getErrorFlags();
                VehicleMessage vehicleMessage = new VehicleMessage(VehicleNetwork.DOIP, msgBytes);
                // Duplicates are found by VehicleMessage equality against messages already
                // collected in this call; a duplicate check runs before the no-response check.
                if (msgList.contains(vehicleMessage)) {
                    LOG.debug("Duplicate message found, discarding {}", vehicleMessage.getDataAsString());
                } else if (errFlags.contains(DoipErrFlags.GD_NO_RESP)) {
                    // No response from the responder, discard
                    LOG.debug("Timeout message found, discarding {}", vehicleMessage.getDataAsString());
                } else {
                    LOG.debug(muxMsg.doRender());
                    msgList.add(vehicleMessage);
                }
                muxMsg = rxQueue.remove(timeout, TimeUnit.MILLISECONDS);
            }
        } catch (Exception e) {
            throw new VehicleCommsException("Error receiving messages", e);
        }
    }

    // Reads responses from the functional queue only; the receive queues of all other channels are cleared.
    @Override
    public List<VehicleMessage> readMessages(VehicleNetwork protocol, int numberOfMessages, int timeout) throws VehicleCommsException {
        ArrayList<VehicleMessage> msgList = new ArrayList<>();
        // If no write has built the functional channel, every queue is only cleared and the list
        // comes back empty.
        for (Map.Entry<Integer, LogicalChannel> entry : logicalChannelMap.entrySet()) {
            Integer channelAddress = entry.getKey();
            LogicalChannel logicalChannel = entry.getValue();
            MessageQueue rxQueue = logicalChannel.getReceiveQueue();
            // Discard messages from other queues if this queue is not functional
            if (channelAddress != DOIP_FUNCTIONAL_ADDRESS) {
                // Replies waiting on per-ECU queues are dropped without being read.
                rxQueue.clear();
            } else {
                processRxQueue(msgList, rxQueue, timeout);
            }
        }
        return msgList;
    }

    @Override
    public void dispose() throws VehicleCommsException {
        disconnect();
    }

    @Override
    public List<VehicleMessage> readMessagesWithRetry(VehicleNetwork protocol, int numberOfMessages, int timeout, int retryTimeOut) throws VehicleCommsException {
        // With timeout 100 and retryTimeOut 2000, an empty first read is repeated once with 2000
        // ms waits. The first read has already emptied the non-functional queues.
        List<VehicleMessage> msgList = readMessages(protocol, numberOfMessages, timeout);
        if (msgList.size() == 0) {
            msgList =  readMessages(protocol, numberOfMessages, retryTimeOut);
        }
        return msgList;
    }

    @Override
    public void setVehicleManufacturer(VehicleManufacturer vehicleManufacturer) {
        // Nothing to do here
    }

    @Override
    public void setIs29bitNode(boolean is29bitNode) {
        // not applicable
    }

    @Override
    public void notify(VehicleConnectionNotification value) {
         // Only DISCONNECTED triggers dispose, which closes and clears every channel. A failure is
         // logged, not rethrown, because notify declares no checked exception.
         if (value.getConnectionState() == VehicleConnectionNotification.ConnectionState.DISCONNECTED) {
            try {
                dispose();
            } catch (VehicleCommsException e) {
                LOG.info("Error disposing", e);
            }
            LOG.debug("Vehicle Connection Notification: {}", value.getVehicleEventCode().name());
        }
    }
}
