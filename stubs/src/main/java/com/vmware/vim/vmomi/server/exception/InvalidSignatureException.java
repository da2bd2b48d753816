package com.vmware.vim.vmomi.server.exception;

/**
 * Stand-in for the vmomi server's refusal of a request's token or signature.
 */
public class InvalidSignatureException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidSignatureException(String message, Throwable cause) {
        super(message, cause);
    }
}
