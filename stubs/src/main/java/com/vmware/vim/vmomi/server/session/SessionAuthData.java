package com.vmware.vim.vmomi.server.session;

/**
 * Stand-in for the vmomi server's authentication data of a session.
 */
public interface SessionAuthData {

    /** Called when the session ends. */
    void sessionClosed();
}
