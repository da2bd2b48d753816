package com.vmware.vim.vmomi.client;

/**
 * Stand-in for a vmomi client connection.
 */
public interface Client {

    /** Releases the connection. */
    void shutdown();
}
