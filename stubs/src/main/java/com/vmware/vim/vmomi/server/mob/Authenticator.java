package com.vmware.vim.vmomi.server.mob;

import com.vmware.vim.vmomi.server.session.SessionAuthData;

/**
 * Stand-in for the vmomi server's user/password authenticator (HTTP Basic).
 */
public interface Authenticator {

    /** Authenticates the user; sets the session auth data (null: not authenticated) on the future. */
    void authenticate(String user, String password, Future future);

    /** Receives the outcome of an authentication. */
    interface Future {
        void setSessionAuthData(SessionAuthData authData);
    }
}
