package com.vmware.vim.vmomi.server.session;

import com.vmware.vim.vmomi.server.common.TcpBindingInfo;

import java.util.UUID;

/**
 * Stand-in for the vmomi server session: here one per request, with the peer and the auth data.
 */
public class Session {
    private final TcpBindingInfo _bindingInfo;
    private final String _nonce = UUID.randomUUID().toString();
    private SessionAuthData _authData;

    public Session(TcpBindingInfo bindingInfo) {
        _bindingInfo = bindingInfo;
    }

    public TcpBindingInfo getBindingInfo() {
        return _bindingInfo;
    }

    /** @return a random id of this session */
    public String getSessionNonce() {
        return _nonce;
    }

    /** @return who the session is authenticated as, or null */
    public SessionAuthData getAuthData() {
        return _authData;
    }

    public void setAuthData(SessionAuthData authData) {
        _authData = authData;
    }
}
