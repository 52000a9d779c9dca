package com.melbevan.dsp.domain.vehicle.data.module.service;

import java.io.Serializable;

/**
 * One negative response code a module may answer, as kept in NegativeResponseCodes.
 */
public class NegativeResponseCode implements Serializable {

	private static final long serialVersionUID = 6813322509517409763L;
}
