package com.vmware.vim.binding.sca.configuration.metadata;

/**
 * Describes a type: a configuration resource or the type of a property, with its properties.
 */
public class TypeDescriptor extends Descriptor {
    private PropertyDescriptor[] _properties;
    private Boolean _immutable;

    public PropertyDescriptor[] getProperties() {
        return _properties;
    }

    public void setProperties(PropertyDescriptor[] properties) {
        _properties = properties;
    }

    public Boolean getImmutable() {
        return _immutable;
    }

    public void setImmutable(Boolean immutable) {
        _immutable = immutable;
    }
}
