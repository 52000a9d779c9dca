// Stand-in for the platform's PartNumber DID value.
package com.melbevan.service.vehicle.topology.part;

public class PartNumberImpl extends TextResponseMessage {

    public PartNumberImpl(String value) {
        super(value);
    }

    public void setPartNumber(String value) {
        this.value = value;
    }
}
