package com.vmware.vim.vmomi.server;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vim.vmomi.server.exception.InvalidSignatureException;
import com.vmware.vim.vmomi.server.exception.SignatureValidationException;
import com.vmware.vim.vmomi.server.session.Session;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Stand-in for the vmomi server's activation: one managed-object call being served.
 */
public interface Activation {

    /** @return the method called */
    ManagedMethod getMethod();

    /** @return the session of the call */
    Session getSession();

    /**
     * @param trustedStsCerts certificates of the STS that may have signed the token
     * @return the SAML token the request is signed with, or null if it carries none
     * @throws InvalidSignatureException if the token or the request signature is refused
     */
    SamlToken findSamlToken(List<X509Certificate> trustedStsCerts)
        throws SignatureValidationException, InvalidSignatureException;
}
