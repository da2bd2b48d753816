package com.vmware.vim.sso.client;

/**
 * Stand-in for the SSO STS client factory.
 */
public final class DefaultSecurityTokenServiceFactory {

    private DefaultSecurityTokenServiceFactory() {
    }

    public static SecurityTokenService getSecurityTokenService(SecurityTokenServiceConfig config) {
        return new SecurityTokenService(config);
    }
}
