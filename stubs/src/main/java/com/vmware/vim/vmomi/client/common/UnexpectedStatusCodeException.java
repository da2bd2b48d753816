package com.vmware.vim.vmomi.client.common;

/**
 * Stand-in for the vmomi client's answer to an unexpected HTTP status.
 */
public class UnexpectedStatusCodeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UnexpectedStatusCodeException(String message) {
        super(message);
    }
}
