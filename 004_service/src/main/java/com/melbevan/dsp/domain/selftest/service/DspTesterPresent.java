/*
 * Runs periodic tester-present requests from a process-wide singleton, with one java.util.Timer
 * for each module address and protocol pair. startTesterPresent connects the comms object that
 * matches the protocol, sends a first request through DSPTesterPresentTimerTask and schedules that
 * task at a fixed period. stopTesterPresent and stopAllTesterPresent cancel timers and remove
 * their keys. A VehicleCommsException slot is kept so other code can set and read it, and it is
 * cleared whenever a start finds no timers running.
 */
package com.melbevan.dsp.domain.selftest.service;

import com.melbevan.dsp.domain.utilities.helpers.ServiceHelper;
import com.melbevan.dsp.domain.vehicle.comms.VehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.doipimpl.DoIPVehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.comms.j2534impl.J2534VehicleComms;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DspTesterPresent {
    private static final Logger LOG = LoggerFactory.getLogger(DspTesterPresent.class);
    /**
     * Used for every protocol other than VehicleNetwork.DOIP.
     */
    private final VehicleComms canCommObj;
    /**
     * Used only for DOIP; null when comms was given at creation, until setDoIPComms supplies one.
     */
    private VehicleComms doipCommObj;
    /**
     * Keys are moduleAddr, an underscore and the protocol, for example 2015_ followed by the
     * protocol name; each value is the timer running that pair's task.
     */
    private final Map<String, Timer> mapTasks = new HashMap<>();
    private static DspTesterPresent testerPresentObj = null;
    @SuppressFBWarnings(value = {"UWF_NULL_FIELD"})
    private VehicleCommsException exp = null;
    
    private DspTesterPresent(VehicleComms comms) {
        // With no comms given, both transports come from the service registry; otherwise the given
        // comms serves every non-DoIP protocol.
        if(null == comms) {
            canCommObj = (VehicleComms)(ServiceHelper.getService(J2534VehicleComms.class));
            doipCommObj = (VehicleComms)(ServiceHelper.getService(DoIPVehicleComms.class));
        }
        else {
            canCommObj = comms;
            doipCommObj = null;
        }
    }
    
    /**
     * Only the comms passed on the first call is used; later arguments are ignored.
     */
    public static synchronized DspTesterPresent getInstance(VehicleComms comms) {
        if (null == testerPresentObj) {
            testerPresentObj = new DspTesterPresent(comms);
        }
        return testerPresentObj;
    }

    public void setDoIPComms(VehicleComms commObj) {
        this.doipCommObj = commObj;
    }

    public VehicleComms getCommObj(VehicleNetwork protocol) {
        if(protocol == VehicleNetwork.DOIP)
            return this.doipCommObj;
        return this.canCommObj;
    }
    
    public void startTesterPresent(int moduleAddr, VehicleNetwork protocol, int sec) {
        String strKey = String.format("%d_%s", moduleAddr, protocol);
        // An empty map means no timer is running, so an exception left from an earlier run is
        // cleared.
        if(mapTasks.isEmpty()) {
            resetException();
        }
        // A pair that already has a timer is left alone, so repeated starts do not stack timers.
        if (!mapTasks.containsKey(strKey)) {
            VehicleComms commObj = getCommObj(protocol);
            DSPTesterPresentTimerTask tp = new DSPTesterPresentTimerTask(commObj,  moduleAddr, protocol);
            try {
                // Connect and the first request both happen before any timer exists; if either
                // throws, the error is only logged and no key is stored, so a later call can try
                // again.
                commObj.connect(protocol);                
                tp.sendInitialRequest();
                Timer timer = new Timer();
                // Delay 0 runs the task at once and then every sec seconds, for example sec 2
                // gives a 2000 ms period; the multiply is done as long.
                timer.schedule(tp, 0L, sec * 1000L);
                mapTasks.put(strKey, timer);
            } catch (VehicleCommsException ex) {
                LOG.error("startTesterPresent", ex);
            }
        }    
    }
    
    public void stopTesterPresent(int moduleAddr, VehicleNetwork protocol) {
        String strKey = String.format("%d_%s", moduleAddr, protocol);
        if (mapTasks.containsKey(strKey)) {     
            // Timer.cancel ends this pair's timer thread and drops any run still scheduled.
            mapTasks.get(strKey).cancel();
            mapTasks.remove(strKey);        
        }
    }
    
    public void stopAllTesterPresent() {
        for (Map.Entry<String, Timer> entry : mapTasks.entrySet()) {
            mapTasks.get(entry.getKey()).cancel();
        }
        // After clearing, the next startTesterPresent finds the map empty and resets the stored
        // exception.
        mapTasks.clear();
    }
    
    public VehicleCommsException getException() {
        return exp;
    }
    
    public void resetException() {
        exp = null;
    }
    
    public void setException(VehicleCommsException ex) {
        exp = ex;
    }
    
    /**
     * Returns null until getInstance has run; unlike getInstance, it never creates the object.
     */
    public static synchronized DspTesterPresent getTesterPresentObject() {
        return testerPresentObj;
    }    
}
