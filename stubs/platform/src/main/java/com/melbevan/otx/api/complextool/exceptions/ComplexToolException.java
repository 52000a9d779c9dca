// Stand-in for the platform's error of the complex tool service.
package com.melbevan.otx.api.complextool.exceptions;

public class ComplexToolException extends Exception {

    public ComplexToolException(String message) {
        super(message);
    }
}
