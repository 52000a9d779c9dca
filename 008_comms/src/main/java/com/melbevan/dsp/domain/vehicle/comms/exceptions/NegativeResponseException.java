/*
 * Vehicle communication failure caused by a negative response, carrying the decoded
 * NegativeResponseCode so handlers can branch on it; both constructors store the code exactly as
 * passed.
 */
package com.melbevan.dsp.domain.vehicle.comms.exceptions;

import com.melbevan.dsp.domain.vehicle.comms.uds.NegativeResponseCode;

public class NegativeResponseException extends VehicleCommsException {
    
    private static final long serialVersionUID = 3431433676639619014L;
    
    private NegativeResponseCode nrc;

    public NegativeResponseException(String message, NegativeResponseCode nrc) {
        super(message);
        this.nrc = nrc;
    }
    
    public NegativeResponseException(String message, Exception cause, NegativeResponseCode nrc) {
        super(message, cause);
        this.nrc = nrc;
    }

    public NegativeResponseCode getNegativeResponseCode() {
        return nrc;
    }
}
