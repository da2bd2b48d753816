/*
 * Holds one configuration parameter as a name and a string value; Configuration and
 * ConfigurationUpdate carry arrays of it.
 */
package com.vmware.vim.binding.sca.configuration;

/**
 * A named configuration parameter and its value.
 */
public class Parameter {
    private String _name;
    private String _value;

    /**
     * Leaves name and value null for later setter calls.
     */
    public Parameter() {
    }

    public Parameter(String name, String value) {
        _name = name;
        _value = value;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getValue() {
        return _value;
    }

    public void setValue(String value) {
        _value = value;
    }
}
