/*
 * Drives a J2534 pass-thru device for the vehicle comms service. connect opens a channel per
 * network on a device connection, which comes through the command invoker or is passed in;
 * startMessageFilter installs flow control filters on those channels; writeMessages and the read
 * methods move VehicleMessage data through the channels as PassThruMsg buffers. The channels and
 * filters maps are the shared state: filters and reads need the network's channel to exist first,
 * while writeMessages connects on demand. A DEVICE_NOT_CONNECTED error from a device call, or a
 * DISCONNECTED notification, empties both maps through dispose, so the next connect opens fresh
 * channels.
 */
package com.melbevan.dsp.domain.vehicle.comms.j2534impl;

import com.melbevan.dsp.domain.vehicle.comms.VehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.etis.runtime.j2534.impl.msg.PassThruMsgBuffer;
import com.melbevan.etis.runtime.j2534.impl.msg.PassThruMsgImpl;
import com.melbevan.etis.runtime.j2534.win32.ChannelImpl;
import com.melbevan.etis.runtime.utils.io.Buffer;
import com.melbevan.etis.runtime.vci.j2534.api.ConfigItem;
import com.melbevan.etis.runtime.vci.j2534.api.ErrorCode;
import com.melbevan.etis.runtime.vci.j2534.api.J2534Exception;
import com.melbevan.etis.runtime.vci.j2534.api.device.DeviceConnection;
import com.melbevan.etis.runtime.vci.j2534.api.service.Channel;
import com.melbevan.etis.runtime.vci.j2534.api.service.MessageFilter;
import com.melbevan.etis.runtime.vci.j2534.api.service.enums.ConfigParameter;
import com.melbevan.etis.runtime.vci.j2534.api.service.enums.FilterType;
import com.melbevan.etis.runtime.vci.j2534.api.service.enums.InputOutputControl;
import com.melbevan.etis.runtime.vci.j2534.api.service.enums.MessageType;
import com.melbevan.etis.runtime.vci.j2534.api.service.enums.Protocol;
import com.melbevan.etis.runtime.vci.j2534.api.service.enums.RxStatus;
import com.melbevan.etis.runtime.vci.j2534.api.service.enums.TxFlags;
import com.melbevan.etis.runtime.vci.j2534.api.service.params.FlagSet;
import com.melbevan.etis.runtime.vci.j2534.api.service.params.PassThruMsg;
import com.melbevan.etis.vehicle.manufacturer.VehicleManufacturer;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.services.deviceconnection.VehicleConnection;
import com.melbevan.otx.services.deviceconnection.command.GetVehicleConnection;
import com.melbevan.otx.services.deviceconnection.notifications.VehicleConnectionNotification;
import com.melbevan.otx.services.notifier.command.PushNotificationListener;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one open Channel per VehicleNetwork and one flow control filter per network and message
 * id. All reads share one buffer, so reads run one at a time.
 */
public class J2534VehicleComms implements VehicleComms, PushNotificationListener<VehicleConnectionNotification> {

    private static final Logger LOG = LoggerFactory.getLogger(J2534VehicleComms.class);
    /**
     * Named after Channel so that renderings of sent and received frames go to their own log
     * category, separate from LOG.
     */
    private static final Logger COMMS = LoggerFactory.getLogger(Channel.class);
    private VehicleConnection vehicleConnection;
    private DeviceConnection deviceConnection;
    private final CommandInvoker commandInvoker;
    /**
     * One open channel per network; whether a key is present is what connectToNetwork,
     * startMessageFilter and the reads test for.
     */
    private final Map<VehicleNetwork, Channel> channels = new HashMap<>();
    /**
     * Keyed by the network's string form, a dash and the decimal id, so HS with 0x7E0 gives
     * "HS-2016"; disconnect(VehicleNetwork) relies on this prefix to drop a network's filters.
     */
    private final Map<String, MessageFilter> filters = new HashMap<>();
    /**
     * Null until setVehicleManufacturer is called; while null, determinePatternData adds 8 to
     * every id except 0x70E, and the digit-count 29-bit check is always false.
     */
    private VehicleManufacturer vehicleManufacturer = null;
    /**
     * Set by setIs29bitNode; it forces CAN_29BIT_ID on every written message, but on filters only
     * for ids above 0x7FF.
     */
    private boolean is29bitNode;

