package com.vmware.vim.binding.sca.configuration.metadata;

/**
 * Describes a member of a type, which may be optional.
 */
public class MemberDescriptor extends Descriptor {
    private Boolean _optional;

    public Boolean getOptional() {
        return _optional;
    }

    public void setOptional(Boolean optional) {
        _optional = optional;
    }
}
