/*
 * Wraps a Xerces 1 StringDatatypeValidator, built through the base class so Xerces exceptions are
 * mapped to this package's own.
 */
package com.vmware.sca.scm.validators.datatype;

import java.util.Hashtable;

/**
 * Validator of xsd:string.
 */
public class StringDatatypeValidator extends DatatypeValidator {

    public StringDatatypeValidator() throws InvalidDatatypeFacetException {
        this(null, null, false);
    }

    /**
     * The base, if any, is unwrapped to its Xerces validator, and the facets restrict it.
     */
    public StringDatatypeValidator(DatatypeValidator base, Hashtable<?, ?> facets, boolean derivedByList)
            throws InvalidDatatypeFacetException {
        super(() -> new org.apache.xerces.validators.datatype.StringDatatypeValidator(
                xerces(base), facets, derivedByList));
    }
}
