package com.vmware.sca.scm.validators.datatype;

/**
 * A facet given to a datatype validator is not valid.
 */
public class InvalidDatatypeFacetException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidDatatypeFacetException(String message, Throwable cause) {
        super(message, cause);
    }
}
