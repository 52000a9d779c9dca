// Stand-in for the platform's identity of a signal: module, DID, signal name and bit range.
package com.melbevan.otx.services.user.config;

public class SignalId {

    private final int nodeAddress;
    private final int didId;
    private final String id;
    private final int lsb;
    private final int msb;

    public SignalId(int nodeAddress, int didId, String id, int lsb, int msb) {
        this.nodeAddress = nodeAddress;
        this.didId = didId;
        this.id = id;
        this.lsb = lsb;
        this.msb = msb;
    }

    public int getNodeAddress() {
        return nodeAddress;
    }

    public int getDidId() {
        return didId;
    }

    public String getId() {
        return id;
    }

    public int getLsb() {
        return lsb;
    }

    public int getMsb() {
        return msb;
    }
}
