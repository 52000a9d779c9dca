// Stand-in for the platform's result of one test on a module.
package com.melbevan.etis.vehicle.beans.evis;

public class TestResultResponse {

    private TestType testType;
    private ResponseType responseType;

    public void setTestType(TestType testType) {
        this.testType = testType;
    }

    public void setResponseType(ResponseType responseType) {
        this.responseType = responseType;
    }
}
