package com.melbevan.dsp.domain.vehicle.data.api.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melbevan.fdrs.comms.rnd.model.mdl2.api.SignalType;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A DID's size in bytes is the span of its signals' bits. */
class DidSizeTest {

    private static SignalType signal(int msb, int lsb) {
        return (SignalType) Proxy.newProxyInstance(SignalType.class.getClassLoader(), new Class<?>[] {SignalType.class},
                (proxy, method, args) -> method.getName().equals("getMsb") ? msb : lsb);
    }

    @Test
    void byteAlignedSpans() {
        assertEquals(1, GlobalDidList.calculateSubfieldSize(List.of(signal(7, 0))));
        assertEquals(2, GlobalDidList.calculateSubfieldSize(List.of(signal(15, 8), signal(7, 0))));
        assertEquals(3, GlobalDidList.calculateSubfieldSize(List.of(signal(17, 0))));
    }
}
