// Stand-in for the platform's tester access interface bean.
package com.melbevan.service.vehicle.topology.node;

import java.util.HashSet;
import java.util.Set;

public class TesterAccessInterfaceImpl implements TesterAccessInterface {

    private Set<Integer> pins = new HashSet<>();
    private NetworkType networkType;
    private NetworkProtocol networkProtocol;
    private Double networkDataRate;
    private DLCName dlcName;

    @Override
    public Set<Integer> getPins() {
        return pins;
    }

    public void setPins(Set<Integer> pins) {
        this.pins = pins;
    }

    @Override
    public NetworkType getNetworkType() {
        return networkType;
    }

    public void setNetworkType(NetworkType networkType) {
        this.networkType = networkType;
    }

    @Override
    public NetworkProtocol getNetworkProtocol() {
        return networkProtocol;
    }

    public void setNetworkProtocol(NetworkProtocol networkProtocol) {
        this.networkProtocol = networkProtocol;
    }

    @Override
    public Double getNetworkDataRate() {
        return networkDataRate;
    }

    public void setNetworkDataRate(Double networkDataRate) {
        this.networkDataRate = networkDataRate;
    }

    public void setDlcName(DLCName dlcName) {
        this.dlcName = dlcName;
    }
}
