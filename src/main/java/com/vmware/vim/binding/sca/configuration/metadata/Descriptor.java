/*
 * Carries the fields shared by every metadata node: TypeDescriptor and MemberDescriptor extend it
 * directly, and PropertyDescriptor extends it through MemberDescriptor.
 */
package com.vmware.vim.binding.sca.configuration.metadata;

import com.vmware.vim.binding.vmodl.KeyAnyValue;

/**
 * Base of the configuration metadata descriptors: name, title, description and free-form options.
 */
public class Descriptor {
    private String _name;
    private String _title;
    private String _description;
    /**
     * Free-form key/value pairs; nothing here restricts keys, value types or duplicates.
     */
    private KeyAnyValue[] _options;

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public KeyAnyValue[] getOptions() {
        return _options;
    }

    public void setOptions(KeyAnyValue[] options) {
        _options = options;
    }
}
