/*
 * Holds one pending memory read for a module and memory address string. notifyMessageReceived
 * stores the message and raises the received flag, and a caller can then check isResponseReceived
 * before reading getMessage.
 */
package com.melbevan.dsp.domain.vehicle.module.data;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.module.BaseModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadDmrMemoryByAddress {
    private static final Logger LOG = LoggerFactory.getLogger(ReadDmrMemoryByAddress.class);
    /**
     * False until notifyMessageReceived or setResponseReceived(true) runs; nothing here sets it
     * back automatically.
     */
    private boolean responseReceived = false;
    private BaseModule baseModule;
    private String memoryAddress;
    private VehicleMessage message;

    public ReadDmrMemoryByAddress(BaseModule baseModule, String memoryAddress) {
        this.setBaseModule(baseModule);
        this.setMemoryAddress(memoryAddress);
    }

    /**
     * Accepts any message without checking its contents, overwrites any earlier one, and always
     * returns true.
     */
    public boolean notifyMessageReceived(VehicleMessage message) {

        LOG.debug("service 23 - response received");
        setResponseReceived(true);
        this.setMessage(message);
        return true;
    }

    public BaseModule getBaseModule() {
        return baseModule;
    }

    public void setBaseModule(BaseModule baseModule) {
        this.baseModule = baseModule;
    }

    public String getMemoryAddress() {
        return memoryAddress;
    }

    public void setMemoryAddress(String memoryAddress) {
        this.memoryAddress = memoryAddress;
    }

    public VehicleMessage getMessage() {
        return message;
    }

    public void setMessage(VehicleMessage message) {
        this.message = message;
    }

    public boolean isResponseReceived() {
        return responseReceived;
    }

    public void setResponseReceived(boolean responseReceived) {
        this.responseReceived = responseReceived;
    }
}
