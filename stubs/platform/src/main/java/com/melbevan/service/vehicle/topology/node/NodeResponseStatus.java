// Stand-in for the platform's response status of a topology node.
package com.melbevan.service.vehicle.topology.node;

public interface NodeResponseStatus {

    void setNegativeResponseCode(String code);

    void setResponseCategory(ResponseCategory category);

    void setResponseState(NodeResponseStatusImpl.ResponseState state);

    void setSnMismatch(String expected, String actual);
}
