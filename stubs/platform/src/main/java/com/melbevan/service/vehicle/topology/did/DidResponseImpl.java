// Stand-in for the platform's DID response bean.
package com.melbevan.service.vehicle.topology.did;

import com.melbevan.service.vehicle.topology.part.DidResponseMessage;

import java.util.HashSet;
import java.util.Set;

public class DidResponseImpl implements DidResponse {

    private final Did did;
    private final String failureData;
    private final Set<DidResponse> complianceDids = new HashSet<>();
    private DidResponseMessage response;
    private ModifiedResponseImpl modifiedResponse;

    public DidResponseImpl(Did did, DidResponseMessage response, String failureData) {
        this.did = did;
        this.response = response;
        this.failureData = failureData;
    }

    @Override
    public Did getDid() {
        return did;
    }

    @Override
    public Set<DidResponse> getComplianceDids() {
        return complianceDids;
    }

    @Override
    public DidResponseMessage getResponse() {
        return response;
    }

    @Override
    public String getFailureData() {
        return failureData;
    }

    public void setDidResponseMessage(DidResponseMessage response) {
        this.response = response;
    }

    public void setModifiedResponse(ModifiedResponseImpl modifiedResponse) {
        this.modifiedResponse = modifiedResponse;
    }
}
