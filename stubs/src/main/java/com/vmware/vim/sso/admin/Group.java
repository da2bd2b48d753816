package com.vmware.vim.sso.admin;

import com.vmware.vim.sso.PrincipalId;

/**
 * Stand-in for an SSO group found by principal discovery.
 */
public class Group {
    private final PrincipalId _id;

    public Group(PrincipalId id) {
        _id = id;
    }

    public PrincipalId getId() {
        return _id;
    }
}
