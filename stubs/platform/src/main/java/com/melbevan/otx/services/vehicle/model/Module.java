// Stand-in for the platform's module of a complex-tool application, with its parameters.
package com.melbevan.otx.services.vehicle.model;

public class Module {

    private final int nodeAddress;
    private final String acronym;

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

    /** Modules have no parameters here: always null. */
    public Parameter getParameter(String id) {
        return null;
    }

    public boolean getDataIssue() {
        return false;
    }
}
