/*
 * Starts an embedded framework, registers a CommandInvoker and a Notifier in it and starts the
 * j2534impl activator against its context before building the reader. Each case gives the reader a
 * connection that fails with one J2534 error code and checks which ReadVinException subclass comes
 * out. The framework is stopped after all cases.
 */
package com.melbevan.dsp.domain.vehicle.apps.readvin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melbevan.dsp.domain.vehicle.apps.readvin.exceptions.ReadVinException;
import com.melbevan.etis.runtime.vci.j2534.api.ErrorCode;
import com.melbevan.etis.runtime.vci.j2534.api.J2534Exception;
import com.melbevan.etis.runtime.vci.j2534.api.device.DeviceConnection;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.services.deviceconnection.VehicleConnection;
import com.melbevan.otx.services.notifier.Notifier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.osgi.framework.BundleContext;

/** A device failure while reading becomes the ReadVinException of its error code. */
class DeviceErrorTest {

    private static ReadVehicleIdentificationNumber reader;

    @BeforeAll
    static void start() throws Exception {
        BundleContext context = TestFramework.start();
        context.registerService(CommandInvoker.class, new CommandInvoker(context), null);
        context.registerService(Notifier.class, new Notifier(), null);
        new com.melbevan.dsp.domain.vehicle.comms.j2534impl.Activator().start(context);
        reader = new ReadVehicleIdentificationNumber();
    }

    @AfterAll
    static void stop() throws Exception {
        TestFramework.stop();
    }

    @ParameterizedTest
    @CsvSource({"ERR_INVALID_DEVICE_ID, InvalidDeviceIdException", "ERR_NOT_SUPPORTED, DeviceNotSupportedException",
            "ERR_INVALID_CHANNEL_ID, ReadVinException"})
    void deviceErrorBecomesItsReadVinException(ErrorCode code, String expected) {
        // Fails on every call, whatever protocol, flags or baud rate is asked for.
        DeviceConnection failing = (protocol, flags, baudRate) -> {
            throw new J2534Exception(code);
        };
        ReadVinException e = assertThrows(ReadVinException.class,
                () -> reader.readVinFromVehicle(new VehicleConnection<>(failing), null));
        // The simple class name is compared, so the plain ReadVinException case checks that no
        // subclass is thrown.
        assertEquals(expected, e.getClass().getSimpleName());
    }
}
