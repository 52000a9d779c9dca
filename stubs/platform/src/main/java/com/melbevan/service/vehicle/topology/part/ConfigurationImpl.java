// Stand-in for the platform's Configuration DID value.
package com.melbevan.service.vehicle.topology.part;

public class ConfigurationImpl implements DidResponseMessage {

    private String value;

    public ConfigurationImpl(String value) {
        this.value = value;
    }

    public void setConfiguration(String value) {
        this.value = value;
    }

    @Override
    public String getResponseAsString() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
