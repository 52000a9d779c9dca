/*
 * Checked exception that carries a message and, through the second constructor, an underlying
 * cause.
 */
package com.melbevan.dsp.domain.vehicle.exceptions;

public class GDSPartNumberServiceException extends Exception {

	private static final long serialVersionUID = 5510949378289277894L;

	public GDSPartNumberServiceException(String message) {
		super(message);
	}

	public GDSPartNumberServiceException(String message, Throwable cause) {
		super(message, cause);
	}

}
