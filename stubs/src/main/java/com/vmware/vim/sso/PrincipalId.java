package com.vmware.vim.sso;

/**
 * Stand-in for the SSO principal: a user or group name within a domain.
 */
public class PrincipalId {
    private final String _name;
    private final String _domain;

    public PrincipalId(String name, String domain) {
        _name = name;
        _domain = domain;
    }

    public String getName() {
        return _name;
    }

    public String getDomain() {
        return _domain;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PrincipalId)) {
            return false;
        }
        PrincipalId p = (PrincipalId) o;
        return _name.equalsIgnoreCase(p._name) && _domain.equalsIgnoreCase(p._domain);
    }

    @Override
    public int hashCode() {
        return (_name.toLowerCase() + "@" + _domain.toLowerCase()).hashCode();
    }

    @Override
    public String toString() {
        return _name + "@" + _domain;
    }
}
