/*
 * Bundles the references to the service, configuration and control managers that
 * ServiceInstance.retrieveServiceInstanceContent delivers through its Future.
 */
package com.vmware.vim.binding.sca;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * References to the managed objects that the ServiceInstance gives access to.
 */
public class ServiceInstanceContent {
    /**
     * All three stay null until set, and nothing here checks what kind of object a reference
     * points to.
     */
    private ManagedObjectReference _serviceManager;
    private ManagedObjectReference _configManager;
    private ManagedObjectReference _controlManager;

    public ManagedObjectReference getServiceManager() {
        return _serviceManager;
    }

    public void setServiceManager(ManagedObjectReference serviceManager) {
        _serviceManager = serviceManager;
    }

    public ManagedObjectReference getConfigManager() {
        return _configManager;
    }

    public void setConfigManager(ManagedObjectReference configManager) {
        _configManager = configManager;
    }

    public ManagedObjectReference getControlManager() {
        return _controlManager;
    }

    public void setControlManager(ManagedObjectReference controlManager) {
        _controlManager = controlManager;
    }
}
