package com.vmware.vim.sso.admin.exception;

/**
 * Stand-in for the SSO admin refusal of a principal, e.g. a local group that exists already.
 */
public class InvalidPrincipalException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidPrincipalException(String message) {
        super(message);
    }
}
