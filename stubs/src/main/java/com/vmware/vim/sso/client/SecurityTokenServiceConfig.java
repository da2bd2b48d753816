package com.vmware.vim.sso.client;

import java.net.URL;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.concurrent.Executor;

import javax.net.ssl.HostnameVerifier;

/**
 * Stand-in for the SSO STS client configuration: the STS URL, the trusted STS signing certificates
 * (null entries are ignored) and, for holder-of-key tokens, the client certificate.
 * The executor, TLS trust, hostname verifier and provider arguments are not used.
 */
public final class SecurityTokenServiceConfig {
    final ConnectionConfig _connection;
    final X509Certificate[] _trustedCertificates;
    final HolderOfKeyConfig _holderOfKey;

    public SecurityTokenServiceConfig(ConnectionConfig connection, X509Certificate[] trustedCertificates,
            Executor executor) {
        this(connection, trustedCertificates, executor, null);
    }

    public SecurityTokenServiceConfig(ConnectionConfig connection, X509Certificate[] trustedCertificates,
            Executor executor, HolderOfKeyConfig holderOfKey) {
        _connection = connection;
        _trustedCertificates = trustedCertificates;
        _holderOfKey = holderOfKey;
    }

    /** Where the STS is: a file: URL of the SSO data directory. */
    public static final class ConnectionConfig {
        final URL _url;

        public ConnectionConfig(URL url, X509Certificate[] trustedRootCertificates, HostnameVerifier verifier) {
            _url = url;
        }
    }

    /** The client certificate a holder-of-key token is issued for. */
    public static final class HolderOfKeyConfig {
        final X509Certificate _certificate;

        public HolderOfKeyConfig(Key privateKey, X509Certificate certificate, String securityProvider) {
            _certificate = certificate;
        }
    }
}
