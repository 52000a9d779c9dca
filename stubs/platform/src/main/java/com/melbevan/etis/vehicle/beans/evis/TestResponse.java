// Stand-in for the platform's per-module test response record.
package com.melbevan.etis.vehicle.beans.evis;

import com.melbevan.service.vehicle.topology.node.NetworkType;

import java.util.List;

public class TestResponse {

    private String nodeAddress;
    private NetworkType networkType;
    private List<TestResultResponse> testResultResponses;

    public String getNodeAddress() {
        return nodeAddress;
    }

    public void setNodeAddress(String nodeAddress) {
        this.nodeAddress = nodeAddress;
    }

    public void setNetworkType(NetworkType networkType) {
        this.networkType = networkType;
    }

    public void setTestResultResponses(List<TestResultResponse> testResultResponses) {
        this.testResultResponses = testResultResponses;
    }
}