    /**
     * Reused by every read and cleared before each one, so its contents are valid only until the
     * next read.
     */
    private final Buffer<PassThruMsg> passThruMsgBuffer;

    /**
     * Capacity of the shared read buffer, in messages and in bytes per message.
     */
    private static final int MAX_BUFFER_SIZE = 200;
    private static final int MAX_MESSAGE_SIZE = 4152;

    /**
     * Package-private; the bundle activator creates the instance that gets registered.
     */
    J2534VehicleComms(CommandInvoker commandInvoker) {
        this.commandInvoker = commandInvoker;
        passThruMsgBuffer = new PassThruMsgBuffer(MAX_BUFFER_SIZE, MAX_MESSAGE_SIZE);
    }

    /**
     * Fetches the vehicle connection through the command invoker on every call, even when the
     * network is already open, then opens the channel.
     */
    public void connect(VehicleNetwork protocol) throws VehicleCommsException {
        initDeviceConnection();
        connectToNetwork(protocol);
    }

    /**
     * Uses the caller's vehicle connection instead of asking the command invoker, replacing any
     * connection held from earlier calls.
     */
    public void connect(VehicleConnection vehicleConnection, VehicleNetwork protocol) throws VehicleCommsException {
        try {
            this.vehicleConnection = vehicleConnection;
            this.deviceConnection = vehicleConnection.getDeviceConnection();
        } catch (Exception e) {
            final String message = "Unable to obtain device connection";
            LOG.error(message, e);
            throw new VehicleCommsException(message, e);
        }
        connectToNetwork(protocol);
    }

    private void connectToNetwork(final VehicleNetwork protocol) throws VehicleCommsException {
        // An existing channel for this network is reused, so a repeated connect opens nothing new.
        if (channels.containsKey(protocol)) {
            return;
        }
        Channel channel = null;
        try {
            // No connect flags are passed, and the baud rate comes from the network value.
            channel = deviceConnection.connect(getProtocol(protocol), null, protocol.getBaudRate());

            // Enable J1962 Pins for non High Speed Channels
            if (protocol != VehicleNetwork.HS && protocol != VehicleNetwork.HS_CAN) {
                // ioControl is called on the win32 ChannelImpl type, which the cast assumes the
                // device returns.
                ChannelImpl channelImpl = (ChannelImpl) channel;
                ConfigItem[] config = {new ConfigItem(ConfigParameter.J1962_PINS, 779L)};
                channelImpl.ioControl(InputOutputControl.SET_CONFIG, config);
            }

            // Stored only after configuration succeeds, so a failed setup never leaves a
            // half-configured channel in the map.
            channels.put(protocol, channel);
        } catch (J2534Exception e) {
            // channel is still null if deviceConnection.connect itself threw; otherwise the opened
            // channel is closed, because it was never stored.
            if (channel != null) {
                try {
                    channel.disconnect();
                } catch (J2534Exception e1) {
                    LOG.error("Error cleaning up channel", e1);
                }
            }
            // A lost device makes all stored channels and filters stale, so both maps are emptied.
            if (ErrorCode.ERR_DEVICE_NOT_CONNECTED.getCode() == e.getErrorCode()) {
                dispose();
            }
            LOG.error("Unable to connect to channel", e);
            throw new VehicleCommsException("Unable to connect to channel", e);
        }
    }

