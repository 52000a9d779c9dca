// Stand-in for the platform's description of the physical channel a caller needs.
package com.melbevan.etis.runtime.vci.j2534.mux;

import com.melbevan.etis.runtime.vci.j2534.api.service.enums.ChannelConfigFlag;
import com.melbevan.etis.runtime.vci.j2534.api.service.enums.ConfigParameter;
import com.melbevan.etis.runtime.vci.j2534.api.service.enums.Protocol;
import com.melbevan.etis.runtime.vci.j2534.api.service.enums.TxFlags;
import com.melbevan.etis.runtime.vci.j2534.api.service.params.FlagSet;

import java.util.Map;

public class VciChannelRequirements {
    private final Protocol protocol;

    public VciChannelRequirements(Map<ConfigParameter, Long> config, Protocol protocol, long baudRate,
                                  FlagSet<ChannelConfigFlag> flags, int timeout, FlagSet<TxFlags> txFlags) {
        this.protocol = protocol;
    }

    public Protocol getProtocol() {
        return protocol;
    }
}
