package stubs.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.services.vehicle.TesterAccessInterfaceService;
import com.melbevan.otx.services.vehicle.command.SelectVehicle;
import com.melbevan.service.vehicle.topology.node.NetworkProtocol;
import com.melbevan.service.vehicle.topology.node.NetworkType;
import com.melbevan.service.vehicle.topology.node.TesterAccessInterface;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;

/** The registered tester access interface service names the pins and network of a node of the selected vehicle. */
class TesterAccessInterfaceJobTest {

    @AfterEach
    void stop() {
        Launcher.stop();
    }

    @Test
    void interfaceFollowsTheNodesNetwork(@TempDir Path dir) throws Exception {
        BundleContext context = Launcher.start(Files.writeString(dir.resolve("vehicle.json"), ("{'vin': '1FMCU9G67LUA00029',"
                + " 'manufacturer': 'FORD', 'modules': [{'address': '7E0', 'network': 'HS1', 'name': 'PCM',"
                + " 'specificationCategory': 'GGDS', 'dids': {'F188': '4142'}}, {'address': '726', 'network': 'HS2',"
                + " 'name': 'BCM', 'specificationCategory': 'GGDS', 'dids': {'F188': '4344'}}]}").replace('\'', '"')));
        CommandInvoker invoker = context.getService(context.getServiceReference(CommandInvoker.class));
        invoker.invoke(new SelectVehicle("1FMCU9G67LUA00029"));
        TesterAccessInterfaceService service =
                context.getService(context.getServiceReference(TesterAccessInterfaceService.class));

        List<TesterAccessInterface> bcm = service.getTesterAccessInterface(0x726);
        assertEquals(1, bcm.size());
        assertEquals(NetworkType.HS2, bcm.get(0).getNetworkType());
        assertEquals(NetworkProtocol.CAN, bcm.get(0).getNetworkProtocol());
        assertEquals(Set.of(3, 11), bcm.get(0).getPins());
        assertEquals(Set.of(6, 14), service.getTesterAccessInterface(0x7E0).get(0).getPins());
    }
}
