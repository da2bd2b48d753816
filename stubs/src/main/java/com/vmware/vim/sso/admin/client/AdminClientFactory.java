package com.vmware.vim.sso.admin.client;

/**
 * Stand-in for the SSO admin client factory.
 */
public interface AdminClientFactory {

    AdminClient createAdminClient(ClientConfiguration configuration);
}
