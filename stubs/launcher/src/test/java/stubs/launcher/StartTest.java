package stubs.launcher;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.melbevan.dsp.domain.vehicle.comms.doipimpl.DoIPVehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.j2534impl.J2534VehicleComms;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;

/** The launcher starts every built folder, and each registers its services. */
class StartTest {

    @AfterEach
    void stop() {
        Launcher.stop();
    }

    @Test
    void everyBuiltFolderRegistersItsServices(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("vehicle.json"), "{\"vin\": \"1FMCU9G67LUA00002\", \"manufacturer\": \"FORD\","
                + " \"modules\": [{\"address\": \"7E0\", \"network\": \"HS1\", \"name\": \"PCM\", \"specificationCategory\": \"GGDS\","
                + " \"dids\": {\"F190\": \"31464D4355394736374C55413030303032\"}}]}");
        BundleContext context = Launcher.start(file);
        for (Class<?> service : new Class<?>[] {J2534VehicleComms.class, DoIPVehicleComms.class}) {
            assertNotNull(context.getServiceReference(service), service.getSimpleName());
        }
    }
}
