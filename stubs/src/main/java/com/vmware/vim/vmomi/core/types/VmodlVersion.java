package com.vmware.vim.vmomi.core.types;

/**
 * Stand-in for the vmomi vmodl version: here named by the initialized vmodl package that defines it.
 */
public class VmodlVersion {
    private final String _name;

    VmodlVersion(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    @Override
    public String toString() {
        return _name;
    }
}
