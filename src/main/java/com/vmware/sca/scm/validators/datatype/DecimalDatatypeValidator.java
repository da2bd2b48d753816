/*
 * Wraps a Xerces 1 DecimalDatatypeValidator built through the base class factory; a derived type
 * passes its base validator together with the facets that restrict it.
 */
package com.vmware.sca.scm.validators.datatype;

import java.util.Hashtable;

/**
 * Validator of xsd:decimal (and the integer types derived from it).
 */
public class DecimalDatatypeValidator extends DatatypeValidator {

    /**
     * Built-in xsd:decimal, with no base, no facets and no list derivation.
     */
    public DecimalDatatypeValidator() throws InvalidDatatypeFacetException {
        this(null, null, false);
    }

    public DecimalDatatypeValidator(DatatypeValidator base, Hashtable<?, ?> facets, boolean derivedByList)
            throws InvalidDatatypeFacetException {
        super(() -> new org.apache.xerces.validators.datatype.DecimalDatatypeValidator(
                xerces(base), facets, derivedByList));
    }
}
