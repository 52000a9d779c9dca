// Stand-in for the platform's SerialNumber DID value.
package com.melbevan.service.vehicle.topology.part;

public class SerialNumberImpl extends TextResponseMessage {

    public SerialNumberImpl(String value) {
        super(value);
    }

    public void setSerialNumber(String value) {
        this.value = value;
    }
}
