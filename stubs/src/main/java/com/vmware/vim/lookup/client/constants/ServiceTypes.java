package com.vmware.vim.lookup.client.constants;

import com.vmware.vim.binding.lookup.ServiceRegistration.ServiceType;

/**
 * Stand-in for the Lookup Service's well-known service types.
 */
public final class ServiceTypes {

    /** The SSO (identity) service. */
    public static final ServiceType SSO = new ServiceType("com.vmware.cis", "cs.identity");

    private ServiceTypes() {
    }
}
