package com.vmware.vim.binding.sca.configuration.metadata;

/**
 * Describes a configuration property: its type, whether it is read-only, and the
 * XML-Schema facets its values must satisfy.
 */
public class PropertyDescriptor extends MemberDescriptor {
    private TypeDescriptor _type;
    private Boolean _immutable;
    private XSFacet[] _staticValueSpace;

    public TypeDescriptor getType() {
        return _type;
    }

    public void setType(TypeDescriptor type) {
        _type = type;
    }

    public Boolean getImmutable() {
        return _immutable;
    }

    public void setImmutable(Boolean immutable) {
        _immutable = immutable;
    }

    public XSFacet[] getStaticValueSpace() {
        return _staticValueSpace;
    }

    public void setStaticValueSpace(XSFacet[] staticValueSpace) {
        _staticValueSpace = staticValueSpace;
    }
}
