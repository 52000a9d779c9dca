// Stand-in for the platform's DID subfield model: one decoded signal of a DID.
package com.melbevan.otx.services.vehicle.comms.model;

public class DIDSubfield {
    private final String didId;
    private final String name;
    private final String dataType;
    private final String unit;
    private final String value;
    private final String raw;
    private final int msb;
    private final int lsb;

    public DIDSubfield(String didId, String name, String dataType, String unit, String value, String raw,
            int msb, int lsb) {
        this.didId = didId;
        this.name = name;
        this.dataType = dataType;
        this.unit = unit;
        this.value = value;
        this.raw = raw;
        this.msb = msb;
        this.lsb = lsb;
    }

    public String getName() {
        return name;
    }

    public String getUnit() {
        return unit;
    }

    public String getValue() {
        return value;
    }
}
