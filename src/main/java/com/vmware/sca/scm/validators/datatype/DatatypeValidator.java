package com.vmware.sca.scm.validators.datatype;

/**
 * An XML-Schema datatype validator: checks a value against a built-in type and
 * the facets of the type derived from it. The work is done by the Xerces 1
 * validator it wraps.
 */
public abstract class DatatypeValidator {
    private final org.apache.xerces.validators.datatype.DatatypeValidator _validator;

    /** Creates the wrapped Xerces validator. */
    interface XercesFactory {
        org.apache.xerces.validators.datatype.DatatypeValidator create()
                throws org.apache.xerces.validators.datatype.InvalidDatatypeFacetException;
    }

    DatatypeValidator(XercesFactory factory) throws InvalidDatatypeFacetException {
        try {
            _validator = factory.create();
        } catch (org.apache.xerces.validators.datatype.InvalidDatatypeFacetException e) {
            throw new InvalidDatatypeFacetException(e.getMessage(), e);
        }
    }

    /** @return the Xerces validator wrapped by base, or null for no base */
    static org.apache.xerces.validators.datatype.DatatypeValidator xerces(DatatypeValidator base) {
        return base != null ? base._validator : null;
    }

    /**
     * Checks content against the type and its facets.
     * @throws InvalidDatatypeValueException when the content is not valid
     */
    public Object validate(String content, Object state) throws InvalidDatatypeValueException {
        try {
            return _validator.validate(content, state);
        } catch (org.apache.xerces.validators.datatype.InvalidDatatypeValueException e) {
            throw new InvalidDatatypeValueException(e.getMessage(), e);
        }
    }
}
