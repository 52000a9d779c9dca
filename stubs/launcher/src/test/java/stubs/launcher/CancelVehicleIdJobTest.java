package stubs.launcher;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.services.vehicle.VehicleData;
import com.melbevan.otx.services.vehicle.VehicleIDService;
import com.melbevan.otx.services.vehicle.VehicleIDService.NetworkTestMode;
import com.melbevan.otx.services.vehicle.command.GetVehicleData;
import com.melbevan.otx.services.vehicle.exception.VehicleIDServiceException;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;

import stubs.vehicle.SimulatedVehicle;

/**
 * A cancel stops the identification thread wherever it is, possibly inside a class's static initializer,
 * which leaves that class unusable in this JVM: so it runs apart from the other identification jobs.
 */
class CancelVehicleIdJobTest {

    @AfterEach
    void stop() {
        Launcher.stop();
    }

    @Test
    void cancelStopsARunningIdentification(@TempDir Path dir) throws Exception {
        BundleContext context = VehicleIdJobTest.startVehicle(dir);
        VehicleIDService service = context.getService(context.getServiceReference(VehicleIDService.class));
        SimulatedVehicle vehicle = context.getService(context.getServiceReference(SimulatedVehicle.class));
        Thread caller = new Thread(() -> {
            try {
                service.performVehicleIDProcess(VehicleIdJobTest.VIN, NetworkTestMode.FULL);
            } catch (VehicleIDServiceException e) {
                // what the stopped thread last ran into may still reach its caller
            }
        });
        caller.start();
        // the identification is under way once the vehicle has seen its first VIN or DID reads
        long deadline = System.currentTimeMillis() + 10_000;
        while (vehicle.requestCount(0x09) + vehicle.requestCount(0x22) == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        service.cancelVehicleIDProcess();
        caller.join(10_000);
        assertFalse(caller.isAlive());
        VehicleData data = context.getService(context.getServiceReference(CommandInvoker.class)).invoke(new GetVehicleData());
        assertNull(data.getJournaledVehicle().getTopology().getVehicleCurrentDidList(), "no network test result");
    }
}
