package com.vmware.sca.scm.validators.datatype;

/**
 * A value does not match its datatype or the datatype's facets.
 */
public class InvalidDatatypeValueException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidDatatypeValueException(String message, Throwable cause) {
        super(message, cause);
    }
}
