package com.melbevan.dsp.domain.vehicle.data.module.did.state;

import java.io.Serializable;

/**
 * A description of an enumerated DID state under its short id.
 */
public class DidState implements Serializable {

	private static final long serialVersionUID = -3105484716021384210L;

	private Short id;
	private String description;

	public DidState() {
	}

	public DidState(Short id, String description) {
		this.id = id;
		this.description = description;
	}
}
