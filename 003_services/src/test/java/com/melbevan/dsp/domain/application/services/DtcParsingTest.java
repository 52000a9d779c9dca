/*
 * Feeds hex answer frames through the helper of the ServiceProcessorImpl singleton and checks the
 * DTC lists, the format identifier answers and the negative response bookkeeping it keeps. Setup
 * builds a vehicle data object that every invoked command returns, a VehicleComms proxy that
 * answers null to every call, and a VirtualNetwork on HS. Because the singleton outlives each
 * test, its data is reset before each one. Results are keyed by request address, 0x7E0 for answers
 * from 0x7E8 and 0x760 for 0x768.
 */
package com.melbevan.dsp.domain.application.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melbevan.dsp.domain.vehicle.VirtualNetwork;
import com.melbevan.dsp.domain.vehicle.comms.VehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.uds.NegativeResponseCode;
import com.melbevan.dsp.domain.vehicle.module.data.DiagnosticTroubleCode;
import com.melbevan.etis.vehicle.beans.PhysicalVehicle;
import com.melbevan.etis.vehicle.manufacturer.VehicleManufacturer;
import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.services.vehicle.VehicleData;

import java.lang.reflect.Proxy;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** How DTC answers are read: record sizes per format, status and failure type bytes, format identifier, pending answers. */
class DtcParsingTest {
    static ServiceProcessorImpl processor;
    /**
     * Filled by parseMessageReceived with (address, network) pairs of modules that answered;
     * negative gets those that refused.
     */
    final Set<Entry<Integer, VehicleNetwork>> responded = new HashSet<>();
    final Set<Entry<Integer, VehicleNetwork>> negative = new HashSet<>();

    @BeforeAll
    static void network() {
        VehicleData ford = new VehicleData(VehicleManufacturer.FORD, null, new PhysicalVehicle(null, null), false, false);
        CommandInvoker invoker = new CommandInvoker(null) {
            @Override
            @SuppressWarnings("unchecked")
            public <R, T, E extends Exception> T invoke(AbstractCommand<R, T, E> command) {
                // Any command returns the vehicle data, so code asking for the vehicle always sees
                // a Ford.
                return (T) ford;
            }
        };
        VehicleComms comms = (VehicleComms) Proxy.newProxyInstance(VehicleComms.class.getClassLoader(),
                new Class<?>[] {VehicleComms.class}, (proxy, method, args) -> null);
        new VirtualNetwork("1FMCU9G67LUA00005", List.of(VehicleNetwork.HS), comms, null, invoker);
        processor = ServiceProcessorImpl.getSingleton(comms);
    }

    @BeforeEach
    void reset() {
        // Clears DTCs, pending and negative codes left by the previous test in the shared
        // singleton.
        processor.resetAllExistingData();
    }

    void parse(String... frames) {
        // Spaces are removed first, so frames can be written as the answering identifier followed
        // by readable byte groups.
        List<VehicleMessage> messages = Arrays.stream(frames)
                .map(f -> new VehicleMessage(VehicleNetwork.HS, HexFormat.of().parseHex(f.replace(" ", "")))).toList();
        processor.getServiceProcessorHelper().parseMessageReceived(responded, negative, messages, VehicleNetwork.HS);
    }

    /** "code|failure type|status;" per DTC of the list. */
    static String codes(String list) {
        StringBuilder text = new StringBuilder();
        for (DiagnosticTroubleCode dtc : processor.getDiagnosticTroubleCodes(list)) {
            text.append(dtc.getCodeAsString().trim()).append('|').append(dtc.getFailureType()).append('|')
                    .append(dtc.getStatusCode()).append(';');
        }
        return text.toString();
    }

    @Test
    void gdsRecordsHaveTwoCodeBytesAndAStatus() {
        // Records after 58 02 are three bytes, two code bytes and a status, with no failure type;
        // the expected text lists the second record first.
        parse("0000072F 58 02 B10D20 017124");
        assertEquals("01 71 24|null|24 ;B1 0D 20|null|20 ;", codes(ServiceProcessorImpl.DSP_CONTDTC));
    }

    @Test
    void udsRecordsFollowTheAvailabilityMaskWithFailureTypeAndStatus() {
        // After the FF availability mask each record is four bytes: the third is shown as the
        // failure type (0a) and the fourth as the status (08), while the code text keeps all four.
        parse("000007E8 59 02 FF 0301002F 01710A08");
        assertEquals("01 71 0A 08|0a |08 ;03 01 00 2F|00 |2f ;", codes(ServiceProcessorImpl.DSP_CONTDTC));
        // The count covers both four-byte records of the one frame.
        assertEquals(2, processor.getServiceProcessorHelper().getTotalDTCs());
    }

    @Test
    void obdPermanentRecordsHaveTwoBytesAndUdsPermanentFour() {
        // The 4A answer gives two-byte codes with no status or failure type, while the second
        // frame's record 0301002F gives failure type 00 and status 2f.
        parse("000007E8 4A 02 0301 0171", "000007E8 59 55 33 FF 04 0301002F");
        assertEquals("01 71|null|null;03 01|null|null;03 01 00 2F|00 |2f ;", codes(ServiceProcessorImpl.DSP_PERMANENT));
    }

    @Test
    void formatIdentifierAndCountPerModule() {
        // After 59 01 and the mask, 04 is the format identifier and 0002 the two-byte DTC count;
        // the second module reports 01 and 0000.
        parse("000007E8 59 01 FF 04 0002", "00000768 59 01 FF 01 0000");
        assertEquals(4, processor.getDtcFormatIdentifierResponse().get(0x7E0).getFormatIdentifier()[0]);
        assertEquals("0002", HexFormat.of().formatHex(processor.getDtcFormatIdentifierResponse().get(0x7E0).getDtcCount()));
        assertEquals(1, processor.getDtcFormatIdentifierResponse().get(0x760).getFormatIdentifier()[0]);
    }

    @Test
    void pendingAnswerIsNoRefusal() {
        // Code 0x78 means the module will answer later, so it is recorded as pending and not as a
        // refusal.
        parse("000007E8 7F 19 78");
        assertEquals(NegativeResponseCode.requestCorrectlyReceivedResponsePending, processor.getServiceProcessorHelper().getLastNRC());
        assertTrue(negative.isEmpty() && processor.getModuleNegResponseCode().isEmpty());
        assertEquals(1, processor.getPendingNrcList().size());
        // A later refusal with 0x31 for the same module marks it negative, stores the code under
        // 0x7E0 and clears its pending entry.
        parse("000007E8 7F 19 31");
        assertEquals(Set.of(new SimpleImmutableEntry<>(0x7E0, VehicleNetwork.HS)), negative);
        assertEquals(NegativeResponseCode.requestOutOfRange, processor.getModuleNegResponseCode().get(0x7E0));
        assertTrue(processor.getPendingNrcList().isEmpty());
    }
}
