// Stand-in for the platform's signal of a DID as a complex tool sees it (value equality, used as map key).
package com.melbevan.otx.services.vehicle.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class Signal {

    private final int name;
    private final int nodeAddress;
    private final String signalId;
    private final String type;
    private final int msb;
    private final int lsb;
    private final int converterId;
    private final Map<String, Parameter> parameters = new HashMap<>();

    /**
     * @param name the DID id the signal belongs to
     * @param type the data type in lower case ("ascii", "bytes", "unsigned", ...)
     * @param converterId the master DID list converter id, 0 for none
     */
    public Signal(int name, int nodeAddress, String signalId, String type, int msb, int lsb, int converterId) {
        this.name = name;
        this.nodeAddress = nodeAddress;
        this.signalId = signalId;
        this.type = type;
        this.msb = msb;
        this.lsb = lsb;
        this.converterId = converterId;
    }

    public int getName() {
        return name;
    }

    public int getNodeAddress() {
        return nodeAddress;
    }

    public String getSignalId() {
        return signalId;
    }

    public String getType() {
        return type;
    }

    public int getMsb() {
        return msb;
    }

    public int getLsb() {
        return lsb;
    }

    public int getConverterId() {
        return converterId;
    }

    /** Null when the signal has no parameter of that id. */
    public Parameter getParameter(String id) {
        return parameters.get(id);
    }

    public void addParameter(Parameter parameter) {
        parameters.put(parameter.getId(), parameter);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Signal)) {
            return false;
        }
        Signal s = (Signal) o;
        return name == s.name && nodeAddress == s.nodeAddress && msb == s.msb && lsb == s.lsb
                && Objects.equals(signalId, s.signalId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, nodeAddress, signalId, msb, lsb);
    }
}
