// Stand-in for the platform's comms core: gives the multiplexer factory and keeps whether DoIP is active.
package com.melbevan.etis.runtime.services.vehicle.comms.core.impl;

import com.melbevan.etis.runtime.vci.j2534.api.device.DeviceConnection;
import com.melbevan.etis.runtime.vci.j2534.mux.MultiplexerFactory;

public final class CommsCoreImplPlugin {
    private static volatile MultiplexerFactory multiplexerFactory;
    private static volatile boolean doipActivated;

    private CommsCoreImplPlugin() {
    }

    public static MultiplexerFactory getMultiplexerFactory() {
        return multiplexerFactory;
    }

    /** Set by whoever provides the device (the simulated vehicle). */
    public static void setMultiplexerFactory(MultiplexerFactory factory) {
        multiplexerFactory = factory;
        doipActivated = false;
    }

    public static boolean isDoIPActivated() {
        return doipActivated;
    }

    public static void activateDoIP(DeviceConnection deviceConnection) {
        if (deviceConnection == null) {
            throw new IllegalStateException("No device connection");
        }
        doipActivated = true;
    }

    public static void deactivateDoIP(DeviceConnection deviceConnection) {
        doipActivated = false;
    }
}
