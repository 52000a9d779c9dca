// The simulated vehicle with a pass-thru device plugged in: the ECUs of a vehicle file behind a J2534 DeviceConnection and a DoIP multiplexer.
package stubs.vehicle;

import com.melbevan.etis.runtime.services.vehicle.comms.core.impl.CommsCoreImplPlugin;
import com.melbevan.etis.runtime.vci.j2534.api.device.DeviceConnection;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

public class SimulatedVehicle {
    static final String DOIP = "DOIP";
    static final int DOIP_FUNCTIONAL = 0xE400;

    private final List<Ecu> ecus = new ArrayList<>();
    private final boolean vw;
    private final boolean meb;
    private final J2534Device j2534 = new J2534Device(this);
    private final DoipDevice doip = new DoipDevice(this);
    private final List<Runnable> detachListeners = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "simulated-vehicle");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean attached = true;
    private final Map<Integer, AtomicInteger> requestCounts = new ConcurrentHashMap<>();

    /** Builds the ECUs and makes the DoIP multiplexer the one CommsCoreImplPlugin hands out. */
    public SimulatedVehicle(VehicleFile file) {
        for (ModuleData module : file.modules) {
            ecus.add(new Ecu(module, file.vin));
        }
        vw = "VW".equalsIgnoreCase(file.manufacturer);
        meb = file.meb;
        CommsCoreImplPlugin.setMultiplexerFactory(doip);
    }

    public DeviceConnection getDeviceConnection() {
        return j2534;
    }

    public boolean isAttached() {
        return attached;
    }

    /** Unplugs the device: open channels are lost and every call fails until attach(); then runs the detach listeners. */
    public void detach() {
        attached = false;
        j2534.lose();
        doip.lose();
        detachListeners.forEach(Runnable::run);
    }

    public void attach() {
        attached = true;
    }

    /** A listener run on detach(), e.g. to push the VEHICLE_CONNECTION notification. */
    public void onDetach(Runnable listener) {
        detachListeners.add(listener);
    }

    boolean hasEcu(String network, int address) {
        return ecus.stream().anyMatch(e -> e.address == address && bus(e.module.network).equals(network));
    }

    /** The bus a topology network is reached on, as the project maps it: HS2, MS1 and HS3 share the HS2 bus. */
    private static String bus(String network) {
        switch (network) {
            case "HS1":
            case "HS_CAN":
                return "HS";
            case "HS2":
            case "MS1":
            case "HS3":
                return "HS2";
            case "MS_CAN":
                return "MS";
            default:
                return network;
        }
    }

    /**
     * Hands a request to the ECUs it addresses on the network: one ECU, or all of them for a functional id.
     * On CAN, extended (29-bit) requests reach only ECUs with 29-bit ids (null: any). Each answer goes to the
     * sink as (reply id, [4-byte reply id][payload]) after its delay; answers without delay before this returns.
     */
    void send(String network, int target, byte[] payload, Boolean extended, BiConsumer<Integer, byte[]> sink) {
        requestCounts.computeIfAbsent(payload[0] & 0xFF, sid -> new AtomicInteger()).incrementAndGet();
        boolean functional = target == 0x7DF || target == DOIP_FUNCTIONAL || vw && target == 0x700;
        for (Ecu ecu : ecus) {
            if (!bus(ecu.module.network).equals(network) || !(functional || ecu.address == target)
                    || extended != null && extended != ecu.address > 0x7FF) {
                continue;
            }
            int replyId = replyId(ecu);
            for (Ecu.Reply reply : ecu.handle(payload, functional)) {
                byte[] frame = ByteBuffer.allocate(4 + reply.payload().length).putInt(replyId).put(reply.payload()).array();
                if (reply.delayMs() == 0) {
                    sink.accept(replyId, frame);
                } else {
                    timer.schedule(() -> {
                        if (attached) {
                            sink.accept(replyId, frame);
                        }
                    }, reply.delayMs(), TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    /** How many requests with this service id were sent to the vehicle so far. */
    public int requestCount(int sid) {
        AtomicInteger count = requestCounts.get(sid);
        return count == null ? 0 : count.get();
    }

    private int replyId(Ecu ecu) {
        int a = ecu.address;
        if (DOIP.equals(ecu.module.network)) {
            return a;
        }
        if (a == 0x70E) {
            return 0x778;
        }
        if (vw && (a < 0x7E0 || a > 0x7E7)) {
            if (meb && (a == 0x17F40028 || a == 0x17F40029)) {
                return 0x17F60000 | (a & 0xFF) << 8;
            }
            return a > 0x7FF ? a + 0x20000 : a + 0x6A;
        }
        return a + 8;
    }
}
