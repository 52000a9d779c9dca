// The simulated pass-thru device: J2534 channels on the vehicle's CAN networks.
package stubs.vehicle;

import com.melbevan.etis.runtime.j2534.impl.msg.PassThruMsgImpl;
import com.melbevan.etis.runtime.j2534.win32.ChannelImpl;
import com.melbevan.etis.runtime.utils.io.Buffer;
import com.melbevan.etis.runtime.vci.j2534.api.ConfigItem;
import com.melbevan.etis.runtime.vci.j2534.api.ErrorCode;
import com.melbevan.etis.runtime.vci.j2534.api.J2534Exception;
import com.melbevan.etis.runtime.vci.j2534.api.device.DeviceConnection;
import com.melbevan.etis.runtime.vci.j2534.api.service.Channel;
import com.melbevan.etis.runtime.vci.j2534.api.service.MessageFilter;
import com.melbevan.etis.runtime.vci.j2534.api.service.enums.ChannelConfigFlag;
import com.melbevan.etis.runtime.vci.j2534.api.service.enums.ConfigParameter;
import com.melbevan.etis.runtime.vci.j2534.api.service.enums.FilterType;
import com.melbevan.etis.runtime.vci.j2534.api.service.enums.InputOutputControl;
import com.melbevan.etis.runtime.vci.j2534.api.service.enums.Protocol;
import com.melbevan.etis.runtime.vci.j2534.api.service.enums.RxStatus;
import com.melbevan.etis.runtime.vci.j2534.api.service.enums.TxFlags;
import com.melbevan.etis.runtime.vci.j2534.api.service.params.FlagSet;
import com.melbevan.etis.runtime.vci.j2534.api.service.params.PassThruMsg;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Opens simulated channels while the vehicle is attached and hands each written frame to the
 * vehicle on the network picked by pins and baud rate; every reply is then queued on each open
 * channel on that network whose filters pass it.
 */
final class J2534Device implements DeviceConnection {
    private static final long PINS_6_14 = 0x060E;
    private static final long PINS_3_11 = 0x030B;

    private final SimulatedVehicle vehicle;
    private final List<SimChannel> channels = new CopyOnWriteArrayList<>();

    J2534Device(SimulatedVehicle vehicle) {
        this.vehicle = vehicle;
    }

    @Override
    public Channel connect(Protocol protocol, FlagSet<ChannelConfigFlag> flags, long baudRate) throws J2534Exception {
        checkAttached();
        if (protocol == Protocol.ETHERNET_NDIS) {
            throw new J2534Exception(ErrorCode.ERR_NOT_SUPPORTED);
        }
        SimChannel channel = new SimChannel(protocol, baudRate);
        channels.add(channel);
        return channel;
    }

    /** The device is gone: its channels with it. */
    void lose() {
        channels.clear();
    }

    private void checkAttached() throws J2534Exception {
        if (!vehicle.isAttached()) {
            throw new J2534Exception(ErrorCode.ERR_DEVICE_NOT_CONNECTED);
        }
    }

    /** A channel; the network it reaches follows from protocol, baud rate and J1962 pins (pin-selectable protocols need pins set). */
    final class SimChannel extends ChannelImpl {
        private final Protocol protocol;
        private final long baudRate;
        private final List<Filter> filters = new CopyOnWriteArrayList<>();
        private final LinkedBlockingQueue<PassThruMsg> received = new LinkedBlockingQueue<>();

        SimChannel(Protocol protocol, long baudRate) {
            this.protocol = protocol;
            this.baudRate = baudRate;
        }

        @Override
        public Protocol getProtocol() {
            return protocol;
        }

        @Override
        public void ioControl(InputOutputControl control, ConfigItem[] items) throws J2534Exception {
            checkOpen();
            super.ioControl(control, items);
        }

