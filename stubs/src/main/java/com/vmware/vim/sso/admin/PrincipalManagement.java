package com.vmware.vim.sso.admin;

import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.admin.exception.InvalidPrincipalException;

/**
 * Stand-in for SSO principal management: local groups of the system domain.
 */
public interface PrincipalManagement {

    /** @throws InvalidPrincipalException if a group of that name exists already */
    void createLocalGroup(String name, GroupDetails details) throws InvalidPrincipalException;

    /** Makes the group a member of the local group. */
    void addGroupToLocalGroup(PrincipalId group, String localGroup);
}
