// Stand-in for the platform's J2534 channel of a pass-thru device; keeps the configuration set by ioControl.
package com.melbevan.etis.runtime.j2534.win32;

import com.melbevan.etis.runtime.vci.j2534.api.ConfigItem;
import com.melbevan.etis.runtime.vci.j2534.api.ErrorCode;
import com.melbevan.etis.runtime.vci.j2534.api.J2534Exception;
import com.melbevan.etis.runtime.vci.j2534.api.service.Channel;
import com.melbevan.etis.runtime.vci.j2534.api.service.enums.ConfigParameter;
import com.melbevan.etis.runtime.vci.j2534.api.service.enums.InputOutputControl;

import java.util.EnumMap;
import java.util.Map;

public abstract class ChannelImpl implements Channel {
    private final Map<ConfigParameter, Long> config = new EnumMap<>(ConfigParameter.class);

    public void ioControl(InputOutputControl control, ConfigItem[] items) throws J2534Exception {
        if (control != InputOutputControl.SET_CONFIG) {
            throw new J2534Exception(ErrorCode.ERR_NOT_SUPPORTED);
        }
        for (ConfigItem item : items) {
            config.put(item.getParameter(), item.getValue());
        }
    }

    /** The value last set for the parameter, or null. */
    protected Long getConfig(ConfigParameter parameter) {
        return config.get(parameter);
    }
}
