package stubs.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melbevan.dsp.domain.vehicle.VirtualNetwork;
import com.melbevan.dsp.domain.vehicle.apps.readvin.ReadVehicleIdentificationNumber;
import com.melbevan.dsp.domain.vehicle.apps.readvin.utils.SubmitReadVinUtils;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.j2534impl.J2534VehicleComms;
import com.melbevan.etis.runtime.apps.otx.utils.services.DtcService;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.services.vehicle.VehicleData;
import com.melbevan.otx.services.vehicle.VehicleIDService;
import com.melbevan.otx.services.vehicle.VehicleIDService.NetworkTestMode;
import com.melbevan.otx.services.vehicle.VinCheck;
import com.melbevan.otx.services.vehicle.command.GetCurrentVin;
import com.melbevan.otx.services.vehicle.command.GetVehicleData;
import com.melbevan.otx.services.vehicle.comms.VehicleCommsService;
import com.melbevan.otx.services.vehicle.exception.VehicleIDServiceException;
import com.melbevan.otx.services.vehicle.template.VehicleTemplate;
import com.melbevan.service.vehicle.topology.node.NodeResponse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;

/** Vehicle identification, VIN check, DTC service and module DIDs through the services 007 registers. */
class VehicleIdJobTest {
    static final String VIN = "1FMCU9G67LUA00008";
    /** The BCM comes from another vehicle. */
    private static final String OTHER_VIN = "1FMCU9G67LUA00009";
    private BundleContext context;

    @BeforeEach
    void start(@TempDir Path dir) throws Exception {
        context = startVehicle(dir);
    }

    /** Starts the program with the PCM, the BCM of another vehicle and a GWM in programming session, their master DID list in the folder. */
    static BundleContext startVehicle(Path dir) throws Exception {
        // VIN state an earlier program run in this JVM left in static fields
        ReadVehicleIdentificationNumber.setLastReadVin(null);
        SubmitReadVinUtils.resetReadVinSubmitted();
        // a master DID list that has the serial number DID F18C (the sample has none), ascii as the network test reads it
        Files.writeString(dir.resolve("mdl.xml"), ("<masterDidList><converter id='1'><ascii fill='0x00' justification='left'/></converter>"
                + did("D100", 7, "unsigned") + did("F188", 191, "ascii") + did("F18C", 127, "ascii") + did("F190", 135, "ascii")
                + "</masterDidList>").replace('\'', '"'));
        return Launcher.start(Files.writeString(dir.resolve("vehicle.json"), ("{'vin': '" + VIN + "', 'manufacturer': 'FORD', 'masterDidList': 'mdl.xml',"
                + " 'modules': [{'address': '7E0', 'network': 'HS1', 'name': 'PCM', 'specificationCategory': 'GGDS',"
                + " 'dids': {'D100': '01', 'F190': '" + hex(VIN) + "', 'F188': '" + hex("PCM-A") + "', 'F18C': '" + hex("SN-1") + "'},"
                + " 'dtcs': [{'code': '030100', 'status': '2F'}]},"
                + " {'address': '726', 'network': 'HS2', 'name': 'BCM', 'specificationCategory': 'GGDS',"
                + " 'dids': {'D100': '01', 'F190': '" + hex(OTHER_VIN) + "', 'F188': '" + hex("BCM-B") + "', 'F18C': '" + hex("SN-2") + "'},"
                + " 'dtcs': [{'code': 'C15500', 'status': '09'}]},"
                + " {'address': '74A', 'network': 'HS1', 'name': 'GWM', 'specificationCategory': 'GGDS',"
                + " 'dids': {'D100': '02', 'F188': '" + hex("GWM-A") + "'}}]}").replace('\'', '"')));
    }

    @AfterEach
    void stop() {
        Launcher.stop();
    }

    private static String did(String id, int msb, String type) {
        return "<did id='0x" + id + "' type='SINGLE_VALUE' size='" + (msb + 1) / 8 + "'><signal id='S" + id + "' type='" + type
                + "' msb='" + msb + "' lsb='0'" + (type.equals("ascii") ? " converter='1'" : "") + "/></did>";
    }

    private static String hex(String ascii) {
        return HexFormat.of().formatHex(ascii.getBytes());
    }

    private <T> T service(Class<T> type) {
        return context.getService(context.getServiceReference(type));
    }

    private VehicleData vehicleData() {
        return service(CommandInvoker.class).invoke(new GetVehicleData());
    }

    /** The vehicle's read current DID list: module address to DID to value. */
    private Map<Integer, Map<String, String>> readDidList() throws Exception {
        Set<NodeResponse> vrcdl = vehicleData().getJournaledVehicle().getTopology().getVehicleCurrentDidList();
        Map<Integer, Map<String, String>> modules = new TreeMap<>();
        for (NodeResponse node : vrcdl) {
            modules.put(node.getNode().getAddress(), node.getDidResponses().stream().filter(d -> d.getResponse() != null)
                    .collect(Collectors.toMap(d -> d.getDid().getIdentifier(), d -> d.getResponse().getResponseAsString(),
                            (a, b) -> a, TreeMap::new)));
        }
        return modules;
    }

