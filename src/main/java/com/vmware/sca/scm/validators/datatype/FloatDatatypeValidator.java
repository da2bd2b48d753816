/*
 * Wraps a Xerces 1 FloatDatatypeValidator; the base class runs the factory lambda and turns Xerces
 * facet errors into this package's exception.
 */
package com.vmware.sca.scm.validators.datatype;

import java.util.Hashtable;

/**
 * Validator of xsd:float.
 */
public class FloatDatatypeValidator extends DatatypeValidator {

    public FloatDatatypeValidator() throws InvalidDatatypeFacetException {
        this(null, null, false);
    }

    /**
     * A null base gives a built-in type, while a non-null one is passed on as its Xerces
     * validator.
     */
    public FloatDatatypeValidator(DatatypeValidator base, Hashtable<?, ?> facets, boolean derivedByList)
            throws InvalidDatatypeFacetException {
        super(() -> new org.apache.xerces.validators.datatype.FloatDatatypeValidator(
                xerces(base), facets, derivedByList));
    }
}
