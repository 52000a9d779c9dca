// Stand-in for the platform's SerialNumber DID value.
package com.melbevan.service.vehicle.topology.part;

public class SerialNumberImpl implements DidResponseMessage {

    private String value;

    public SerialNumberImpl(String value) {
        this.value = value;
    }

    public void setSerialNumber(String value) {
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
