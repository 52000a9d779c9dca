/*
 * Pairs a short parameter id with its Param in a serializable holder.
 */
package com.melbevan.dsp.domain.vehicle.data.module.did.tool;

import java.io.Serializable;

public class ToolParameter implements Serializable {

	private static final long serialVersionUID = -7555974687755941983L;

	private short id;
	private Param parameter;
	
	/**
	 * The boxed id is unboxed into the primitive field, so a null id throws NullPointerException.
	 */
	public ToolParameter(Short id, Param param) {
		this.id = id;
		this.parameter = param;
	}

	public short getId() {
		return id;
	}

	public void setId(short id) {
		this.id = id;
	}

	public Param getParameter() {
		return parameter;
	}

	public void setParameter(Param parameter) {
		this.parameter = parameter;
	}
}