    /** Writes DIDs on the PCM, as after a module change the vehicle data does not know of. */
    private void writePcmDids(String... didAndValue) throws Exception {
        J2534VehicleComms j2534 = service(J2534VehicleComms.class);
        j2534.connect(VehicleNetwork.HS);
        j2534.startMessageFilter(VehicleNetwork.HS, 0x7E0);
        for (String write : didAndValue) {
            j2534.writeMessages(List.of(new VehicleMessage(VehicleNetwork.HS, HexFormat.of().parseHex("000007E02E" + write))));
            j2534.readMessagesWithRetry(VehicleNetwork.HS, 1, 100, 600);
        }
    }

    @Test
    void identifiesTheVehicleOfItsVin() throws Exception {
        VehicleIDService service = service(VehicleIDService.class);
        writePcmDids("F188" + hex("PCM-Z"));
        service.performVehicleIDProcess(VIN, NetworkTestMode.LIGHT);
        assertEquals(VIN, service(CommandInvoker.class).invoke(new GetCurrentVin()));
        assertEquals(Set.of(0x7E0, 0x726, 0x74A), VirtualNetwork.getInstance().getModules().stream()
                .map(m -> m.getAddress()).collect(Collectors.toSet()));
        assertTrue(SubmitReadVinUtils.isReadVinSubmitted(), "the BCM's other VIN was submitted");
        // a light test reads no DIDs: the PCM keeps the part number of the vehicle data
        assertEquals("PCM-A", readDidList().get(0x7E0).get("F188"));

        service.performVehicleIDProcess(VIN, NetworkTestMode.FULL);
        assertEquals(Map.of("D100", "01", "F188", "PCM-Z", "F18C", "SN-1", "F190", VIN), readDidList().get(0x7E0));
        assertEquals(OTHER_VIN, readDidList().get(0x726).get("F190"));
        // the state follows each module's D100; the GWM's DIDs are not read in programming session
        assertEquals(List.of("defaultSession true", "programmingSession false"), Stream.of(0x7E0, 0x74A).map(VirtualNetwork.getInstance()::getModule)
                .map(m -> m.getModuleState() + " " + m.getDataIdentifier(0xF188).isResponseReceived()).toList());

        writePcmDids("F188" + hex("PCM-Y"));
        service.performVehicleIDProcess(VIN, NetworkTestMode.SOFTWARE_UPDATE);
        assertEquals("PCM-Y", readDidList().get(0x7E0).get("F188"));

        VehicleIDServiceException e = assertThrows(VehicleIDServiceException.class,
                () -> service.performVehicleIDProcess(OTHER_VIN, NetworkTestMode.FULL));
        assertTrue(e.getCause().getMessage().contains(OTHER_VIN));
    }

    @Test
    void identifiesTheVehicleFromATemplate() throws Exception {
        service(VehicleIDService.class).performVehicleIDProcess(new VehicleTemplate(), NetworkTestMode.FULL);
        assertEquals(VIN, service(CommandInvoker.class).invoke(new GetCurrentVin()));
        assertEquals(VIN, vehicleData().getVehicle().getVin().getVin());
        assertEquals("BCM-B", readDidList().get(0x726).get("F188"));
    }

    @Test
    void checksTheVinAgainstTheVehicle() {
        VinCheck vinCheck = service(VinCheck.class);
        assertTrue(vinCheck.isVinCheckMandatory());
        vinCheck.setVinCheckRequired(false);
        assertFalse(vinCheck.isVinCheckMandatory());
        vinCheck.performReadAndCompareVin(VIN);
        assertEquals(VIN, service(CommandInvoker.class).invoke(new GetCurrentVin()));
        assertTrue(SubmitReadVinUtils.isReadVinSubmitted(), "the BCM's other VIN was submitted");
    }

    @Test
    void readsAndClearsAllDtcs() throws Exception {
        DtcService dtcService = service(DtcService.class);
        assertEquals(Set.of("7e0 dtc_0301 2F", "726 dtc_C155 09"), dtcService.readAllDtcs().stream()
                .map(d -> d.getNodeAddress() + " " + d.getDTCId() + " " + d.getDTCStatusBit()).collect(Collectors.toSet()));
        dtcService.clearAllDtcs();
        assertEquals(List.of(), dtcService.readAllDtcs());
    }

    @Test
    void readsModuleDidsIntoTheReadDidList() throws Exception {
        writePcmDids("F18C" + hex("SN-3"), "F188" + hex("PCM-Z"));
        VehicleCommsService comms = service(VehicleCommsService.class);
        comms.readSerialNumbers();
        assertEquals(Map.of("D100", "01", "F188", "PCM-A", "F18C", "SN-3", "F190", VIN), readDidList().get(0x7E0));
        assertEquals("SN-2", readDidList().get(0x726).get("F18C"));

        comms.readModulesData(List.of(0x7E0));
        assertEquals("PCM-Z", readDidList().get(0x7E0).get("F188"));
    }
}
