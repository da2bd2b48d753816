package com.vmware.vim.binding.sca.configuration.metadata;

/**
 * An XML-Schema facet restricting the values of a property.
 */
public class XSFacet {
    private XSFacetType _type;
    private Object _value;

    public XSFacetType getType() {
        return _type;
    }

    public void setType(XSFacetType type) {
        _type = type;
    }

    public Object getValue() {
        return _value;
    }

    public void setValue(Object value) {
        _value = value;
    }
}
