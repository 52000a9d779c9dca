// Stand-in for the platform's modified (compliance) value of a DID response.
package com.melbevan.service.vehicle.topology.did;

public class ModifiedResponseImpl {

    private String modifiedResponse;

    public void setModifiedResponse(String modifiedResponse) {
        this.modifiedResponse = modifiedResponse;
    }
}
