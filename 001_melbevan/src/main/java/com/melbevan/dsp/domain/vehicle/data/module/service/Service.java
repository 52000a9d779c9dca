package com.melbevan.dsp.domain.vehicle.data.module.service;

import java.io.Serializable;

/**
 * One diagnostic service a module supports, as kept in ModuleSrvcs.
 */
public class Service implements Serializable {

	private static final long serialVersionUID = -2380458730412958117L;
}
