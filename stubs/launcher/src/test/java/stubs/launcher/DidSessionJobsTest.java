package stubs.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melbevan.dsp.domain.application.services.ServiceProcessorImpl;
import com.melbevan.dsp.domain.vehicle.VirtualNetwork;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.NegativeResponseException;
import com.melbevan.dsp.domain.vehicle.comms.uds.NegativeResponseCode;
import com.melbevan.dsp.domain.vehicle.data.module.did.DidType;
import com.melbevan.dsp.domain.vehicle.module.data.DSPReadPIDData;
import com.melbevan.dsp.domain.vehicle.module.did.DataIdentifier;
import com.melbevan.dsp.domain.vehicle.services.DiagSessionCommand;
import com.melbevan.dsp.domain.vehicle.services.DiagSessionInput.Session;
import com.melbevan.dsp.domain.vehicle.services.DspCommsService;
import com.melbevan.dsp.domain.vehicle.services.FuncReadPIDCommand;
import com.melbevan.dsp.domain.vehicle.services.GetConvertedDataCommand;
import com.melbevan.dsp.domain.vehicle.services.IOControlServiceInput;
import com.melbevan.dsp.domain.vehicle.services.LastUpdatedTimeCommand;
import com.melbevan.dsp.domain.vehicle.services.ReadMultiplePIDsInput;
import com.melbevan.dsp.domain.vehicle.services.RetrieveDTCCommand;
import com.melbevan.dsp.domain.vehicle.services.RetrieveModuleResponseCommand;
import com.melbevan.dsp.domain.vehicle.services.RetrieveNegativeResponseCommand;
import com.melbevan.dsp.domain.vehicle.services.SecurityAccesssInput;
import com.melbevan.dsp.domain.vehicle.services.ServiceProcessor;
import com.melbevan.dsp.domain.vehicle.services.WriteMultiplePIDsInput;
import com.melbevan.etis.runtime.utils.io.ByteCollection;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.services.user.config.SignalId;
import com.melbevan.otx.services.vehicle.model.Signal;
import com.melbevan.service.vehicle.topology.node.SpecificationCategory;

import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.osgi.framework.BundleContext;

import stubs.vehicle.SimulatedVehicle;

