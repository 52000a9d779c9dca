/*
 * Builds a serializable record of one parameter override from a ParameterOverride, copying its
 * uid, product-spec uid and enabled flag. It keeps the caller's list of overridden parameter ids
 * as given.
 */
package com.melbevan.dsp.domain.vehicle.data.module.did.tool;

import com.melbevan.fdrs.masterlists.ParameterOverride;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.List;

public class ToolOverride implements Serializable {

	private static final long serialVersionUID = 7463129717430817539L;
	
	private String prodSpecUid;
	private String uid;
	private boolean enabled;
	private List<Short> paramIds;
	
	public ToolOverride(ParameterOverride mdlOverride, List<Short> overriddenParams) {
		setUid(mdlOverride.getUid());
		setProdSpecUid(mdlOverride.getProdspecUid());
		setEnabled(mdlOverride.getEnabled());
		setParamIds(overriddenParams);
	}

	/**
	 * Suppresses the FindBugs warning about method names that differ only in capitalization, as
	 * getProdSpecUid does against ParameterOverride's getProdspecUid.
	 */
	@SuppressFBWarnings("NM_CONFUSING")
	public String getProdSpecUid() {
		return prodSpecUid;
	}

	@SuppressFBWarnings("NM_CONFUSING")
	public void setProdSpecUid(String prodSpecUid) {
		this.prodSpecUid = prodSpecUid;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public List<Short> getParamIds() {
		return paramIds;
	}

	public void setParamIds(List<Short> paramIds) {
		this.paramIds = paramIds;
	}
}
