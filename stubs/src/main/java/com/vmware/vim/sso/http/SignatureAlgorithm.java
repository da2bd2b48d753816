package com.vmware.vim.sso.http;

/**
 * Stand-in for the SSO over REST signature algorithms: RSA with SHA-256 only.
 */
public enum SignatureAlgorithm {
    RSA_SHA256
}
