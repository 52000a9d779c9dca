package stubs.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melbevan.dsp.domain.vehicle.apps.readvin.exceptions.DeviceNotConnectedException;
import com.melbevan.etis.runtime.vci.j2534.api.device.DeviceConnection;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.services.deviceconnection.ReadVinHelper;
import com.melbevan.otx.services.deviceconnection.VehicleConnection;
import com.melbevan.otx.services.deviceconnection.command.GetVehicleConnection;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;

import stubs.vehicle.SimulatedVehicle;

/** The registered ReadVinHelper reads the VIN of the simulated vehicle. */
class ReadVinJobTest {
    private static final String VIN = "1FMCU9G67LUA00005";
    private static final String OTHER = "1FMCU9G67LUA00006";
    @TempDir
    Path dir;
    private BundleContext context;

    @AfterEach
    void stop() {
        Launcher.stop();
    }

    private ReadVinHelper start(String modules) throws Exception {
        context = Launcher.start(Files.writeString(dir.resolve("vehicle.json"),
                ("{'vin': '" + VIN + "', 'manufacturer': 'FORD', 'modules': [" + modules + "]}").replace('\'', '"')));
        return service(ReadVinHelper.class);
    }

    private static String module(String address, String name, String vin) {
        return "{'address': '" + address + "', 'network': 'HS1', 'name': '" + name + "', 'specificationCategory': 'GGDS',"
                + " 'dids': {'F190': '" + HexFormat.of().formatHex(vin.getBytes()) + "'}}";
    }

    private <T> T service(Class<T> type) {
        return context.getService(context.getServiceReference(type));
    }

    @Test
    void readsTheVinAndFailsOnceTheDeviceIsGone() throws Exception {
        ReadVinHelper helper = start(module("7E0", "PCM", VIN));
        assertEquals(VIN, helper.readVinFromVehicle());
        VehicleConnection<DeviceConnection> connection = service(CommandInvoker.class)
                .invoke(new GetVehicleConnection<>(DeviceConnection.class, false));
        assertEquals(VIN, helper.readVinFromVehicle(connection));
        assertEquals(VIN, helper.readVinFromVehicle(connection, OTHER));
        service(SimulatedVehicle.class).detach();
        assertThrows(DeviceNotConnectedException.class, helper::readVinFromVehicle);
    }

    @Test
    void ofTwoVinsTheOneOfTheVehicleIsChosen() throws Exception {
        assertEquals(VIN, start(module("7E0", "PCM", OTHER) + ", " + module("726", "BCM", VIN)).readVinFromVehicle());
    }

    @Test
    void noModuleAnsweringGivesNoVin() throws Exception {
        assertNull(start("").readVinFromVehicle());
    }
}
