package com.vmware.vim.vmomi.server;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.SecurityError;

import java.util.List;

/**
 * Stand-in for the vmomi server's authorizer.
 * It is asked before each managed-object call whether the caller holds the privileges the method requires.
 */
public interface Authorizer {

    /**
     * Checks the call; sets its verdict on the future. Setting nothing lets the call go on.
     */
    void authorize(Activation activation, List<MoRefPrivilege> moRefPrivileges, Future result);

    /** The verdict of an authorization. */
    interface Future {
        void setAuthorized();

        void setSecurityError(SecurityError error);

        boolean isAuthorized();
    }

    /** A privilege required on a managed object. */
    class MoRefPrivilege {
        private final ManagedObjectReference _moRef;
        private final String _privilege;

        public MoRefPrivilege(ManagedObjectReference moRef, String privilege) {
            _moRef = moRef;
            _privilege = privilege;
        }

        public ManagedObjectReference getMoRef() {
            return _moRef;
        }

        public String getPrivilege() {
            return _privilege;
        }
    }
}
