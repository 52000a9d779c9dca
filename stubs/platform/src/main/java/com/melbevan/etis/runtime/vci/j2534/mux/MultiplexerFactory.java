// Stand-in for the platform's source of multiplexers over a device connection.
package com.melbevan.etis.runtime.vci.j2534.mux;

import com.melbevan.etis.runtime.vci.j2534.api.device.DeviceConnection;
import com.melbevan.etis.runtime.vci.j2534.api.service.enums.Protocol;

public interface MultiplexerFactory {
    Multiplexer getMultiplexer(DeviceConnection deviceConnection, Protocol protocol);
}
