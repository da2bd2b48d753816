package com.vmware.vim.sso.http;

/**
 * Stand-in for the SSO over REST signer factory.
 */
public final class AuthCalculatorFactory {

    private AuthCalculatorFactory() {
    }

    /** @return a signer whose header chunks have at most maxChunkSize characters */
    public static AuthCalculator instance(SignatureAlgorithm algorithm, int maxChunkSize) {
        return new AuthCalculator(maxChunkSize);
    }
}
