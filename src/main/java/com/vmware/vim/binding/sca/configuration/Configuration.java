/*
 * Pairs a resource key with the parameter values currently set for that resource, in the form that
 * ServiceConfigurationManager.getConfiguration and getConfigurations deliver.
 */
package com.vmware.vim.binding.sca.configuration;

/**
 * The current parameters of one configuration resource of a service.
 */
public class Configuration {
    private String _resourceKey;
    /**
     * Stored as given; duplicate parameter names go unchecked.
     */
    private Parameter[] _parameters;

    public String getResourceKey() {
        return _resourceKey;
    }

    public void setResourceKey(String resourceKey) {
        _resourceKey = resourceKey;
    }

    public Parameter[] getParameters() {
        return _parameters;
    }

    public void setParameters(Parameter[] parameters) {
        _parameters = parameters;
    }
}
