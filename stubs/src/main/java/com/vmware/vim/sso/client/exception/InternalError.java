package com.vmware.vim.sso.client.exception;

/**
 * Stand-in for a failure inside the SSO client itself (unchecked).
 */
public class InternalError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InternalError(String message, Throwable cause) {
        super(message, cause);
    }
}
