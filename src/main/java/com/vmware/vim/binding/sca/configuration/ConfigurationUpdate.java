/*
 * Names one resource and lists the parameters to add and those to update; this is the input that
 * ServiceConfigurationManager's validate, update and forceUpdate take.
 */
package com.vmware.vim.binding.sca.configuration;

/**
 * Parameters to add and to update in one configuration resource.
 */
public class ConfigurationUpdate {
    private String _resourceKey;
    /**
     * Both arrays stay null until set, and nothing here requires either one.
     */
    private Parameter[] _add;
    private Parameter[] _update;

    public String getResourceKey() {
        return _resourceKey;
    }

    public void setResourceKey(String resourceKey) {
        _resourceKey = resourceKey;
    }

    public Parameter[] getAdd() {
        return _add;
    }

    public void setAdd(Parameter[] add) {
        _add = add;
    }

    public Parameter[] getUpdate() {
        return _update;
    }

    public void setUpdate(Parameter[] update) {
        _update = update;
    }
}
