/*
 * Holds a list of DidState entries for XML binding and Java serialization, plus a short counter
 * that hands out state ids. setMaxStateId seeds the counter and getMaxStateIdAndIncrement returns
 * it, then moves it on.
 */
package com.melbevan.dsp.domain.vehicle.data.module.did.state;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DidStates implements Serializable {

	private static final long serialVersionUID = 8281229236648112748L;
	
	private List<DidState> states;
	private short maxStateId = 0;
	
	public List<DidState> getStates() {
		return states;
	}

	public void setStates(List<DidState> states) {
		this.states = states;
	}

	/**
	 * @return the maxStateId
	 */
	public short getMaxStateIdAndIncrement() {
		// Post-increment returns the value before adding one, so after setMaxStateId(3) successive
		// calls return 3, then 4.
		return maxStateId++;
	}

	/**
	 * @param maxStateId the maxStateId to set
	 */
	public void setMaxStateId(short maxStateId) {
		this.maxStateId = maxStateId;
	}

	public void add(DidState state) {
		// The list is created on the first add, so getStates stays null until something is added
		// or set.
		if ( states == null ) {
			states = new ArrayList<DidState>();
		}
		states.add(state);
	}
}
