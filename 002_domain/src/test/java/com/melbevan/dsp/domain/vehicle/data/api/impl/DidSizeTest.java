/*
 * Calls GlobalDidList's private calculateSubfieldSize through reflection with proxied signals and
 * checks that the bit span from the highest to the lowest signal bit is rounded up to whole bytes.
 */
package com.melbevan.dsp.domain.vehicle.data.api.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melbevan.fdrs.comms.rnd.model.mdl2.api.SignalType;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A DID's size in bytes is the span of its signals' bits. */
class DidSizeTest {

    private static SignalType signal(int msb, int lsb) {
        // Answers getMsb with msb and any other method with lsb.
        return (SignalType) Proxy.newProxyInstance(SignalType.class.getClassLoader(), new Class<?>[] {SignalType.class},
                (proxy, method, args) -> method.getName().equals("getMsb") ? msb : lsb);
    }

    private static short size(SignalType... signals) throws Exception {
        Method size = GlobalDidList.class.getDeclaredMethod("calculateSubfieldSize", List.class);
        size.setAccessible(true);
        // The list is never null-checked by the helper, and an instance built with two nulls is
        // enough for this method.
        return (short) size.invoke(new GlobalDidList(null, null), List.of(signals));
    }

    @Test
    void spanOfSeveralSignalsRoundedUpToWholeBytes() throws Exception {
        // Bits 15 down to 0 span 16 bits, exactly 2 bytes.
        assertEquals(2, size(signal(15, 8), signal(7, 0)));
        // Bits 17 down to 0 span 18 bits, which needs 3 bytes once rounded up.
        assertEquals(3, size(signal(17, 0)));
    }
}
