/*
 * Drives the shared processor against a VehicleComms proxy that records the first outgoing message
 * of each write as upper-case hex and answers every retrying read with an empty list. Before any
 * test it swaps the static didProvider of VirtualNetworkHelper for a proxy that knows no DID, and
 * after all tests it puts the original back. One test checks how a security key is cut before
 * sending; the other checks that an unknown DID keeps its raw answer.
 */
package com.melbevan.dsp.domain.application.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melbevan.dsp.domain.vehicle.VirtualNetwork;
import com.melbevan.dsp.domain.vehicle.comms.VehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.uds.NegativeResponseCode;
import com.melbevan.dsp.domain.vehicle.module.did.DidDataProvider;
import com.melbevan.dsp.domain.vehicle.services.SecurityAccesssInput;
import com.melbevan.dsp.domain.vehicle.virtualnetwork.VirtualNetworkHelper;
import com.melbevan.etis.vehicle.beans.PhysicalVehicle;
import com.melbevan.etis.vehicle.manufacturer.VehicleManufacturer;
import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.services.vehicle.VehicleData;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** How much of a security key is sent, and how a DID answer becomes a value. */
class KeyAndDidValueTest {
    static final HexFormat HEX = HexFormat.of().withUpperCase();
    /**
     * Shared by all tests; each test that reads it clears it first.
     */
    static final List<String> sent = new ArrayList<>();
    static ServiceProcessorImpl processor;
    static Field didProvider;
    static Object otherProvider;

    @BeforeAll
    @SuppressWarnings("unchecked")
    static void setUp() throws Exception {
        VehicleComms comms = (VehicleComms) Proxy.newProxyInstance(VehicleComms.class.getClassLoader(),
                new Class<?>[] {VehicleComms.class}, (proxy, method, args) -> {
                    if (method.getName().equals("writeMessages")) {
                        // Only the first message of each write is recorded, which is enough for
                        // one request per call.
                        sent.add(HEX.formatHex(((List<VehicleMessage>) args[0]).get(0).getData()));
                    }
                    // An empty list means no answer ever arrives; every other method returns null.
                    return method.getName().equals("readMessagesWithRetry") ? List.of() : null;
                });
        VehicleData ford = new VehicleData(VehicleManufacturer.FORD, null, new PhysicalVehicle(null, null), false, false);
        CommandInvoker invoker = new CommandInvoker(null) {
            @Override
            public <R, T, E extends Exception> T invoke(AbstractCommand<R, T, E> command) {
                return (T) ford;
            }
        };
        new VirtualNetwork("1FMCU9G67LUA00006", List.of(VehicleNetwork.HS), comms, null, invoker);
        processor = ServiceProcessorImpl.getSingleton(comms);
        // The singleton may come from another test class: the DoIP link is this test's own.
        processor.setDoIPComms(comms);

        // the DID data provider knows no DID
        DidDataProvider provider = (DidDataProvider) Proxy.newProxyInstance(DidDataProvider.class.getClassLoader(),
                new Class<?>[] {DidDataProvider.class}, (proxy, method, args) -> null);
        didProvider = VirtualNetworkHelper.class.getDeclaredField("didProvider");
        didProvider.setAccessible(true);
        otherProvider = didProvider.get(null);
        // The field is static, so get and set take null as the target.
        didProvider.set(null, provider);
    }

    @AfterAll
    static void restoreProvider() throws Exception {
        // Puts the saved provider back so other test classes see the usual one.
        didProvider.set(null, otherProvider);
    }

    @Test
    void longerKeysAreCutToSixteenBytesShorterOnesToThree() throws Exception {
        // 18 bytes as 36 hex digits.
        String key = "000102030405060708090A0B0C0D0E0F1011";
        sent.clear();
        // The second key is the first 30 hex digits, 15 bytes.
        for (String k : List.of(key, key.substring(0, 30))) {
            processor.requestSecurityAccess(new SecurityAccesssInput(0x1001, VehicleNetwork.DOIP, true, 2, k));
        }
        // Each message starts with the address 0x1001 as four bytes, then 27 02 for security
        // access with level 2; the 18-byte key is cut to its first 16 bytes and the 15-byte key to
        // its first 3.
        assertEquals(List.of("000010012702" + key.substring(0, 32), "000010012702000102"), sent);
    }

    @Test
    void aDidUnknownToTheProviderKeepsItsAnswerAsHex() {
        processor.resetAllExistingData();
        // 62 is the positive answer to a read of DID 1234, followed by the data bytes AB CD.
        List<VehicleMessage> answers = List.of(new VehicleMessage(VehicleNetwork.HS, HEX.parseHex("000007E8621234ABCD")));
        processor.getServiceProcessorHelper().parseMessageReceived(new HashSet<>(), new HashSet<>(), answers, null,
                VehicleNetwork.HS, 0x1234);
        List<String> values = processor.getReadPIDData().stream().map(p -> Integer.toHexString(p.getPIDAddress()) + "="
                + p.getConvertedValue() + " " + p.getNRC()).toList();
        // With no definition for the DID, the converted value stays the raw data as hex and the
        // code is success.
        assertEquals(List.of("1234=ABCD " + NegativeResponseCode.success), values);
    }
}
