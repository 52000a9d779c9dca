/*
 * Checked exception that keeps two VIN strings beside its message, one supplied and one read,
 * stored as given and returned by getters.
 */
package com.melbevan.dsp.domain.vehicle.exceptions;

public class InvalidVinException extends Exception {

	private static final long serialVersionUID = -7263519557401655082L;


	private String suppliedVin; 
	private String readVin;
	
	public InvalidVinException(	String message, 
								String suppliedVin,
								String readVin) {
		super(message);
		this.suppliedVin = suppliedVin;
		this.readVin = readVin;
	}

	public String getSuppliedVin() {
		return suppliedVin;
	}

	public String getReadVin() {
		return readVin;
	}
}
