/*
 * Wraps a Xerces 1 DoubleDatatypeValidator, created through the base class, which rethrows Xerces
 * facet errors as InvalidDatatypeFacetException.
 */
package com.vmware.sca.scm.validators.datatype;

import java.util.Hashtable;

/**
 * Validator of xsd:double.
 */
public class DoubleDatatypeValidator extends DatatypeValidator {

    public DoubleDatatypeValidator() throws InvalidDatatypeFacetException {
        this(null, null, false);
    }

    /**
     * A non-null base is unwrapped to its Xerces validator before the facets apply to it.
     */
    public DoubleDatatypeValidator(DatatypeValidator base, Hashtable<?, ?> facets, boolean derivedByList)
            throws InvalidDatatypeFacetException {
        super(() -> new org.apache.xerces.validators.datatype.DoubleDatatypeValidator(
                xerces(base), facets, derivedByList));
    }
}
