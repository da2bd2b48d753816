package com.vmware.vim.sso.http;

/**
 * Stand-in for a refused SSO over REST request signature.
 */
public class AuthException extends Exception {
    private static final long serialVersionUID = 1L;

    public AuthException(String message) {
        super(message);
    }

    public AuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
