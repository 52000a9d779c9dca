package stubs.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melbevan.dsp.domain.vehicle.VirtualNetwork;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.uds.NegativeResponseCode;
import com.melbevan.dsp.domain.vehicle.module.data.DSPSnapShotData;
import com.melbevan.dsp.domain.vehicle.module.data.DiagnosticTroubleCode;
import com.melbevan.dsp.domain.vehicle.services.DTCSnapShotCommand;
import com.melbevan.dsp.domain.vehicle.services.DTCSnapShotInput;
import com.melbevan.dsp.domain.vehicle.services.EXTDtcInput;
import com.melbevan.dsp.domain.vehicle.services.ExtDtcIdentificationCommand;
import com.melbevan.dsp.domain.vehicle.services.FuncClearDTCCommand;
import com.melbevan.dsp.domain.vehicle.services.FuncRetrieveDTCCommand;
import com.melbevan.dsp.domain.vehicle.services.FuncRetrieveDTCInput;
import com.melbevan.dsp.domain.vehicle.services.FuncRetrievePermanentDTCCommand;
import com.melbevan.dsp.domain.vehicle.services.GenericRoutineInput;
import com.melbevan.dsp.domain.vehicle.services.Mode2DTCCommand;
import com.melbevan.dsp.domain.vehicle.services.OnDemandDTCCommand;
import com.melbevan.dsp.domain.vehicle.services.RetrieveDTCCommand;
import com.melbevan.dsp.domain.vehicle.services.RetrieveDTCInput;
import com.melbevan.dsp.domain.vehicle.services.RetrieveDtcByReadinessGroupCommand;
import com.melbevan.dsp.domain.vehicle.services.RetrieveNegativeResponseCommand;
import com.melbevan.dsp.domain.vehicle.services.RetrieveUDSPermanentDTCCommand;
import com.melbevan.dsp.domain.vehicle.services.ServiceProcessor;
import com.melbevan.etis.vehicle.beans.evis.DTC;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.services.vehicle.comms.DIDCommsService;
import com.melbevan.otx.services.vehicle.comms.DTCCommsService;
import com.melbevan.otx.services.vehicle.comms.model.DID;
import com.melbevan.otx.services.vehicle.comms.model.DTCTestType;
import com.melbevan.service.vehicle.topology.node.SpecificationCategory;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.osgi.framework.BundleContext;

import stubs.vehicle.SimulatedVehicle;

