package com.vmware.vim.vmomi.client.http.impl;

/**
 * Stand-in for the vmomi client's HTTP settings: only the default timeout.
 */
public class HttpConfigurationImpl {

    /** @return the timeout of a call, in milliseconds */
    public int getTimeoutMs() {
        return 120000;
    }
}
