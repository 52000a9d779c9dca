/*
 * Checks which VIN `SubmitReadVinUtils.submitReadVins` returns from a map of read VINs to the
 * modules that reported them, given a VIN to compare against and a `CommandInvoker`. An anonymous
 * invoker stands in for the command layer: it answers each `SubmitReadVins` command with a fixed
 * choice and every other command with a fixed `Client`. The utility keeps static state between
 * calls, a flag read by `isReadVinSubmitted` and an input VIN set by `setInputVin`. Each test
 * therefore clears the flag first, and the asserts in a test run in order, each relying on the
 * state the one before left.
 */
package com.melbevan.dsp.domain.vehicle.apps.readvin.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.command.exception.FdrsRuntimeException;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.services.application.model.Client;
import com.melbevan.otx.services.vehicle.command.SubmitReadVins;
import com.melbevan.otx.services.vehicle.model.Module;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Which VIN is taken from those read, and when the choice is handed to SubmitReadVins. */
class SubmitReadVinUtilsTest {

    private static final String A = "1FMCU9G67LUA00001";
    private static final String B = "1FMCU9G67LUA00002";
    /**
     * `ONE` holds one VIN reported by one module; `TWO` holds two VINs from different modules, so
     * any call with `TWO` has more than one candidate.
     */
    private static final Map<String, List<Module>> ONE = Map.of(A, List.of(new Module(0x7E0, "PCM")));
    private static final Map<String, List<Module>> TWO = Map.of(A, List.of(new Module(0x7E0, "PCM")),
            B, List.of(new Module(0x726, "BCM")));

    @BeforeEach
    void reset() {
        // The submitted flag is static and outlives a test, so without this the `assertFalse`
        // checks could see a flag left set by an earlier test.
        SubmitReadVinUtils.resetReadVinSubmitted();
    }

    /** An invoker whose SubmitReadVins answers the given choice, and whose client is the given one. */
    private static CommandInvoker choosing(String choice, Client client) {
        // `invoke` is overridden, so no command reaches a real service.
        return new CommandInvoker(null) {
            @Override
            @SuppressWarnings("unchecked")
            public <R, T, E extends Exception> T invoke(AbstractCommand<R, T, E> command) {
                // The unchecked cast hands back whatever the caller asked for: the choice for
                // `SubmitReadVins`, the client for any other command.
                return (T) (command instanceof SubmitReadVins ? choice : client);
            }
        };
    }

    @Test
    void aSingleVinMatchingTheComparedOneIsTakenWithoutAsking() {
        // An empty map gives null even though a compared VIN is passed.
        assertNull(SubmitReadVinUtils.submitReadVins(Map.of(), A, choosing(B, Client.GFDRS)));
        // One VIN equal to the compared one comes back as is; getting `A` rather than the choice
        // `B` shows `SubmitReadVins` was not consulted.
        assertEquals(A, SubmitReadVinUtils.submitReadVins(ONE, A, choosing(B, Client.GFDRS)));
        assertFalse(SubmitReadVinUtils.isReadVinSubmitted());
    }

    @Test
    void aMismatchOrSeveralVinsAreHandedToSubmitReadVins() {
        // The single VIN `A` differs from the compared `B`, so the choice `B` is returned and the
        // flag is set.
        assertEquals(B, SubmitReadVinUtils.submitReadVins(ONE, B, choosing(B, Client.GFDRS)));
        assertTrue(SubmitReadVinUtils.isReadVinSubmitted());
        SubmitReadVinUtils.setInputVin(B);
        assertEquals(B, SubmitReadVinUtils.submitReadVins(ONE, null, choosing(B, Client.GFDRS)));
        // With the input VIN used up and no compared VIN, the one VIN read is taken: `A`, not the
        // choice `B`.
        assertEquals(A, SubmitReadVinUtils.submitReadVins(ONE, null, choosing(B, Client.GFDRS)), "input VIN is used once");
        // Two VINs go to `SubmitReadVins` even when the compared one is among them.
        assertEquals(B, SubmitReadVinUtils.submitReadVins(TWO, A, choosing(B, Client.GFDRS)));
    }

    @Test
    void aBlankChoiceFailsOnlyOnAWebClient() {
        // A null choice on `GFDRS` yields null with no exception.
        assertNull(SubmitReadVinUtils.submitReadVins(TWO, null, choosing(null, Client.GFDRS)));
        // A blank choice with `Client.WEB` throws `FdrsRuntimeException` instead of returning.
        assertThrows(FdrsRuntimeException.class, () -> SubmitReadVinUtils.submitReadVins(TWO, null, choosing(" ", Client.WEB)));
        assertFalse(SubmitReadVinUtils.isReadVinSubmitted());
    }
}
