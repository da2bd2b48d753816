package com.vmware.vim.binding.vmodl;

/**
 * Stand-in for the vmodl reference to a managed object: its type, id and server.
 */
public class ManagedObjectReference {
    private String _type;
    private String _value;
    private String _serverGuid;

    public ManagedObjectReference() {
    }

    public ManagedObjectReference(String type, String value, String serverGuid) {
        _type = type;
        _value = value;
        _serverGuid = serverGuid;
    }

    public String getType() {
        return _type;
    }

    public void setType(String type) {
        _type = type;
    }

    public String getValue() {
        return _value;
    }

    public void setValue(String value) {
        _value = value;
    }

    public String getServerGuid() {
        return _serverGuid;
    }

    public void setServerGuid(String serverGuid) {
        _serverGuid = serverGuid;
    }
}
