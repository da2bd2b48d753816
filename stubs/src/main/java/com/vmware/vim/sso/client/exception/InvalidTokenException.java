package com.vmware.vim.sso.client.exception;

/**
 * Stand-in for the refusal of a token not signed by a trusted STS certificate.
 */
public class InvalidTokenException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidTokenException(String message) {
        super(message);
    }
}
