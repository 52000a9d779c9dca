/*
 * Holds a list of NegativeResponseCode entries for XML binding and serialization. The list is
 * created on the first add if none was set.
 */
package com.melbevan.dsp.domain.vehicle.data.module.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class NegativeResponseCodes implements Serializable {

	private static final long serialVersionUID = 1673556821837589715L;
	
	private List<NegativeResponseCode> negativeResponseCodes;
	
	public List<NegativeResponseCode> getNegativeResponseCodes() {
		return negativeResponseCodes;
	}

	/**
	 * The list reference is stored as given, so later add calls append to the caller's list.
	 */
	public void setNegativeResponseCodes(List<NegativeResponseCode> nrcs) {
		this.negativeResponseCodes = nrcs;
	}

	public void add(NegativeResponseCode subnet) {
		if ( negativeResponseCodes == null ) {
			negativeResponseCodes = new ArrayList<NegativeResponseCode>();
		}
		negativeResponseCodes.add(subnet);
	}
}
