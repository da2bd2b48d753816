package com.vmware.vim.sso.admin.client;

import com.vmware.vim.sso.client.SamlToken;

/**
 * Stand-in for the SSO admin client's authentication: the stand-in's admin client does not check it.
 */
public class ClientConfiguration {

    /** An anonymous client. */
    public ClientConfiguration() {
    }

    public ClientConfiguration(AuthenticationData authenticationData) {
    }

    /** The token the client would present. */
    public static class AuthenticationData {
        public AuthenticationData(SamlToken token) {
        }
    }
}
