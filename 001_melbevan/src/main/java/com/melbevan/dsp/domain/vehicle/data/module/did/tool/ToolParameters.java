/*
 * Holds ToolParameter entries for XML binding and serialization, with a short counter that hands
 * out parameter ids. Seed it with setMaxParamId.
 */
package com.melbevan.dsp.domain.vehicle.data.module.did.tool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ToolParameters implements Serializable {

	private static final long serialVersionUID = -7187188509312686812L;

	private List<ToolParameter> params;
	private short maxParamId = 0;
	
	public List<ToolParameter> getParams() {
		return params;
	}

	public void setParams(List<ToolParameter> params) {
		this.params = params;
	}

	/**
	 * @return the maxParamId
	 */
	public short getMaxParameterIdAndIncrement() {
		// Returns the current value, then adds one: after setMaxParamId(5), calls return 5, then
		// 6.
		return maxParamId++;
	}

	/**
	 * @param maxStateId the maxParamId to set
	 */
	public void setMaxParamId(short maxStateId) {
		this.maxParamId = maxStateId;
	}

	public void add(ToolParameter param) {
		// The list is created on the first add, so getParams returns null until then.
		if ( params == null ) {
			params = new ArrayList<ToolParameter>();
		}
		params.add(param);
	}
}
