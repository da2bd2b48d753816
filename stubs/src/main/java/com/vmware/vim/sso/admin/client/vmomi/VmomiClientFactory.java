package com.vmware.vim.sso.admin.client.vmomi;

import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.client.AdminClientFactory;

/**
 * Stand-in for the SSO admin client factory of the vmomi transport.
 */
public final class VmomiClientFactory {

    private VmomiClientFactory() {
    }

    public static AdminClientFactory createAdminClientFactory(VmomiClientConfiguration config) {
        return clientConfiguration -> new AdminClient(config.getUri());
    }
}
