// Stand-in for the platform's J2534 configuration parameter and value.
package com.melbevan.etis.runtime.vci.j2534.api;

import com.melbevan.etis.runtime.vci.j2534.api.service.enums.ConfigParameter;

public class ConfigItem {
    private final ConfigParameter parameter;
    private final long value;

    public ConfigItem(ConfigParameter parameter, long value) {
        this.parameter = parameter;
        this.value = value;
    }

    public ConfigParameter getParameter() {
        return parameter;
    }

    public long getValue() {
        return value;
    }
}
