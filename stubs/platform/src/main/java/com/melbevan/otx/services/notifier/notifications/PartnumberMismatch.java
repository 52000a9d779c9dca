// Stand-in for the platform's part number mismatch notification.
package com.melbevan.otx.services.notifier.notifications;

public class PartnumberMismatch {

    private final String vin;
    private final String module;
    private final String givisPartNumber;
    private final String readPartNumber;

    public PartnumberMismatch(String vin, String module, String givisPartNumber, String readPartNumber) {
        this.vin = vin;
        this.module = module;
        this.givisPartNumber = givisPartNumber;
        this.readPartNumber = readPartNumber;
    }

    public String getVin() {
        return vin;
    }

    public String getModule() {
        return module;
    }

    public String getGivisPartNumber() {
        return givisPartNumber;
    }

    public String getReadPartNumber() {
        return readPartNumber;
    }
}
