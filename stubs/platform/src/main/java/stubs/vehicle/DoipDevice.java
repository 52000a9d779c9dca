// The simulated DoIP multiplexer: one multiplexer and physical channel, logical channels per ECU and per functional group.
package stubs.vehicle;

import com.melbevan.etis.runtime.vci.j2534.api.device.DeviceConnection;
import com.melbevan.etis.runtime.vci.j2534.api.service.enums.Protocol;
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

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class DoipDevice implements MultiplexerFactory, Multiplexer, PhysicalChannel {
    private static final int TESTER = 0xE80;

    private final SimulatedVehicle vehicle;
    private final Map<Endpoint, Logical> channels = new ConcurrentHashMap<>();

    DoipDevice(SimulatedVehicle vehicle) {
        this.vehicle = vehicle;
    }

    @Override
    public Multiplexer getMultiplexer(DeviceConnection deviceConnection, Protocol protocol) {
        checkAttached();
        if (deviceConnection != vehicle.getDeviceConnection() || protocol != Protocol.ETHERNET_NDIS) {
            throw new IllegalArgumentException("No multiplexer for " + protocol + " on " + deviceConnection);
        }
        return this;
    }

    @Override
    public PhysicalChannel getPhysicalChannel(VciChannelRequirements requirements) {
        checkAttached();
        if (requirements.getProtocol() != Protocol.ETHERNET_NDIS) {
            throw new IllegalArgumentException("Not a DoIP channel: " + requirements.getProtocol());
        }
        return this;
    }

    /** A new logical channel; null for a physical node that is no ECU on the DoIP network. */
    @Override
    public LogicalChannel getLogicalChannel(Endpoint endpoint) {
        checkAttached();
        Logical channel;
        if (endpoint instanceof FunctionalGroup group) {
            channel = new Logical(group.getAddress());
            group.getResponders().forEach(node -> channel.responders.add(ecu(node)));
        } else {
            int ecu = ecu((PhysicalNode) endpoint);
            if (!vehicle.hasEcu(SimulatedVehicle.DOIP, ecu)) {
                return null;
            }
            channel = new Logical(ecu);
        }
        channels.put(endpoint, channel);
        return channel;
    }

    @Override
    public void activateRouting(Endpoint endpoint) {
        checkAttached();
        Logical channel = channels.get(endpoint);
        if (channel == null) {
            throw new IllegalStateException("No logical channel for the endpoint");
        }
        channel.routed = true;
    }

    void lose() {
        channels.clear();
    }

    private void checkAttached() {
        if (!vehicle.isAttached()) {
            throw new IllegalStateException("Device not connected");
        }
    }

    /** Callers build a node as (ECU, tester) or (tester, ECU). */
    private static int ecu(PhysicalNode node) {
        return node.getFirst() == TESTER ? node.getSecond() : node.getFirst();
    }

    /** An answer goes to every routed functional channel listing its ECU, else to the ECU's own channel. */
    private void deliver(int ecu, byte[] frame) {
        MuxMessage message = new MuxMessage(frame, new FlagSet<>());
        boolean grouped = false;
        for (Logical channel : channels.values()) {
            if (channel.routed && channel.address == SimulatedVehicle.DOIP_FUNCTIONAL && channel.responders.contains(ecu)) {
                channel.queue.add(message);
                grouped = true;
            }
        }
        if (!grouped) {
            channels.values().stream().filter(c -> c.routed && c.address == ecu).forEach(c -> c.queue.add(message));
        }
    }

    private final class Logical implements LogicalChannel {
        private final int address;
        private final Set<Integer> responders = ConcurrentHashMap.newKeySet();
        private final MessageQueue queue = new MessageQueue();
        private volatile boolean routed;

        Logical(int address) {
            this.address = address;
        }

        @Override
        public void setDoIPGatewayAddress(int gatewayAddress) {
            // Every ECU is reached directly.
        }

        @Override
        public void addFunctionalResponseNode(int testerAddress, int ecuAddress) {
            responders.add(testerAddress == TESTER ? ecuAddress : testerAddress);
        }

        @Override
        public void enque(PassThruMsg message, long timeout, long p2, long p2Star, long maxWait) {
            checkAttached();
            if (!routed || !channels.containsValue(this)) {
                throw new IllegalStateException("Logical channel " + Integer.toHexString(address) + " is not open");
            }
            byte[] data = message.getData();
            int target = data.length < 5 ? -1 : ByteBuffer.wrap(data).getInt();
            if (target != address) {
                throw new IllegalArgumentException("Message for " + Integer.toHexString(target) + " on channel "
                        + Integer.toHexString(address));
            }
            vehicle.send(SimulatedVehicle.DOIP, target, Arrays.copyOfRange(data, 4, data.length), null, DoipDevice.this::deliver);
        }

        @Override
        public MessageQueue getReceiveQueue() {
            return queue;
        }

        @Override
        public void close() {
            channels.values().remove(this);
        }
    }
}
