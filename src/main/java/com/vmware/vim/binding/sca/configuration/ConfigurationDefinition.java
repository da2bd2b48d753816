package com.vmware.vim.binding.sca.configuration;

import com.vmware.vim.binding.sca.configuration.metadata.TypeDescriptor;

/**
 * A configuration resource of a service and the metadata describing its parameters.
 */
public class ConfigurationDefinition {
    private String _resourceKey;
    private TypeDescriptor _metadata;

    public String getResourceKey() {
        return _resourceKey;
    }

    public void setResourceKey(String resourceKey) {
        _resourceKey = resourceKey;
    }

    public TypeDescriptor getMetadata() {
        return _metadata;
    }

    public void setMetadata(TypeDescriptor metadata) {
        _metadata = metadata;
    }
}
