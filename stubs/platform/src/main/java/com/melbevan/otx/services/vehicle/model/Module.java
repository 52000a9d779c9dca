// Stand-in for the platform's module of a complex-tool application, with its parameters.
package com.melbevan.otx.services.vehicle.model;

import java.util.HashMap;
import java.util.Map;

public class Module {

    private final int nodeAddress;
    private final String acronym;
    private final Map<String, Parameter> parameters = new HashMap<>();
    private boolean dataIssue;

    public Module(int nodeAddress, String acronym) {
        this.nodeAddress = nodeAddress;
        this.acronym = acronym;
    }

    public int getNodeAddress() {
        return nodeAddress;
    }

    public String getAcronym() {
        return acronym;
    }

    /** Null when the module has no parameter of that id. */
    public Parameter getParameter(String id) {
        return parameters.get(id);
    }

    public void addParameter(Parameter parameter) {
        parameters.put(parameter.getId(), parameter);
    }

    public boolean getDataIssue() {
        return dataIssue;
    }

    public void setDataIssue(boolean dataIssue) {
        this.dataIssue = dataIssue;
    }
}
