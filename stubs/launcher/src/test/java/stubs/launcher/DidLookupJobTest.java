package stubs.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melbevan.dsp.domain.vehicle.data.api.impl.DefaultVehicleDataService;
import com.melbevan.dsp.domain.vehicle.data.module.did.EnumeratedDidParameter;
import com.melbevan.dsp.domain.vehicle.data.module.did.NumericDidParameter;
import com.melbevan.dsp.domain.vehicle.module.did.DataIdentifier;
import com.melbevan.dsp.domain.vehicle.module.did.DidDataProvider;
import com.melbevan.dsp.domain.vehicle.module.did.Subfield;
import com.melbevan.etis.runtime.mdl.resolver.MdlResolverFactory;
import com.melbevan.otx.api.complextool.command.GetSignal;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.services.user.config.SignalId;
import com.melbevan.otx.services.vehicle.comms.DIDCommsService;
import com.melbevan.otx.services.vehicle.comms.model.DID;
import com.melbevan.otx.services.vehicle.command.SelectVehicle;
import com.melbevan.otx.services.vehicle.model.Signal;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;

/** DID look-up in the vehicle's master DID list through the DID data provider. */
class DidLookupJobTest {

    @AfterEach
    void stop() {
        Launcher.stop();
    }

    @Test
    void didsSignalsAndToolParametersComeFromTheMasterDidList(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("mdl.xml"), "<masterDidList>"
                + "<converter id='7'><numeric numerator='1' denominator='4' units='rpm'/></converter>"
                + "<converter id='8'><enum value='0x01' description='On' key='state.on'/></converter>"
                + "<did id='0x0123' type='PACKETED'>"
                + "<signal id='SPEED' type='unsigned' msb='15' lsb='8' converter='7'>"
                + "<tool id='T1'><parameter id='UNITS_RAW' type='STRING' value='rpm'/></tool></signal>"
                + "<signal id='MODE' type='enumerated' msb='7' lsb='0' converter='8'/></did>"
                + "<did id='0x0124' type='SINGLE_VALUE'><signal id='OFFSET' type='signed' msb='15' lsb='0' converter='7'/></did></masterDidList>");
        BundleContext context = Launcher.start(Files.writeString(dir.resolve("vehicle.json"), ("{'vin': '1FMCU9G67LUA00027',"
                + " 'manufacturer': 'FORD', 'masterDidList': 'mdl.xml', 'modules': [{'address': '7E0', 'network': 'HS1',"
                + " 'name': 'PCM', 'specificationCategory': 'GGDS', 'dids': {'0123': '1201'}}]}").replace('\'', '"')));
        CommandInvoker invoker = context.getService(context.getServiceReference(CommandInvoker.class));
        invoker.invoke(new SelectVehicle("1FMCU9G67LUA00027"));
        DidDataProvider provider = new DefaultVehicleDataService(invoker,
                context.getService(context.getServiceReference(MdlResolverFactory.class))).getDidDataProvider();

        DataIdentifier did = provider.getDidByAddress(0x0123, "GGDS", 0x7E0);
        assertEquals(2, did.getSize());
        Subfield speed = did.getSubfields().get(0);
        assertEquals(List.of("SPEED", "MODE"), did.getSubfields().stream().map(Subfield::getShortName).toList());
        assertTrue(speed.getConverter() instanceof NumericDidParameter);
        assertTrue(did.getSubfields().get(1).getConverter() instanceof EnumeratedDidParameter);
        did.setData(new byte[] {0x12, 0x01});
        assertEquals(4.5, Double.parseDouble(speed.getDataFormatted()));
        assertNull(provider.getDidByAddress(0x0999, "GGDS", 0x7E0));
        // converter 7 is shared with the unsigned SPEED, this DID decodes it signed
        DataIdentifier offset = provider.getDidByAddress(0x0124, "GGDS", 0x7E0);
        offset.setData(new byte[] {(byte) 0xFF, 0x00});
        assertEquals(-64.0, Double.parseDouble(offset.getSubfields().get(0).getDataFormatted()));

        SignalId speedId = new SignalId(0x7E0, 0x0123, "SPEED", 8, 15);
        Signal signal = invoker.invoke(new GetSignal(0x0123, speedId, null, null));
        Subfield bySignal = provider.getDidBySignal(signal, null);
        assertEquals(0x0123, bySignal.getDid().getId());
        assertEquals(15, bySignal.getMsb());
        Signal mode = invoker.invoke(new GetSignal(0x0123, new SignalId(0x7E0, 0x0123, "MODE", 0, 7), null, null));
        Map<Signal, Subfield> bySignals = provider.getDidBySignals(List.of(signal, mode), null);
        assertEquals("MODE", bySignals.get(mode).getShortName());
        assertEquals("rpm", provider.getParamsForTool("T1", speedId, "UNITS_RAW", null, null).getValue());

        // read from the PCM: MODE has no numeric converter, so no unit, although it follows SPEED
        DID read = context.getService(context.getServiceReference(DIDCommsService.class)).readDID(0x7E0, 0x0123);
        assertEquals("[SPEED=4.5 rpm, MODE=On null]", read.getSubfields().stream()
                .map(s -> s.getName() + '=' + s.getValue() + ' ' + s.getUnit()).toList().toString());
    }
}
