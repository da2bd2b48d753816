package com.vmware.vim.vmomi.server.exception;

/**
 * Stand-in for the vmomi server's failure to check a request signature.
 */
public class SignatureValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    public SignatureValidationException(String message) {
        super(message);
    }
}
