// Stand-in for the platform's complex-tool parameter of a module or signal.
package com.melbevan.otx.services.vehicle.model;

public class Parameter {

    private final String id;
    private final String type;
    private final String value;

    public Parameter(String id, String type, String value) {
        this.id = id;
        this.type = type;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
