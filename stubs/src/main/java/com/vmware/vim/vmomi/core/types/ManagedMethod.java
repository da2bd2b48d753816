package com.vmware.vim.vmomi.core.types;

/**
 * Stand-in for the vmomi description of a managed method: its managed-object type and name.
 */
public class ManagedMethod {
    private final String _managedObjectType;
    private final String _name;

    public ManagedMethod(String managedObjectType, String name) {
        _managedObjectType = managedObjectType;
        _name = name;
    }

    /** @return the wsdl name of the managed-object type that declares the method */
    public String getManagedObjectType() {
        return _managedObjectType;
    }

    public String getName() {
        return _name;
    }
}
