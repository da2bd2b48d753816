package com.vmware.vim.sso.http;

import com.vmware.vim.sso.client.SamlToken;

/**
 * Stand-in for the verifier of SSO over REST request headers.
 */
public interface AuthVerifier {

    /**
     * Verifies the token and the request signature carried by the header chunks.
     * @return the token of the request
     * @throws AuthException when the token or the signature is refused
     */
    SamlToken verifyToken(Request request, String[] authHeaders) throws AuthException;
}
