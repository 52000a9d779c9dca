/*
 * Command that tells the ServiceProcessor to record its last update time stamp and returns
 * nothing.
 */
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.otx.command.AbstractCommand;

public class LastUpdatedTimeCommand extends  AbstractCommand<ServiceProcessor, Void, Exception> {

	@Override
	public Void execute(ServiceProcessor receiver) {
		receiver.setLastUpdateTimeStamp();
		return null;
	}
	
}
