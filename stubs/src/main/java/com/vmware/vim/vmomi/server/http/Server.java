package com.vmware.vim.vmomi.server.http;

/**
 * Stand-in for the vmomi HTTP server.
 */
public interface Server {

    void start() throws Exception;

    void stop() throws Exception;
}
