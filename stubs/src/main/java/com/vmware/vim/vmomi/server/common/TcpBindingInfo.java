package com.vmware.vim.vmomi.server.common;

import java.net.InetAddress;

/**
 * Stand-in for the vmomi server's TCP binding of a session: the peer's address and port.
 */
public class TcpBindingInfo {
    private final InetAddress _peerAddress;
    private final int _peerPort;

    public TcpBindingInfo(InetAddress peerAddress, int peerPort) {
        _peerAddress = peerAddress;
        _peerPort = peerPort;
    }

    public InetAddress getPeerAddress() {
        return _peerAddress;
    }

    public int getPeerPort() {
        return _peerPort;
    }
}
