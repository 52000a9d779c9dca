// Stand-in for the platform's module of a complex-tool application, with its parameters.
package com.melbevan.otx.services.vehicle.model;

import java.util.Map;

public class Module {

    private final int nodeAddress;
    private final String acronym;
    private final Map<String, String> parameters;

    public Module(int nodeAddress, String acronym) {
        this(nodeAddress, acronym, Map.of());
    }

    /** A module with its parameters, id -> value. */
    public Module(int nodeAddress, String acronym, Map<String, String> parameters) {
        this.nodeAddress = nodeAddress;
        this.acronym = acronym;
        this.parameters = parameters;
    }

    public int getNodeAddress() {
        return nodeAddress;
    }

    public String getAcronym() {
        return acronym;
    }

    /** The module's parameter with this id, or null when it has none. */
    public Parameter getParameter(String id) {
        String value = parameters.get(id);
        return value == null ? null : new Parameter(id, "STRING", value);
    }

    public boolean getDataIssue() {
        return false;
    }
}
