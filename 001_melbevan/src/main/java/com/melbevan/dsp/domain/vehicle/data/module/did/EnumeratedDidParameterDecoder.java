/*
 * Turns a matched member's description id into the text that EnumeratedDidParameter.decode
 * returns.
 */
package com.melbevan.dsp.domain.vehicle.data.module.did;

public interface EnumeratedDidParameterDecoder {
	String decode(Short descriptionId);
}
