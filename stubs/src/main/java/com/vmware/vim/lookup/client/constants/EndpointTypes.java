package com.vmware.vim.lookup.client.constants;

import com.vmware.vim.binding.lookup.ServiceRegistration.EndpointType;

/**
 * Stand-in for the Lookup Service's well-known endpoint types.
 */
public final class EndpointTypes {

    /** The SSO security token service. */
    public static final EndpointType SSO_STS = new EndpointType("wsTrust", "com.vmware.cis.cs.identity.sso");

    /** The SSO administration service. */
    public static final EndpointType SSO_ADMIN = new EndpointType("vmomi", "com.vmware.cis.cs.identity.admin");

    private EndpointTypes() {
    }
}
