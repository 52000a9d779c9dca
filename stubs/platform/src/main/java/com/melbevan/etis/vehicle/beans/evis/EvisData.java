// Stand-in for the platform's vehicle report data: odometer, DTCs, test responses.
package com.melbevan.etis.vehicle.beans.evis;

public class EvisData {

    private OdometerReading odometerReading;
    private DTCList dtcList = new DTCList();
    private TestResponseList testResponseList;

    public void setOdometerReading(OdometerReading odometerReading) {
        this.odometerReading = odometerReading;
    }

    public DTCList getDTCList() {
        return dtcList;
    }

    public void setDTCList(DTCList dtcList) {
        this.dtcList = dtcList;
    }

    /** Null until test responses were stored. */
    public TestResponseList getTestResponseList() {
        return testResponseList;
    }

    public void setTestResponseList(TestResponseList testResponseList) {
        this.testResponseList = testResponseList;
    }
}
