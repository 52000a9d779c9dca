/*
 * Builds a serializable tool record that takes its id from a ComplexTool and keeps the caller's
 * lists of parameter ids and overrides. The constructor routes each value through its setter, so
 * later changes use the same fields.
 */
package com.melbevan.dsp.domain.vehicle.data.module.did.tool;

import com.melbevan.fdrs.masterlists.ComplexTool;

import java.io.Serializable;
import java.util.List;

public class Tool implements Serializable {

	private static final long serialVersionUID = -7711010505730793762L;

	private String id;
	private List<Short> paramIds;
	private List<ToolOverride> overrides;
	
	public Tool(ComplexTool cTool, List<Short> params, List<ToolOverride> overrides) {
		// Only the id is read from cTool, and a null cTool throws NullPointerException here.
		setId(cTool.getId());
		setParamIds(params);
		setToolOverrides(overrides);
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<Short> getParamIds() {
		return paramIds;
	}

	public void setParamIds(List<Short> paramIds) {
		this.paramIds = paramIds;
	}
	
	public List<ToolOverride> getToolOverrides() {
		return overrides;
	}

	public void setToolOverrides(List<ToolOverride> overrides) {
		this.overrides = overrides;
	}
}
