// Stand-in for the platform's failure of the vehicle communication interface.
package com.melbevan.etis.runtime.services.common.exceptions;

public class VciDeviceException extends Exception {
    private static final long serialVersionUID = 1L;
}
