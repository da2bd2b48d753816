/*
 * Wraps a Xerces 1 BooleanDatatypeValidator that the base class builds, so its facet errors arrive
 * as this package's InvalidDatatypeFacetException.
 */
package com.vmware.sca.scm.validators.datatype;

import java.util.Hashtable;

/**
 * Validator of xsd:boolean.
 */
public class BooleanDatatypeValidator extends DatatypeValidator {

    /**
     * Plain xsd:boolean, with no base, no facets and no list derivation.
     */
    public BooleanDatatypeValidator() throws InvalidDatatypeFacetException {
        this(null, null, false);
    }

    public BooleanDatatypeValidator(DatatypeValidator base, Hashtable<?, ?> facets, boolean derivedByList)
            throws InvalidDatatypeFacetException {
        super(() -> new org.apache.xerces.validators.datatype.BooleanDatatypeValidator(
                xerces(base), facets, derivedByList));
    }
}
