package com.vmware.vim.vmomi.server;

/**
 * Stand-in for the vmomi server's base of a managed object: its id and the guid of its server.
 */
public class ManagedObjectBase {
    private final String _moid;
    private final String _serverGuid;

    public ManagedObjectBase(String moid, String serverGuid) {
        _moid = moid;
        _serverGuid = serverGuid;
    }

    /** @return the managed object id, the {@code _this} of the calls made on it */
    public String getId() {
        return _moid;
    }

    public String getServerGuid() {
        return _serverGuid;
    }
}
