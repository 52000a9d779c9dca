// Stand-in for the platform's connection to a pass-thru device: opens channels on the vehicle's networks.
package com.melbevan.etis.runtime.vci.j2534.api.device;

import com.melbevan.etis.runtime.vci.j2534.api.J2534Exception;
import com.melbevan.etis.runtime.vci.j2534.api.service.Channel;
import com.melbevan.etis.runtime.vci.j2534.api.service.enums.ChannelConfigFlag;
import com.melbevan.etis.runtime.vci.j2534.api.service.enums.Protocol;
import com.melbevan.etis.runtime.vci.j2534.api.service.params.FlagSet;

public interface DeviceConnection {
    Channel connect(Protocol protocol, FlagSet<ChannelConfigFlag> flags, long baudRate) throws J2534Exception;
}
