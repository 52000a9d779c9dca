// Stand-in for the platform's odometer reading of the vehicle report.
package com.melbevan.etis.vehicle.beans.evis;

public class OdometerReading {

    private String nodeAddress;
    private byte[] value;
    private String decodedValue;
    private OdometerReadingUnitType readingUnit;
    private ProtocolType protocol;

    public void setNodeAddress(String nodeAddress) {
        this.nodeAddress = nodeAddress;
    }

    public void setValue(byte[] value) {
        this.value = value == null ? null : value.clone();
    }

    public void setDecodedValue(String decodedValue) {
        this.decodedValue = decodedValue;
    }

    public void setReadingUnit(OdometerReadingUnitType readingUnit) {
        this.readingUnit = readingUnit;
    }

    public void setProtocol(ProtocolType protocol) {
        this.protocol = protocol;
    }
}
