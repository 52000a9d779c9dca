package com.melbevan.dsp.domain.application.services;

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
 * The Class DSPTesterPresentTimerTask periodically sends Tester Present messages to a module.
 *
 *
 */
public class DSPTesterPresentTimerTask extends TimerTask {

	/** The Constant LOG. */
	private static final Logger LOG = LoggerFactory.getLogger(DSPTesterPresentTimerTask.class);

	/** The Constant WRITE_TIMEOUT. */
	private static final int WRITE_TIMEOUT = 500;

	/** The vehicle comms. */
	private final VehicleComms commObj;

	/** The vehicle msg list. */
	private final List<VehicleMessage> vehicleMessages = new ArrayList<VehicleMessage>();

	/** The module address. */
	private int moduleAddress;

	/** The vehicle N w. */
	private VehicleNetwork vehicleNW;

	/**
	 * Instantiates a new tester present task.
	 * 
	 * @param commObj
	 *            the comm obj
	 * @param moduleAddr
	 *            the module addr
	 * @param vn
	 *            the vn
	 */
	public DSPTesterPresentTimerTask(VehicleComms commObj, int moduleAddr, VehicleNetwork vn) {

		this.moduleAddress = moduleAddr;
		this.vehicleNW = vn;
		this.commObj = commObj;
        // Big-endian four-byte address prefix, e.g. 0x7DF becomes 00 00 07 DF.
        byte[] nodeAddress = ByteBuffer.allocate(4).putInt(moduleAddr).array();
        // these two addresses get Tester Present with the suppress-response bit set
        if ((moduleAddr != 0x7DF)&&(moduleAddr != 0xE400))
		{
			// Every other address gets sub-function byte 0x02, with the suppress bit (0x80) clear.
			vehicleMessages.add(new VehicleMessage(vn, new byte[]{
			        nodeAddress[0],nodeAddress[1],nodeAddress[2],nodeAddress[3],
			        0x3E, 0x02 }));
		}else
		{
			// 0x80 is sub-function 0 with only the suppress bit set.
			vehicleMessages.add(new VehicleMessage(vn, new byte[]{
	                nodeAddress[0],nodeAddress[1],nodeAddress[2],nodeAddress[3],
			        0x3E, (byte) 0x80 }));
		}

	}

	/* (non-Javadoc)
	 * @see java.util.TimerTask#run()
	 */
	@Override
	public void run() {
		// The same prebuilt message is resent on every tick.
		try {
			commObj.writeMessages(vehicleMessages, WRITE_TIMEOUT);
		} catch (VehicleCommsException e) {
			LOG.error("write Message exception", e);
			// On a write failure, the exception is recorded, all tester-present tasks are stopped
			// and the connection is dropped. Nothing propagates, since run cannot throw checked
			// exceptions.
			try {
				if (DspTesterPresent.getTesterPresentObject() != null) {
					DspTesterPresent.getTesterPresentObject().setException(e);
					DspTesterPresent.getTesterPresentObject().stopAllTesterPresent();
				}
				// Runs even when no DspTesterPresent object exists.
				commObj.disconnect();
			} catch (VehicleCommsException e1) {
				LOG.error("Disconnect exception", e1);
			}
		}
	}

	/**
	 * Send initial request.
	 *
	 * @throws VehicleCommsException the vehicle comms exception
	 */
	public void sendInitialRequest() throws VehicleCommsException{
		// Unlike run, this lets a failure reach the caller and does no cleanup.
		commObj.writeMessages(vehicleMessages, WRITE_TIMEOUT);
	}

}
