/*
 * Sends one prebuilt tester-present message to a single module through a VehicleComms object. It
 * sends repeatedly from a java.util.Timer via run, or once via sendInitialRequest. The message is
 * built in the constructor and reused on every send. A failed periodic write stores the exception
 * on the DspTesterPresent object, stops all tester-present activity there and disconnects the
 * comms.
 */
package com.melbevan.dsp.domain.selftest.service;

import com.melbevan.dsp.domain.vehicle.comms.VehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class defines the task timer that needs to be executed in order to send
 * tester present at given interval
 * 
 */
public class DSPTesterPresentTimerTask extends TimerTask {

	private static final Logger LOG = LoggerFactory.getLogger(DSPTesterPresentTimerTask.class);
	private static final int WRITE_TIMEOUT = 500;
	private final VehicleComms commObj;
	private final List<VehicleMessage> vehicleMessages = new ArrayList<VehicleMessage>();
	private int moduleAddress;
	private VehicleNetwork vehicleNW;

	public DSPTesterPresentTimerTask(VehicleComms commObj, int moduleAddr, VehicleNetwork vn) {
		moduleAddress = moduleAddr;
		vehicleNW = vn;
		this.commObj = commObj;
		
                // Packs the address big-endian, so 0x7E0 becomes 00 00 07 E0. These four bytes are
                // followed by the service byte 0x3E and a sub-function byte.
                byte[] nodeAddress = ByteBuffer.allocate(4).putInt(moduleAddr).array();
		// 0x7DF and 0xE400 use sub-function 0x80, all other addresses 0x02
		if (moduleAddr == 0x7DF || moduleAddr == 0xE400) {
                    vehicleMessages.add(new VehicleMessage(vn, new byte[]{nodeAddress[0],nodeAddress[1],nodeAddress[2],nodeAddress[3],
                                            0x3E,(byte) 0x80}));     
		} else {
                    vehicleMessages.add(new VehicleMessage(vn, new byte[]{nodeAddress[0],nodeAddress[1],nodeAddress[2],nodeAddress[3],
                                            0x3E,0x02}));     
		}
	}

	@Override
	public void run() {
		try {
			commObj.writeMessages(vehicleMessages, WRITE_TIMEOUT);
		} catch (VehicleCommsException e) {
			// The exception is caught rather than rethrown, since an uncaught exception in a
			// TimerTask ends the Timer's thread. The failure is handed to the DspTesterPresent
			// object instead.
			LOG.error("write Message exception", e);
			try {
				if (DspTesterPresent.getTesterPresentObject() != null) {
		            DspTesterPresent.getTesterPresentObject().setException(e);
					DspTesterPresent.getTesterPresentObject().stopAllTesterPresent();
				}
				commObj.disconnect();
			} catch (VehicleCommsException e1) {
				LOG.error("Disconnect exception", e1);
			}
		}
	}
	
	/**
	 * Performs the same write as run, but a failure propagates to the caller instead of triggering
	 * the stop-and-disconnect handling.
	 */
	public void sendInitialRequest() throws VehicleCommsException {
		commObj.writeMessages(vehicleMessages, WRITE_TIMEOUT);
	}
}