    /**
     * If a channel fails to disconnect, the other channels are still closed and forgotten, and
     * only the failed channels and their filters stay in the maps before the exception is thrown.
     */
    public void disconnect() throws VehicleCommsException {
        VehicleCommsException failure = null;
        // Iterates over a copy because disconnect(protocol) removes entries from channels while
        // the loop runs; only the first failure is kept and rethrown.
        for (VehicleNetwork protocol : new ArrayList<>(channels.keySet())) {
            try {
                disconnect(protocol);
            } catch (VehicleCommsException e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
        channels.clear();
        filters.clear();
    }

    public void startMessageFilter(VehicleNetwork protocol, int messageId) throws
            VehicleCommsException {
        String filterKey = protocol.toString() + "-" + String.valueOf(messageId);
        // A filter already started for this network and id is kept, and nothing is sent to the
        // device.
        if (filters.containsKey(filterKey)) {
            return;
        }
        if (channels.containsKey(protocol)) {
            Channel channel = channels.get(protocol);
            try {
                final FlagSet<RxStatus> rxStatus = new FlagSet<>();
                final FlagSet<TxFlags> txFlags = new FlagSet<>();
                txFlags.add(TxFlags.ISO15765_FRAME_PAD);

                // All four mask bytes are 0xFF, so an incoming frame's id must equal the pattern
                // exactly.
                final byte[] maskData = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
                // Here 29-bit is decided by the id's decimal digit count, or by the is29bitNode
                // field for an id beyond 11 bits.
                if (is29BitNode(String.valueOf(messageId).length()) || is29bitNode && messageId > 0x7FF) {
                    txFlags.add(TxFlags.CAN_29BIT_ID);
                }
                final PassThruMsg mask = new PassThruMsgImpl(channel.getProtocol(), rxStatus, txFlags, 0, maskData.length, 0, maskData);

                // The pattern holds the response id to match and the flow message carries
                // messageId itself, each as four big-endian bytes; e.g. 0x7E0 gives flow 00 00 07
                // E0 and, with no manufacturer set, pattern 00 00 07 E8.
                final byte[] patternData = determinePatternData(messageId);
                final PassThruMsg pattern = new PassThruMsgImpl(channel.getProtocol(), rxStatus, txFlags, 0, patternData.length, 0, patternData);

                final byte[] flowData = ByteBuffer.allocate(4).putInt(messageId).array();
                final PassThruMsg flow = new PassThruMsgImpl(channel.getProtocol(), rxStatus, txFlags, 0, flowData.length, 0, flowData);
                // The same txFlags, including any 29-bit flag, apply to mask, pattern and flow
                // alike.
                final MessageFilter filter = channel.startFilter(FilterType.FLOW_CONTROL_FILTER, mask, pattern, flow);
                filters.put(filterKey, filter);
            } catch (J2534Exception e) {
                if (ErrorCode.ERR_DEVICE_NOT_CONNECTED.getCode() == e.getErrorCode()) {
                    dispose();
                }
                LOG.error("Error starting flow control filter", e);
                throw new VehicleCommsException("Error starting flow control filter", e);
            }
        } else {
            LOG.error("Unable to start message filter. Channel {} does not exist", protocol.name());
            throw new VehicleCommsException("Channel does not exist");
        }
    }

    /**
     * gatewayId is not used, so the filter is the same as in the two-argument form.
     */
    public void startMessageFilter(VehicleNetwork protocol, int messageId, int gatewayId)
            throws VehicleCommsException {
        startMessageFilter(protocol, messageId);

    }

    public void stopMessageFilter(VehicleNetwork protocol, int messageId) throws
            VehicleCommsException {
        String filterKey = protocol.toString() + "-" + String.valueOf(messageId);
        // Unknown keys are ignored; the entry is removed only after the device stops the filter,
        // so a failed stop leaves it in the map.
        if (filters.containsKey(filterKey)) {
            try {
                MessageFilter filter = filters.get(filterKey);
                filter.stopFilter();
                filters.remove(filterKey);
            } catch (J2534Exception e) {
                LOG.error("Error stopping message filter", e);
                throw new VehicleCommsException("Error stopping message filter", e);
            }
        }
    }

    public void writeMessages(List<VehicleMessage> message) throws VehicleCommsException {
        writeMessages(message, 0);
    }

    /**
     * Messages go out one at a time in list order, each in its own single-message buffer; a J2534
     * failure part way through stops the loop, and earlier messages have already been sent.
     */
    public void writeMessages(List<VehicleMessage> message, int timeout)
            throws VehicleCommsException {
        try {
            // Left empty and shared by all messages in the list.
            final FlagSet<RxStatus> rxStatus = new FlagSet<>();
            for (VehicleMessage msg : message) {
                // Each message gets its own flag set, so CAN_29BIT_ID is set only for its own id.
                final FlagSet<TxFlags> txFlags = new FlagSet<>();
                txFlags.add(TxFlags.ISO15765_FRAME_PAD);
                if (is29BitNode(msg) || is29bitNode) {
                    txFlags.add(TxFlags.CAN_29BIT_ID);
                }
                // A missing channel is opened on demand with a freshly fetched vehicle connection;
                // if connect throws, the loop ends and the error is wrapped below.
                if (!channels.containsKey(msg.getNetworkProtocol())) {
                    LOG.error("Channel {} does not exist attempting to connect", msg
                            .getNetworkProtocol().name());
                    connect(msg.getNetworkProtocol());
                }
                if (channels.containsKey(msg.getNetworkProtocol())) {
                    Channel channel = channels.get(msg.getNetworkProtocol());
                    // Sized for exactly one message, with room for its data length plus 24 bytes.
                    final Buffer<PassThruMsg> outMsg = new PassThruMsgBuffer(1, 24 + msg.getData().length);
                    outMsg.put(0, new PassThruMsgImpl(channel.getProtocol(), rxStatus, txFlags, 0, msg.getData().length, 0, msg.getData()));
                    channel.writeMsgs(outMsg, timeout);

                    if (COMMS.isDebugEnabled() && outMsg.get(0).getProtocol() != null) {
                        COMMS.debug(outMsg.get(0).doRender(MessageType.TxMessage));
                    }

                }
            }
        } catch (J2534Exception e) {
            if (ErrorCode.ERR_DEVICE_NOT_CONNECTED.getCode() == e.getErrorCode()) {
                dispose();
            }
            throw new VehicleCommsException("Error sending messages", e);
        } catch (Exception e) {
            throw new VehicleCommsException("Error sending messages", e);
        }
    }

    public List<VehicleMessage> readMessages(VehicleNetwork protocol, int numberOfMessages,
                                             int timeout)
            throws VehicleCommsException {
        if (!channels.containsKey(protocol)) {
            throw new VehicleCommsException("Channel for specified protocol does not exist");
        }

        // numberOfMessages is only checked and logged here; how many messages come back depends on
        // what the channel puts into the shared buffer.
        if (numberOfMessages > passThruMsgBuffer.capacity()) {
            LOG.error("Number of messages {} exceeded buffer capacity", numberOfMessages);
        }

        final List<VehicleMessage> messages = new ArrayList<>();
        passThruMsgBuffer.clear();
        // A timeout gives 0 from readMsg, so the result is an empty list rather than an error.
        int numMessagesRead = readMsg(protocol, timeout, passThruMsgBuffer);

        if (numMessagesRead > 0) {
            passThruMsgBuffer.flip();
            for (int i = 0; i < numMessagesRead; i++) {
                final PassThruMsg msg = passThruMsgBuffer.get();
                // TX_DONE entries are the device's transmit confirmations and are dropped; each
                // kept message records whether START_OF_MESSAGE was set.
                if (msg != null && !msg.getRxStatus().contains(RxStatus.TX_DONE)) {
                    logReadMsgPassThru(msg);

                    messages.add(new VehicleMessage(protocol, msg.getData(), msg.getTimestampLong(), msg.getRxStatus().contains(RxStatus
                            .START_OF_MESSAGE)));
                }
            }
        }

        return messages;
    }

    /**
     * Only forgets channels and filters: no disconnect is sent to the device, and deviceConnection
     * is kept for later connects.
     */
    public void dispose() throws VehicleCommsException {
        channels.clear();
        filters.clear();
    }

    private void initDeviceConnection() throws VehicleCommsException {
        try {
            // Any failure, including a ClassCastException from the cast, is wrapped as a
            // VehicleCommsException.
            vehicleConnection = (VehicleConnection<?>) commandInvoker.invoke(new GetVehicleConnection(DeviceConnection.class, false));
            deviceConnection = vehicleConnection.getDeviceConnection();
        } catch (Exception e) {
            final String message = "Unable to obtain device connection";
            LOG.error(message, e);
            throw new VehicleCommsException(message, e);
        }
    }

    private Protocol getProtocol(VehicleNetwork protocol) {
        // HS and any network not listed map to ISO15765; HS2 and MS use ISO15765_PS, HS_CAN uses
        // raw CAN, and HS2_CAN and MS_CAN use CAN_PS.
        switch (protocol) {
            case HS2:
            case MS:
                return Protocol.ISO15765_PS;
            case HS_CAN:
                return Protocol.CAN;
            case HS2_CAN:
            case MS_CAN:
                return Protocol.CAN_PS;
            case HS:
            default:
                return Protocol.ISO15765;
        }
    }

    @Override
    public void notify(VehicleConnectionNotification value) {
        // Only a DISCONNECTED state clears the maps; other connection states are ignored.
        if (value.getConnectionState() == VehicleConnectionNotification.ConnectionState.DISCONNECTED) {
            try {
                dispose();
            } catch (VehicleCommsException e) {
                // The failure is logged and dropped because notify declares no checked exception
                // to pass it on.
                LOG.info("Error disposing", e);
            }
            LOG.debug("Vehicle Connection Notification: {}", value.getVehicleEventCode().name());
        }
    }

    public void disconnect(VehicleNetwork protocol) throws VehicleCommsException {
        Channel channel = channels.get(protocol);
        // An unknown network is a no-op.
        if (channel != null) {
            try {
                channel.disconnect();
            } catch (J2534Exception e) {
                LOG.error("Error disconnecting channel", e);
                throw new VehicleCommsException("Error disconnecting channel", e);
            }
            // Entries are removed only after the device closes the channel; on failure the channel
            // and its filters stay in the maps.
            channels.remove(protocol);
            // The trailing dash keeps one network's prefix from matching a network whose name
            // merely starts the same way.
            filters.keySet().removeIf(filterKey -> filterKey.startsWith(protocol.toString() + "-"));
        }
    }

    public void activate() throws VehicleCommsException {
        // Always throws; J2534 channels have no activation step here.
        throw new VehicleCommsException("Not supported for J2534");
    }

    public void deactivate() throws VehicleCommsException {
        throw new VehicleCommsException("Not supported for J2534");
    }

    /**
     * Synchronized because every read shares passThruMsgBuffer. Returns true when the first
     * message is TX_DONE or the last kept message had START_OF_MESSAGE; e.g. [TX_DONE, data] first
     * sets true at the confirmation, then the data frame without START_OF_MESSAGE resets it to
     * false.
     */
    private synchronized boolean channelReadMessages(VehicleNetwork protocol, int numberOfMessages, int timeout, List<VehicleMessage> messages)
            throws VehicleCommsException {

        boolean bRetry = false;

        if (numberOfMessages > passThruMsgBuffer.capacity()) {
            LOG.error("Number of messages {} exceeded buffer capacity", numberOfMessages);
        }

        passThruMsgBuffer.clear();
        int numMessagesRead = readMsg(protocol, timeout, passThruMsgBuffer);
        if (numMessagesRead > 0) {
            passThruMsgBuffer.flip();
            for (int i = 0; i < numMessagesRead; i++) {
                final PassThruMsg msg = passThruMsgBuffer.get();
                if (msg != null) {
                    FlagSet<RxStatus> rxStatus = msg.getRxStatus();
                    if ((i == 0) && rxStatus.contains(RxStatus.TX_DONE)) {
                        bRetry = true;
                    }
                    // Messages without a protocol are skipped here, while readMessages keeps them.
                    if (msg.getProtocol() != null && !rxStatus.contains(RxStatus.TX_DONE)) {
                        bRetry = rxStatus.contains(RxStatus.START_OF_MESSAGE);
                        logReadMsgPassThru(msg);
                        messages.add(new VehicleMessage(protocol, msg.getData(), msg.getTimestampLong()));
                    }
                }
            }
        }

        return bRetry;
    }

    private void logReadMsgPassThru(final PassThruMsg msg) {
        if (COMMS.isDebugEnabled() && msg.getProtocol() != null) {
            COMMS.debug(msg.doRender());
        }
    }

    /**
     * Any J2534 error other than ERR_TIMEOUT is wrapped; a timeout returns 0, so callers see it as
     * an empty read.
     */
    private int readMsg(VehicleNetwork protocol, int timeout, Buffer<PassThruMsg> msgs) throws VehicleCommsException {
        int numMsgsRead = 0;
        try {
            Channel channel = channels.get(protocol);
            numMsgsRead = channel.readMsgs(msgs, timeout);
        } catch (J2534Exception e) {
            if (ErrorCode.ERR_TIMEOUT.getCode() != e.getErrorCode()) {
                if (ErrorCode.ERR_DEVICE_NOT_CONNECTED.getCode() == e.getErrorCode()) {
                    dispose();
                }
                throw new VehicleCommsException("Error reading messages", e);
            }
        }
        return numMsgsRead;
    }

    /**
     * The first read decides whether to retry at all, the second always uses timeout, and from the
     * third on retryTimeOut applies until a read returns false, all appending to one list. If the
     * first read returns false, only one read happens.
     */
    public List<VehicleMessage> readMessagesWithRetry(VehicleNetwork protocol, int numberOfMessages,
                                                      int timeout, int retryTimeOut) throws
            VehicleCommsException {
        if (!channels.containsKey(protocol)) {
            throw new VehicleCommsException("Channel for specified protocol does not exist");
        }

        final List<VehicleMessage> messages = new ArrayList<>();
        if (channelReadMessages(protocol, numberOfMessages, timeout, messages)) {
            channelReadMessages(protocol, numberOfMessages, timeout, messages);
            boolean retry = true;
            while (retry) {
                retry = channelReadMessages(protocol, numberOfMessages, retryTimeOut, messages);
            }
        }

        return messages;
    }

    public void setVehicleManufacturer(VehicleManufacturer vehicleManufacturer) {
        this.vehicleManufacturer = vehicleManufacturer;
    }

    /**
     * Returns the four-byte response id to filter on. With no manufacturer or a non-VW one, 0x7E0
     * gives 0x7E8, and 0x70E always gives 0x70E + 106 = 0x778. For VW, an 11-bit id outside
     * 0x7E0..0x7E7 such as 0x710 gives 0x77A. VW ids of more than four decimal digits get 0x20000
     * added, except the two fixed ids mapped directly.
     */
    private byte[] determinePatternData(final int messageId) {
        if (vehicleManufacturer == null && messageId != 0x70E) {
            return ByteBuffer.allocate(4).putInt(messageId + 8).array();
        } else if (messageId == 0x70E) {
            return ByteBuffer.allocate(4).putInt(messageId + 106).array();
        } else if ((messageId < 0x7e0 || messageId > 0x7e7) && vehicleManufacturer == VehicleManufacturer.VW) {
            if (is29BitNode(String.valueOf(messageId).length()) && messageId == 0x17F40028) {
                return ByteBuffer.allocate(4).putInt(0x17F62800).array();
            } else if (is29BitNode(String.valueOf(messageId).length()) && messageId == 0x17F40029) {
                return ByteBuffer.allocate(4).putInt(0x17F62900).array();
            } else if (is29BitNode(String.valueOf(messageId).length())) {
                return ByteBuffer.allocate(4).putInt(messageId + 0x20000).array();
            } else {
                return ByteBuffer.allocate(4).putInt(messageId + 106).array();
            }
        } else {
            return ByteBuffer.allocate(4).putInt(messageId + 8).array();
        }
    }

    /**
     * Counts decimal digits, not bits: 11-bit ids stop at 2047, which has four digits, so only ids
     * of 10000 and above count, and only for VW.
     */
    private boolean is29BitNode(final int nodeAddressLength) {
        return nodeAddressLength > 4 && vehicleManufacturer == VehicleManufacturer.VW;
    }

    /**
     * True unless the first two data bytes are both zero, read from their text form; e.g. {0, 0,
     * 7, -32} renders "[0, 0, 7, -32]", whose characters 1 to 4 are "0, 0", so the result is
     * false.
     */
    private boolean is29BitNode(final VehicleMessage msg) {
        return !Arrays.toString(msg.getData()).substring(1, 5).equals("0, 0");
    }

    /**
     * Takes effect for later writes and filter starts; filters already on the device keep their
     * flags.
     */
    public void setIs29bitNode(boolean is29bitNode) {
        this.is29bitNode = is29bitNode;
    }
}