/**
 * The DTC jobs and the DTC and DID comms services on dtc-vehicle.json (HS: PCM and ABS on UDS, ACM on GDS;
 * HS2: GWM on GDS; the PCM's parameters list its CMDTC tests, the ABS's give its DTC format); the clears run last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DtcJobsTest {
    static final VehicleNetwork HS = VehicleNetwork.HS;
    static final SpecificationCategory GGDS = SpecificationCategory.GGDS;
    static BundleContext context;
    static CommandInvoker invoker;
    static ServiceProcessor processor;

    @BeforeAll
    static void start() throws Exception {
        context = Launcher.start(Path.of(DtcJobsTest.class.getResource("/dtc-vehicle.json").toURI()));
        invoker = service(CommandInvoker.class);
        processor = service(ServiceProcessor.class);
        processor.createVirtualNetworkInstance();
    }

    @AfterAll
    static void stop() {
        processor.stopAllProcess();
        Launcher.stop();
    }

    static <T> T service(Class<T> type) {
        return context.getService(context.getServiceReference(type));
    }

    /** "module:code bytes;" for each DTC, in the order given. */
    static String codes(List<DiagnosticTroubleCode> dtcs) {
        StringBuilder text = new StringBuilder();
        dtcs.forEach(d -> text.append(Integer.toHexString(d.getModuleAddress())).append(':')
                .append(d.getCodeAsString().trim()).append(';'));
        return text.toString();
    }

    /** "DID=value unit," for each DID of a snapshot or freeze frame. */
    static String dids(DSPSnapShotData data) {
        StringBuilder text = new StringBuilder();
        data.getSnapShotDIDList().forEach(d -> text.append(Integer.toHexString(d.getDIDId())).append('=')
                .append(d.getConvertedData()).append(' ').append(d.getUnitString()).append(','));
        return text.toString();
    }

    /** One RetrieveDTCCommand for the given modules of HS. */
    static String retrieve(boolean historical, int... modules) throws Exception {
        RetrieveDTCCommand command = new RetrieveDTCCommand();
        for (int module : modules) {
            command.addModuleForDTCRequest(module, HS, module == 0x727 ? SpecificationCategory.GDS : GGDS, historical);
        }
        return codes(invoker.invoke(command));
    }

    @Test
    void functionalReadAsksSilentGdsModulePhysically() throws Exception {
        FuncRetrieveDTCCommand command = new FuncRetrieveDTCCommand();
        command.addModuleForDTCRequest(HS, 0x7E0, GGDS);
        command.addModuleForDTCRequest(HS, 0x760, GGDS);
        command.addModuleForDTCRequest(HS, 0x727, SpecificationCategory.GDS);
        assertEquals("7e0:03 01 00 2F;760:40 40 64 28;727:B1 0D 20;", codes(invoker.invoke(command)));
    }

    @Test
    void physicalReadGdsGgdsAndHistorical() throws Exception {
        assertEquals("7e0:03 01 00 2F;727:B1 0D 20;", retrieve(false, 0x7E0, 0x727));
        assertEquals("7e0:03 01 00 2F;760:40 40 64 28;", retrieve(true, 0x7E0, 0x760));
    }

    @Test
    void permanentObdAndUds() throws Exception {
        FuncRetrievePermanentDTCCommand obd = new FuncRetrievePermanentDTCCommand();
        obd.addModuleForDTCRequest(HS, 0x7E0, GGDS);
        assertEquals("7e0:03 01;", codes(invoker.invoke(obd)));
        RetrieveUDSPermanentDTCCommand uds = new RetrieveUDSPermanentDTCCommand();
        uds.addModuleForDTCRequest(HS, 0x7E0, GGDS);
        assertEquals("7e0:03 01 00 2F;", codes(invoker.invoke(uds)));
    }

    @Test
    void readinessGroup() throws Exception {
        RetrieveDtcByReadinessGroupCommand command = new RetrieveDtcByReadinessGroupCommand();
        command.addReadinessGroupToRequest(0x7E0, HS, 1);
        assertEquals("7e0:03 01 00 2F;", codes(invoker.invoke(command)));
        assertEquals("7e0:03 01 00 2F;", codes(invoker.invoke(command)));
    }

    @Test
    void snapshotsAndFreezeFrame() throws Exception {
        DTCSnapShotCommand command = new DTCSnapShotCommand();
        command.addModuleForDTCRequest(0x7E0, HS, GGDS, 0x03, 0x01, 0x00, false);
        command.addModuleForDTCRequest(0x760, HS, GGDS, 0x40, 0x40, 0x64, false);
        StringBuilder text = new StringBuilder();
        for (DiagnosticTroubleCode dtc : invoker.invoke(command)) {
            DSPSnapShotData data = dtc.getSnapShotList().get(0);
            text.append(codes(List.of(dtc))).append(data.isFirstEventData()).append(':').append(dids(data));
        }
        assertEquals("7e0:03 01 00 2F;true:f40c=750 rpm,f40d=0 km/h,7e0:03 01 00 2F;false:f40c=800 rpm,f40d=30 km/h,"
                + "760:40 40 64 28;true:f40d=20 km/h,", text.toString());
        assertEquals(NegativeResponseCode.requestOutOfRange, invoker.invoke(new RetrieveNegativeResponseCommand()).get(0x760));

        processor.requestOBDFreezeFrameData(List.of(new DTCSnapShotInput(0x7E0, HS, true, 0x03, 0x01, 0x00)));
        DiagnosticTroubleCode frame = processor.getDiagnosticTroubleCodes(ServiceProcessor.DSP_FREEZEFRAME).get(0);
        assertEquals("f40d=40 km/h,", dids(frame.getFreezeFrameDataList().get(0)));
    }

    @Test
    void extendedDataKeepsCountersPerDtc() throws Exception {
        ExtDtcIdentificationCommand command = new ExtDtcIdentificationCommand();
        command.addRecordNumToRequest(0x7E0, HS, 0x01);
        assertEquals("7e0:03 01 00 2F;", codes(invoker.invoke(command)));
        assertEquals("7e0:03 01 00 2F;", codes(invoker.invoke(command)));

        processor.readEXTDiagnosticTroubleCodes(new EXTDtcInput(0x7E0, HS, 0x03, 0x01, 0x00));
        Map<Integer, Integer> pcm = processor.getDiagnosticTroubleCodes(ServiceProcessor.DSP_EXTENDED).get(0).getCounterValueMap();
        processor.readEXTDiagnosticTroubleCodes(new EXTDtcInput(0x760, HS, 0x40, 0x40, 0x64));
        assertEquals("{1=2, 2=5, 3=0, 4=1, 16=0, 17=0, 18=7}", new TreeMap<>(pcm).toString());
        assertEquals("{1=9, 2=9, 3=9, 4=9, 16=9, 17=9, 18=9}",
                new TreeMap<>(processor.getDiagnosticTroubleCodes(ServiceProcessor.DSP_EXTENDED).get(0).getCounterValueMap()).toString());
    }

    @Test
    void formatIdentifierPhysicalAndFunctional() throws Exception {
        processor.readDTCFormatIdentifier(List.of(new RetrieveDTCInput(0x7E0, HS, true, false)));
        assertEquals(4, processor.getDtcFormatIdentifierResponse().get(0x7E0).getFormatIdentifier()[0]);
        FuncRetrieveDTCInput input = new FuncRetrieveDTCInput();
        input.addFuncRetrieveInputData(HS, GGDS, 0x7E0);
        input.addFuncRetrieveInputData(HS, GGDS, 0x760);
        processor.readDTCFormatIdentifierFunctional(input);
        assertEquals(1, processor.getDtcFormatIdentifierResponse().get(0x760).getFormatIdentifier()[0]);
        assertEquals(1, processor.getDtcFormatIdentifierResponse().get(0x7E0).getDtcCount()[1]);
    }

    @Test
    void mode2WithFreezeFrame() throws Exception {
        Mode2DTCCommand command = new Mode2DTCCommand();
        command.addModuleForDTCRequest(0x7E0, HS, GGDS, List.of("P0301"));
        DiagnosticTroubleCode dtc = invoker.invoke(command).get(0);
        assertEquals("P0301", dtc.getFormattedCode());
        assertEquals("f40c=750 rpm,f40d=30 km/h,", dids(dtc.getFreezeFrameSnapShotData()));
    }

    @Test
    void onDemandStopStatusAndGenericRoutine() throws Exception {
        OnDemandDTCCommand command = new OnDemandDTCCommand();
        command.addModuleForDTCRequest(0x7E0, HS, GGDS, 0xFF00, 10);
        assertEquals("7e0:03 01 00;", codes(invoker.invoke(command)));
        assertEquals(0, processor.getRoutineStatus());
        // Answered 7F 31 78 twice before the positive answer: within a pending window of 2 s.
        GenericRoutineInput routine = new GenericRoutineInput(0x7E0, HS, true, 0xFF00, 2, 10, List.of());
        assertEquals(Boolean.TRUE, processor.readGenericRoutine(List.of(routine)).get(routine));

        // GWM answers the GDS results request 7F 33 78 for 4.5 s; a stop ends the wait with no DTCs.
        OnDemandDTCCommand gds = new OnDemandDTCCommand();
        gds.addModuleForDTCRequest(0x716, VehicleNetwork.HS2, SpecificationCategory.GDS, 0xA1, 10);
        SimulatedVehicle vehicle = service(SimulatedVehicle.class);
        int resultRequests = vehicle.requestCount(0x33);
        FutureTask<List<DiagnosticTroubleCode>> run = new FutureTask<>(() -> invoker.invoke(gds));
        new Thread(run).start();
        long deadline = System.currentTimeMillis() + 10_000;
        while (vehicle.requestCount(0x33) == resultRequests && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        processor.stopRoutine();
        assertEquals("", codes(run.get()));
    }

    /** The first DID value (RPM) of each snapshot of a DTC. */
    static String snapshotRpms(DTC dtc) {
        return dtc.getSnapshotList().getSnapshots().stream()
                .map(s -> s.getSnapshotPIDList().getSnapshotPIDs().get(0).getValue()).toList().toString();
    }

    @Test
    void commsServices() throws Exception {
        List<DTC> all = service(DTCCommsService.class).readAllCMDTCs(true).getDTCs();
        StringBuilder text = new StringBuilder();
        all.forEach(d -> text.append(d.getNodeAddress()).append(':').append(d.getDTCId()).append(' ').append(d.getDtcType()).append(';'));
        assertEquals("2016:dtc_0301 CMDTC;1888:dtc_4040 CMDTC;1831:dtc_B10D CMDTC;2016:dtc_0301 PERM;",
                text.toString());
        assertEquals("20", all.get(1).getSnapshotList().getSnapshots().get(0).getSnapshotPIDList().getSnapshotPIDs().get(0).getValue());
        assertEquals("[750, 800]", snapshotRpms(all.get(0)));
        assertTrue(VirtualNetwork.getInstance().supportsFormat04DTC(0x760));
        List<DTC> pcm = service(DTCCommsService.class).readModuleDTCs(0x7E0, DTCTestType.CMDTC, true).getDTCs();
        // SELF_TEST_CMDTCs runs CONT, HISTORICAL (no other code) and MODEA
        assertEquals("[dtc_0301 2F CMDTC, dtc_0301 2F PERM]",
                pcm.stream().map(d -> d.getDTCId() + ' ' + d.getDTCStatusBit() + ' ' + d.getDtcType()).toList().toString());
        assertEquals("[750, 800]", snapshotRpms(pcm.get(0)));
        DID did = service(DIDCommsService.class).readDID(0x7E0, 0xF442);
        assertEquals("0xF442 CONTROL_MODULE_VOLTAGE=12.8 V", did.getId() + ' ' + did.getSubfields().get(0).getName() + '='
                + did.getSubfields().get(0).getValue() + ' ' + did.getSubfields().get(0).getUnit());
        // ABS refuses the read with 7F 22 31
        assertNull(service(DIDCommsService.class).readDID(0x760, 0xF40C));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void clearMode4PhysicalAndFunctional() throws Exception {
        // ABS answered the read before, but is silent on the functional mode 04 and refuses it physically.
        retrieve(false, 0x760);
        FuncRetrieveDTCInput obd = new FuncRetrieveDTCInput();
        obd.addFuncRetrieveInputData(HS, GGDS, 0x7E0);
        obd.addFuncRetrieveInputData(HS, GGDS, 0x760);
        processor.readMode4ClearDTCFunctional(obd);
        assertEquals("[1888=HS]", processor.getMode4Response().toString());
        // ABS and GWM refuse the physical mode 04 on their two networks.
        processor.readMode4ClearDiagnosticTroubleCodes(List.of(new RetrieveDTCInput(0x760, HS, true, false),
                new RetrieveDTCInput(0x716, VehicleNetwork.HS2, false, false)));
        assertEquals(Set.of(Map.entry(0x760, HS), Map.entry(0x716, VehicleNetwork.HS2)), processor.getMode4Response());
        assertEquals("760:40 40 64 28;727:B1 0D 20;", retrieve(false, 0x7E0, 0x760, 0x727));

        processor.clearDiagnosticTroubleCodes(List.of(new RetrieveDTCInput(0x760, HS, true, false)));
        assertEquals("727:B1 0D 20;", retrieve(false, 0x7E0, 0x760, 0x727));

        // ACM (GDS) stays silent on the functional UDS clear 14 FF FF FF and gets the physical GDS clear 14 FF 00.
        FuncClearDTCCommand clear = new FuncClearDTCCommand();
        clear.addModuleForDTCRequest(HS, 0x760, GGDS);
        clear.addModuleForDTCRequest(HS, 0x727, SpecificationCategory.GDS);
        invoker.invoke(clear);
        assertTrue(processor.getClearDTCnegResponse().isEmpty());
        assertEquals("", retrieve(false, 0x7E0, 0x760, 0x727));
    }
}
