/*
 * Lists the three value kinds a parameter can take.
 */
package com.melbevan.dsp.domain.vehicle.data.module.did.tool;

public enum ParamType {
	INTEGER, 
	STRING, 
	BOOLEAN
	;
}
