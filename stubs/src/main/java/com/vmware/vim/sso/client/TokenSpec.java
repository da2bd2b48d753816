package com.vmware.vim.sso.client;

/**
 * Stand-in for the SSO STS token request: only the lifetime is used.
 */
public final class TokenSpec {
    private final long _lifetimeSecs;

    private TokenSpec(long lifetimeSecs) {
        _lifetimeSecs = lifetimeSecs;
    }

    public long getLifetimeSecs() {
        return _lifetimeSecs;
    }

    /** Builds a token request of a given lifetime in seconds. */
    public static final class Builder {
        private final long _lifetimeSecs;

        public Builder(long lifetimeSecs) {
            _lifetimeSecs = lifetimeSecs;
        }

        /** Accepted and ignored: the stand-in does not model delegation. */
        public Builder delegationSpec(DelegationSpec spec) {
            return this;
        }

        public TokenSpec createTokenSpec() {
            return new TokenSpec(_lifetimeSecs);
        }
    }

    /** Whether the token may be delegated (ignored). */
    public static final class DelegationSpec {
        public DelegationSpec(boolean delegable) {
        }
    }
}
