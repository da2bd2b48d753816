package com.vmware.vim.binding.vmodl;

/**
 * Stand-in for the vmodl key/value pair.
 */
public interface KeyAnyValue {
    String getKey();

    void setKey(String key);

    Object getValue();

    void setValue(Object value);
}