        @Override
        public MessageFilter startFilter(FilterType type, PassThruMsg mask, PassThruMsg pattern, PassThruMsg flow)
                throws J2534Exception {
            checkOpen();
            if (mask.getData().length != 4 || pattern.getData().length != 4 || flow.getData().length != 4) {
                throw new J2534Exception(ErrorCode.ERR_INVALID_MSG);
            }
            // The filter type and the flow-control message are ignored, so every filter lets
            // matching frames through, whereas J2534 drops the frames a block filter matches.
            Filter filter = new Filter(mask.getData(), pattern.getData());
            filters.add(filter);
            return () -> {
                checkOpen();
                if (!filters.remove(filter)) {
                    throw new J2534Exception(ErrorCode.ERR_INVALID_FILTER_ID);
                }
            };
        }

        @Override
        public int writeMsgs(Buffer<PassThruMsg> buffer, long timeout) throws J2534Exception {
            checkOpen();
            int written = 0;
            for (int i = 0; i < buffer.capacity(); i++) {
                PassThruMsg msg = buffer.get(i);
                if (msg == null) {
                    continue;
                }
                byte[] data = msg.getData();
                if (data.length < 5 || msg.getProtocol() != protocol) {
                    throw new J2534Exception(ErrorCode.ERR_INVALID_MSG);
                }
                String network = network();
                if (network != null) {
                    boolean extended = msg.getTxFlags() != null && msg.getTxFlags().contains(TxFlags.CAN_29BIT_ID);
                    vehicle.send(network, ByteBuffer.wrap(data).getInt(), Arrays.copyOfRange(data, 4, data.length), extended,
                            (id, frame) -> channels.forEach(c -> c.receive(network, id, frame)));
                }
                written++;
            }
            return written;
        }

        /** Waits up to the timeout until the buffer is full; returns how many arrived, ERR_TIMEOUT when none did. */
        @Override
        public int readMsgs(Buffer<PassThruMsg> buffer, long timeout) throws J2534Exception {
            checkOpen();
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout);
            int count = 0;
            try {
                while (buffer.remaining() > 0) {
                    PassThruMsg msg = received.poll(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
                    if (msg == null) {
                        break;
                    }
                    buffer.put(msg);
                    count++;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            checkOpen();
            if (count == 0) {
                // Receiving nothing gives ERR_TIMEOUT even when the timeout is 0, whereas J2534
                // reports ERR_BUFFER_EMPTY in that case.
                throw new J2534Exception(ErrorCode.ERR_TIMEOUT);
            }
            return count;
        }

        @Override
        public void disconnect() throws J2534Exception {
            checkOpen();
            channels.remove(this);
        }

        private void receive(String network, int id, byte[] frame) {
            if (network.equals(network()) && filters.stream().anyMatch(f -> f.matches(frame))) {
                FlagSet<RxStatus> rxStatus = new FlagSet<>();
                if (id > 0x7FF) {
                    rxStatus.add(RxStatus.CAN_29BIT_ID);
                }
                received.add(new PassThruMsgImpl(protocol, rxStatus, new FlagSet<>(), System.nanoTime() / 1000,
                        frame.length, 0, frame));
            }
        }

        private String network() {
            Long pins = getConfig(ConfigParameter.J1962_PINS);
            boolean pinSelectable = protocol == Protocol.ISO15765_PS || protocol == Protocol.CAN_PS;
            long used = pins != null ? pins : pinSelectable ? 0 : PINS_6_14;
            if (used == PINS_3_11) {
                return baudRate == 125000 ? "MS" : baudRate == 500000 ? "HS2" : null;
            }
            return used == PINS_6_14 && baudRate == 500000 ? "HS" : null;
        }

        private void checkOpen() throws J2534Exception {
            checkAttached();
            if (!channels.contains(this)) {
                throw new J2534Exception(ErrorCode.ERR_INVALID_CHANNEL_ID);
            }
        }
    }

    /** A started filter: a received id passes when (id AND mask) equals (pattern AND mask). */
    private record Filter(byte[] mask, byte[] pattern) {
        boolean matches(byte[] frame) {
            for (int i = 0; i < 4; i++) {
                if ((frame[i] & mask[i]) != (pattern[i] & mask[i])) {
                    return false;
                }
            }
            return true;
        }
    }
}
