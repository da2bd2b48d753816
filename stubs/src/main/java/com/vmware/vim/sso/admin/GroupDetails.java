package com.vmware.vim.sso.admin;

/**
 * Stand-in for the details of an SSO local group: its description.
 */
public class GroupDetails {
    private final String _description;

    public GroupDetails(String description) {
        _description = description;
    }

    public String getDescription() {
        return _description;
    }
}
