// Stand-in for the platform's node response status bean.
package com.melbevan.service.vehicle.topology.node;

public class NodeResponseStatusImpl implements NodeResponseStatus {

    /** State of a node's answers. */
    public enum ResponseState {
        NRC, SN_MISMATCH
    }

    private String negativeResponseCode;
    private ResponseCategory responseCategory;
    private ResponseState responseState;
    private String expectedSerialNumber;
    private String actualSerialNumber;

    @Override
    public void setNegativeResponseCode(String code) {
        this.negativeResponseCode = code;
    }

    @Override
    public void setResponseCategory(ResponseCategory category) {
        this.responseCategory = category;
    }

    @Override
    public void setResponseState(ResponseState state) {
        this.responseState = state;
    }

    @Override
    public void setSnMismatch(String expected, String actual) {
        this.expectedSerialNumber = expected;
        this.actualSerialNumber = actual;
        this.responseState = ResponseState.SN_MISMATCH;
    }
}
