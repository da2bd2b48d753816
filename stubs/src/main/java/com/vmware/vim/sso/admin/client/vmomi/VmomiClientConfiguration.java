package com.vmware.vim.sso.admin.client.vmomi;

import java.net.URI;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;

/**
 * Stand-in for the SSO admin client's connection settings: the admin URL (a file: URL of the SSO data
 * directory); the TLS settings are not needed for it and are ignored.
 */
public final class VmomiClientConfiguration {
    private final URI _uri;

    private VmomiClientConfiguration(URI uri) {
        _uri = uri;
    }

    public URI getUri() {
        return _uri;
    }

    /** Admin API versions. */
    public enum Version { Version2_5 }

    /** TLS settings (ignored). */
    public static final class SslConfiguration {
        public SslConfiguration(KeyStore keyStore, KeyStore trustStore, HostnameVerifier hostnameVerifier) {
        }
    }

    /** Builds the settings for an admin URL. */
    public static final class Builder {
        private final URI _uri;

        public Builder(URI uri, Version version) {
            _uri = uri;
        }

        public Builder setSslConfiguration(SslConfiguration sslConfiguration) {
            return this;
        }

        public VmomiClientConfiguration createConfig() {
            return new VmomiClientConfiguration(_uri);
        }
    }
}