/**
 * The DID, session, reset, security access, IO control, memory and conversion jobs on did-session-vehicle.json:
 * PCM 0x7E0 on HS, BCM 0x726 on HS2 (16-byte seed and key).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DidSessionJobsTest {
    static final VehicleNetwork HS = VehicleNetwork.HS;
    static final VehicleNetwork HS2 = VehicleNetwork.HS2;
    static final SpecificationCategory GGDS = SpecificationCategory.GGDS;
    static BundleContext context;
    static CommandInvoker invoker;
    static ServiceProcessor processor;
    static DspCommsService comms;

    @BeforeAll
    static void start() throws Exception {
        context = Launcher.start(Path.of(DidSessionJobsTest.class.getResource("/did-session-vehicle.json").toURI()));
        invoker = service(CommandInvoker.class);
        processor = service(ServiceProcessor.class);
        comms = service(DspCommsService.class);
        processor.createVirtualNetworkInstance();
        VirtualNetwork.getInstance().discoverRespondingModules();
    }

    @AfterAll
    static void stop() {
        processor.stopAllProcess();
        Launcher.stop();
    }

    static <T> T service(Class<T> type) {
        return context.getService(context.getServiceReference(type));
    }

    /** "module:DID=value unit" (or the NRC) for each entry, sorted. */
    static String pids(List<DSPReadPIDData> data) {
        Map<String, String> text = new TreeMap<>();
        data.forEach(p -> text.put(Integer.toHexString(p.getModuleAddr()) + ":" + Integer.toHexString(p.getPIDAddress()),
                p.getNRC() != NegativeResponseCode.success ? p.getNRC().name() : p.getConvertedValue() + " " + p.getUnitValue()));
        return text.toString();
    }

    static List<DSPReadPIDData> read(int module, VehicleNetwork network, int did) throws Exception {
        ReadMultiplePIDsInput input = new ReadMultiplePIDsInput(false);
        input.addReadPIDInputData(network, GGDS, module, did);
        processor.readPIDByIdentifier(input);
        return processor.getReadPIDData();
    }

    static String sessions() throws Exception {
        return pids(read(0x7E0, HS, 0xD100)) + pids(read(0x726, HS2, 0xD100));
    }

    @Test
    @Order(1)
    void readFunctionalPhysicalAndWrite() throws Exception {
        FuncReadPIDCommand functional = new FuncReadPIDCommand();
        functional.addModuleForPIDRequest(HS, 0x7E0, GGDS, 0xF40C);
        functional.addModuleForPIDRequest(HS2, 0x726, GGDS, 0xF40C);
        assertEquals("{726:f40c=400 rpm, 7e0:f40c=750 rpm}", pids(invoker.invoke(functional)));

        ReadMultiplePIDsInput physical = new ReadMultiplePIDsInput(false);
        physical.addReadPIDInputData(HS, GGDS, 0x7E0, 0xF442);
        physical.addReadPIDInputData(HS, GGDS, 0x7E0, 0xF111);
        processor.readRealTimeCurrent(physical);
        assertEquals("{726:f40c=400 rpm, 7e0:f111=requestOutOfRange, 7e0:f442=12.8 V}", pids(processor.getRealTimeCurrentData()));

        WriteMultiplePIDsInput write = new WriteMultiplePIDsInput();
        write.addWritePIDInputData(HS, GGDS, 0x7E0, 0xF40D, new ByteCollection(new byte[]{0x50}, 1));
        write.addWritePIDInputData(HS, GGDS, 0x7E0, 0xF111, new ByteCollection(new byte[]{0x50}, 1));
        processor.writePidByIdentifier(write);
        assertEquals(List.of(0xF111), processor.getErrorPIDData());
        assertEquals("{7e0:f40d=80 km/h}", pids(read(0x7E0, HS, 0xF40D)));

        WriteMultiplePIDsInput unknown = new WriteMultiplePIDsInput();
        unknown.addWritePIDInputData(HS, GGDS, 0x7A0, 0xF40D, new ByteCollection(new byte[]{0x50}, 1));
        processor.writePidByIdentifier(unknown);
        assertEquals(List.of(0xF40D), processor.getErrorPIDData());
    }

    @Test
    @Order(2)
    void sessionsAndTesterPresent() throws Exception {
        DiagSessionCommand command = new DiagSessionCommand();
        command.addModuleForSessionRequest(0x7E0, Session.EXTENTED_SESSION);
        invoker.invoke(command);
        assertEquals("{7e0:d100=Extended session }{726:d100=Default session }", sessions());
        processor.sessionChangeFunctional(true);
        assertEquals("{7e0:d100=Extended session }{726:d100=Extended session }", sessions());
        processor.sessionChangeFunctional(false);
        assertEquals("{7e0:d100=Default session }{726:d100=Default session }", sessions());

        SimulatedVehicle vehicle = service(SimulatedVehicle.class);
        comms.startExtendedDiagSessionAndTesterPresence();
        int started = vehicle.requestCount(0x3E);
        long deadline = System.currentTimeMillis() + 6000;
        while (vehicle.requestCount(0x3E) <= started && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        assertTrue(vehicle.requestCount(0x3E) > started);
        comms.stopTesterPresense();
        assertEquals("{7e0:d100=Extended session }{726:d100=Default session }", sessions());
        // a tick already running when stopped may still send: counted from after it, over more than one 2 s period
        Thread.sleep(300);
        int stopped = vehicle.requestCount(0x3E);
        Thread.sleep(2500);
        assertEquals(stopped, vehicle.requestCount(0x3E));
        comms.exitExtendedDiagSession();
        assertEquals("{7e0:d100=Default session }{726:d100=Default session }", sessions());
    }

    @Test
    @Order(3)
    void ecuReset() throws Exception {
        processor.sessionChangeFunctional(true);
        processor.ecuResetPhysical(HS2, 0x726);
        assertEquals("{7e0:d100=Extended session }{726:d100=Default session }", sessions());
        processor.ecuResetFunctional();
        assertEquals("{7e0:d100=Default session }{726:d100=Default session }", sessions());
    }

    @Test
    @Order(4)
    void securityAccess() throws Exception {
        assertEquals("3A5C91", processor.requestSecurityAccess(new SecurityAccesssInput(0x7E0, HS, true, 1)));
        assertNull(processor.requestSecurityAccess(new SecurityAccesssInput(0x7E0, HS, true, 2, "C5A36E")));
        SecurityAccesssInput bcmSeed = new SecurityAccesssInput(0x726, HS2, true, 1);
        assertEquals("00112233445566778899AABBCCDDEEFF", processor.requestSecurityAccess(bcmSeed));
        assertNull(processor.requestSecurityAccess(new SecurityAccesssInput(0x7E5, HS, true, 1)));
        NegativeResponseException refused = assertThrows(NegativeResponseException.class, () -> processor.requestSecurityAccess(
                new SecurityAccesssInput(0x726, HS2, true, 2, "FFEEDDCCBBAA99887766554433221101")));
        assertEquals(NegativeResponseCode.invalidKey, refused.getNegativeResponseCode());
        // the whole 16-byte key of the vehicle file unlocks the BCM
        processor.requestSecurityAccess(bcmSeed);
        assertNull(processor.requestSecurityAccess(new SecurityAccesssInput(0x726, HS2, true, 2, "FFEEDDCCBBAA99887766554433221100")));
    }

    @Test
    @Order(5)
    void ioControl() throws Exception {
        processor.requestIOControl(new IOControlServiceInput(0x7E0, HS, new DataIdentifier(null, 0xF40C, false,
                DidType.SINGLE_VALUE, (short) 2), new byte[]{3}, 0x0640, new byte[0]));
        assertEquals("400", ((ServiceProcessorImpl) processor).getIOControlResult().get(0xF40C).getConvertedValue());
        assertEquals("{7e0:f40c=400 rpm}", pids(read(0x7E0, HS, 0xF40C)));

        Signal optionB = new Signal(0xDE01, 0x726, "CONFIGURATION_OPTION_B", "unsigned", 7, 0, 0);
        assertTrue(comms.requestIOControl(0x726, optionB, new byte[]{3}, 0x1234, new byte[0]).containsKey(0xDE01));
        assertEquals("1234", HexFormat.of().withUpperCase().formatHex(read(0x726, HS2, 0xDE01).get(0).getRawByte()));
        // the PCM refuses F111: the result holds nothing of the requests before
        processor.requestIOControl(new IOControlServiceInput(0x7E0, HS, new DataIdentifier(null, 0xF111, false,
                DidType.SINGLE_VALUE, (short) 2), new byte[]{3}, 0x0001, new byte[0]));
        assertEquals(Map.of(), ((ServiceProcessorImpl) processor).getIOControlResult());
    }

    @Test
    @Order(6)
    void readMemoryByAddress() throws Exception {
        assertEquals("00 00 07 E8 63 03 04 05 06", comms.readDataByAddress(0x7E0, "00001002").getMessage().getDataAsString().trim());
    }

    @Test
    @Order(7)
    void conversionAndStoredResults() throws Exception {
        assertEquals("750", invoker.invoke(new GetConvertedDataCommand(new SignalId(0x7E0, 0xF40C, "ENGINE_RPM", 0, 15),
                new byte[]{0x0B, (byte) 0xB8})));
        invoker.invoke(new LastUpdatedTimeCommand());
        assertTrue(((ServiceProcessorImpl) processor).getLastUpdateTimeStamp().matches("\\w+ \\d+ - \\d\\d:\\d\\d \\w+"));

        RetrieveDTCCommand dtcs = new RetrieveDTCCommand();
        dtcs.addModuleForDTCRequest(0x7E0, HS, SpecificationCategory.GDS, false);
        invoker.invoke(dtcs);
        assertEquals("{DSP_CONTDTC=[2016=HS]}", invoker.invoke(new RetrieveModuleResponseCommand()).toString());
        assertEquals(NegativeResponseCode.serviceNotSupported, invoker.invoke(new RetrieveNegativeResponseCommand()).get(0x7E0));
    }
}
