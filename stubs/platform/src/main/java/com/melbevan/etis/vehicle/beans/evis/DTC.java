// Stand-in for the platform's DTC record of the vehicle report.
package com.melbevan.etis.vehicle.beans.evis;

import com.melbevan.service.vehicle.topology.node.NetworkType;

public class DTC {

    private String nodeAddress;
    private String dtcId;
    private String dtcTransform;
    private String dtcFailureType;
    private String dtcStatusBit;
    private DTCType dtcType;
    private SnapshotList snapshotList = new SnapshotList();
    private byte[] dtcValue;
    private String description;
    private String dtcFormat;
    private NetworkType networkType;
    private ProtocolType protocol;

    public String getNodeAddress() {
        return nodeAddress;
    }

    public void setNodeAddress(String nodeAddress) {
        this.nodeAddress = nodeAddress;
    }

    public String getDTCId() {
        return dtcId;
    }

    public void setDTCId(String dtcId) {
        this.dtcId = dtcId;
    }

    public String getDTCTransform() {
        return dtcTransform;
    }

    public void setDTCTransform(String dtcTransform) {
        this.dtcTransform = dtcTransform;
    }

    public String getDTCFailureType() {
        return dtcFailureType;
    }

    public void setDTCFailureType(String dtcFailureType) {
        this.dtcFailureType = dtcFailureType;
    }

    public String getDTCStatusBit() {
        return dtcStatusBit;
    }

    public void setDTCStatusBit(String dtcStatusBit) {
        this.dtcStatusBit = dtcStatusBit;
    }

    public DTCType getDtcType() {
        return dtcType;
    }

    public void setDtcType(DTCType dtcType) {
        this.dtcType = dtcType;
    }

    public SnapshotList getSnapshotList() {
        return snapshotList;
    }

    public void setSnapshotList(SnapshotList snapshotList) {
        this.snapshotList = snapshotList;
    }

    public void setDTCValue(byte[] dtcValue) {
        this.dtcValue = dtcValue == null ? null : dtcValue.clone();
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDtcFormat(String dtcFormat) {
        this.dtcFormat = dtcFormat;
    }

    public void setNetworkType(NetworkType networkType) {
        this.networkType = networkType;
    }

    public void setProtocol(ProtocolType protocol) {
        this.protocol = protocol;
    }
}
