/*
 * Pairs a service id with its startup type; this is the element type of
 * ServiceControlManager.getStartupTypes results.
 */
package com.vmware.vim.binding.sca.control;

/**
 * The startup type of one service.
 */
public class StartupInfo {
    private String _serviceId;
    /**
     * Holds a StartupType object, whose choice string names a StartupTypeChoice.
     */
    private StartupType _type;

    public String getServiceId() {
        return _serviceId;
    }

    public void setServiceId(String serviceId) {
        _serviceId = serviceId;
    }

    public StartupType getType() {
        return _type;
    }

    public void setType(StartupType type) {
        _type = type;
    }
}
