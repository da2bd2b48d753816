package com.vmware.sca;

import com.vmware.vim.sso.client.SamlToken;

import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * An SSO Client can acquire new HoK tokens given a certificate and key used for
 * doing the client authentication in the SSO protocol. It can also provide the
 * SSO STS certificates which should be used by services to verify signature on
 * SAML tokens.
 */
public interface SsoClient {

    /**
     * Acquires new SAML tokens from the specified SSO service.
     *
     * @param certificate
     *            the certificate to use to authenticate the client (can be any
     *            valid x509 certificate and may be connected to service
     *            principal ID)
     * @param key
     *            the private key for the client certificate
     * @return a newly acquired SAML token
     */
    public SamlToken acquireToken(X509Certificate certificate, Key key)
            throws Exception;

    /**
     * Acquires new SAML tokens from the specified SSO service with the provided
     * skewTime.
     *
     * @param certificate
     *            the certificate to use to authenticate the client (can be any
     *            valid x509 certificate and may be connected to service
     *            principal ID)
     * @param key
     *            the private key for the client certificate
     * @param skewTime
     *            the src for calculating the created and expired times of the
     *            token
     * @return a newly acquired SAML token
     */
    public SamlToken acquireToken(X509Certificate certificate, Key key,
            long skewTime) throws Exception;

    /**
     * Provides a list of SSO STS certificates that signed tokens
     *
     * @return collection of SSO certificates that signed tokens
     */

    public List<X509Certificate> getStsCertificates() throws Exception;
    /**
     * Refetch and return list of SSO STS certificates, without relying on the
     * cache.
     *
     * @return newly fetched collection of STS certificates
     */
    public List<X509Certificate> refetchStsCertificates() throws Exception;
}
