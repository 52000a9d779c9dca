// Stand-in for the platform's PartNumber DID value.
package com.melbevan.service.vehicle.topology.part;

public class PartNumberImpl implements DidResponseMessage {

    private String value;

    public PartNumberImpl(String value) {
        this.value = value;
    }

    public void setPartNumber(String value) {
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
