package stubs.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.command.GetVehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.doipimpl.DoIPVehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.comms.j2534impl.J2534VehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.uds.NegativeResponseCode;
import com.melbevan.etis.runtime.services.vehicle.comms.core.impl.CommsCoreImplPlugin;
import com.melbevan.otx.command.invoker.CommandInvoker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;

import stubs.vehicle.SimulatedVehicle;

/** A UDS request and its reply through the registered J2534 and DoIP comms. */
class VehicleCommsJobTest {
    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    private static final String VIN = HEX.formatHex("1FMCU9G67LUA00003".getBytes());
    private BundleContext context;

    @BeforeEach
    void start(@TempDir Path dir) throws Exception {
        context = Launcher.start(Files.writeString(dir.resolve("vehicle.json"), ("{'vin': '1FMCU9G67LUA00003', 'manufacturer': 'FORD',"
                + " 'modules': [{'address': '7E0', 'network': 'HS1', 'name': 'PCM', 'specificationCategory': 'GGDS',"
                + " 'dids': {'F190': '" + VIN + "', 'F188': '4142'}, 'pending': {'22F188': 2}},"
                + " {'address': '733', 'network': 'MS_CAN', 'name': 'HVAC', 'specificationCategory': 'GGDS', 'dids': {'F111': '0102'}},"
                + " {'address': '1010', 'network': 'DOIP', 'name': 'GWM', 'specificationCategory': 'GGDS', 'dids': {'F190': '"
                + VIN + "'}}]}").replace('\'', '"')));
    }

    @AfterEach
    void stop() {
        Launcher.stop();
    }

    private <T> T service(Class<T> type) {
        return context.getService(context.getServiceReference(type));
    }

    private static List<VehicleMessage> request(VehicleNetwork network, String hex) {
        return List.of(new VehicleMessage(network, HEX.parseHex(hex)));
    }

    private static String hex(List<VehicleMessage> replies) {
        return replies.stream().map(m -> HEX.formatHex(m.getData())).reduce("", (a, b) -> a + " " + b).trim();
    }

    @Test
    void j2534RequestsOnHsAndMsUntilDisconnected() throws Exception {
        J2534VehicleComms comms = service(J2534VehicleComms.class);
        comms.connect(VehicleNetwork.HS);
        comms.connect(VehicleNetwork.MS);
        comms.startMessageFilter(VehicleNetwork.HS, 0x7E0);
        comms.startMessageFilter(VehicleNetwork.MS, 0x733);

        assertSame(comms, service(CommandInvoker.class).invoke(new GetVehicleComms()));
        comms.writeMessages(List.of(new VehicleMessage(VehicleNetwork.HS, HEX.parseHex("18DA10F13E00")),
                new VehicleMessage(VehicleNetwork.HS, HEX.parseHex("000007E022F190"))));
        assertEquals("000007E862F190" + VIN, hex(comms.readMessagesWithRetry(VehicleNetwork.HS, 10, 100, 600)));
        comms.writeMessages(request(VehicleNetwork.MS, "0000073322F111"));
        assertEquals("0000073B62F1110102", hex(comms.readMessagesWithRetry(VehicleNetwork.MS, 10, 100, 600)));
        comms.disconnect(VehicleNetwork.MS);
        comms.connect(VehicleNetwork.MS);
        comms.startMessageFilter(VehicleNetwork.MS, 0x733);
        comms.writeMessages(request(VehicleNetwork.MS, "0000073322F111"));
        assertEquals("0000073B62F1110102", hex(comms.readMessagesWithRetry(VehicleNetwork.MS, 10, 100, 600)));
        comms.stopMessageFilter(VehicleNetwork.MS, 0x733);

        comms.writeMessages(request(VehicleNetwork.HS, "000007E022F188"));
        List<VehicleMessage> replies = new ArrayList<>();
        for (int reads = 0; reads < 10 && (replies.isEmpty() || replies.get(replies.size() - 1).getNegativeResponseCode()
                == NegativeResponseCode.requestCorrectlyReceivedResponsePending); reads++) {
            replies.addAll(comms.readMessagesWithRetry(VehicleNetwork.HS, 10, 100, 600));
        }
        assertEquals("000007E87F2278 000007E87F2278 000007E862F1884142", hex(replies));
        comms.disconnect();

        comms.connect(VehicleNetwork.HS);
        SimulatedVehicle vehicle = service(SimulatedVehicle.class);
        vehicle.detach();
        vehicle.attach();
        assertEquals("Channel for specified protocol does not exist",
                assertThrows(VehicleCommsException.class, () -> comms.readMessages(VehicleNetwork.HS, 10, 100)).getMessage());
    }

    @Test
    void doipRequestToOneEcu() throws Exception {
        DoIPVehicleComms comms = service(DoIPVehicleComms.class);
        comms.activate();
        comms.connect(VehicleNetwork.DOIP);
        comms.startMessageFilter(VehicleNetwork.DOIP, 0x1010);
        comms.writeMessages(request(VehicleNetwork.DOIP, "0000101022F190"));
        assertEquals("0000101062F190" + VIN, hex(comms.readMessagesWithRetry(VehicleNetwork.DOIP, 10, 50, 200)));
        comms.deactivate();
        assertFalse(CommsCoreImplPlugin.isDoIPActivated());
        comms.disconnect();
    }
}
