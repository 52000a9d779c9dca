package com.melbevan.dsp.domain.application.services;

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

/**
 * Class to start/Stop DSP Tester present.
 *
 */
public class DspTesterPresent {

    private static final Logger LOG = LoggerFactory.getLogger(DspTesterPresent.class);

    private final VehicleComms canCommObj;
    private VehicleComms doipCommObj;

    private final Map<String, Timer> mapTasks = new HashMap<>();
    private static DspTesterPresent testerPresentObj = null;

    @SuppressFBWarnings("UWF_NULL_FIELD")
    private VehicleCommsException exp = null;

    /**
     * A null comms looks up both comm services. A non-null comms is used for CAN only, and DoIP
     * stays null until setDoIPComms is called.
     */
    private DspTesterPresent(VehicleComms comms) {
        if (comms == null) {
            canCommObj = ServiceHelper.getService(J2534VehicleComms.class);
            doipCommObj = ServiceHelper.getService(DoIPVehicleComms.class);
        } else {
            canCommObj = comms;
            doipCommObj = null;
        }
    }

    /**
     * Method to get Singleton instance.
     *
     * @return DspTestPresent object
     */
    public static synchronized DspTesterPresent getInstance(VehicleComms comms) {
        if (testerPresentObj == null) {
            testerPresentObj = new DspTesterPresent(comms);
        }
        return testerPresentObj;
    }

    /**
     * Method to store the doIP Comms object.
     * @param commObj
     */
    public void setDoIPComms(VehicleComms commObj) {
        doipCommObj = commObj;
    }

    /**
     * Method to return the comm object based on the protocol.
     * @param protocol
     * @return the DoIP comm object for DoIP, otherwise the CAN comm object
     */
    public VehicleComms getCommObj(VehicleNetwork protocol) {
        if (protocol == VehicleNetwork.DOIP) {
            return doipCommObj;
        }
        return canCommObj;
    }

    /**
     * Start Tester present for the given module and protocol.
     *
     * @param moduleAddr address of the module
     * @param protocol protocol
     * @param sec Delay in seconds
     */
    public void startTesterPresent(int moduleAddr, VehicleNetwork protocol, int sec) {
        // The key is the address, an underscore, then the protocol's string form. It allows at
        // most one timer per address and protocol pair.
        String strKey = String.format("%d_%s", moduleAddr, protocol);

        // A stored exception is cleared only when no tasks are running, so an error from a running
        // task survives later starts.
        if (mapTasks.isEmpty()) {
            resetException();
        }

        if (!mapTasks.containsKey(strKey)) {
            
            VehicleComms commObj = getCommObj(protocol);
            DSPTesterPresentTimerTask tp =
                    new DSPTesterPresentTimerTask(commObj, moduleAddr, protocol);

            try {
                commObj.connect(protocol);
                // The first request is sent synchronously, so a connect or send failure is caught
                // here. No timer is then registered, and a later call can retry.
                tp.sendInitialRequest();
                
                Timer timer = new Timer();
                // Runs at once and then every sec seconds. For example, sec 2 gives a 2000 ms
                // period. The long literal keeps the multiplication out of int overflow.
                timer.schedule(tp, 0L, sec * 1000L);

                mapTasks.put(strKey, timer);

            } catch (VehicleCommsException ex) {
                LOG.error("startTesterPresent", ex);
                setException(ex);
            }
        }
    }

    /**
     * Stop Tester Present for specific module and protocol.
     *
     * @param moduleAddr address of the module
     * @param protocol protocol
     */
    public void stopTesterPresent(int moduleAddr, VehicleNetwork protocol) {
        String strKey = String.format("%d_%s", moduleAddr, protocol);

        if (mapTasks.containsKey(strKey)) {
            mapTasks.get(strKey).cancel();
            mapTasks.remove(strKey);
        }
    }

    /**
     * Stop All Tasks.
     */
    public void stopAllTesterPresent() {
        // Every timer is cancelled before the map is cleared, so no task keeps running untracked.
        for (Map.Entry<String, Timer> entry : mapTasks.entrySet()) {
            mapTasks.get(entry.getKey()).cancel();
        }
        mapTasks.clear();
    }

    public VehicleCommsException getException() {
        return exp;
    }

    /**
     * Reset vehicleCommsException object.
     */
    public void resetException() {
        exp = null;
    }

    /**
     * to set vehicleCommsException object.
     */
    public void setException(VehicleCommsException ex) {
        exp = ex;
    }

    /**
     * Method to get Singleton instance.
     *
     * @return DspTestPresent object
     */
    public static synchronized DspTesterPresent getTesterPresentObject() {
        return testerPresentObj;
    }
}
