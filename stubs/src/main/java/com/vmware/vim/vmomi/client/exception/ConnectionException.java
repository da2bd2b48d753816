package com.vmware.vim.vmomi.client.exception;

/**
 * Stand-in for the vmomi client's failure to reach a server.
 */
public class ConnectionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
