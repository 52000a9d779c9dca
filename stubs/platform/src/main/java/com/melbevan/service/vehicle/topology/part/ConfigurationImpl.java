// Stand-in for the platform's Configuration DID value.
package com.melbevan.service.vehicle.topology.part;

public class ConfigurationImpl extends TextResponseMessage {

    public ConfigurationImpl(String value) {
        super(value);
    }

    public void setConfiguration(String value) {
        this.value = value;
    }
}
