package com.vmware.vim.binding.sca.control;

import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.Privilege;

/**
 * Managed object that reports the state of services, starts, stops and restarts
 * them, and reads and sets their startup type. Timeouts are in seconds.
 */
public interface ServiceControlManager {

    @Privilege("System.Read")
    void getServiceStates(String[] serviceIds, long timeout, Future<ServiceState[]> result);

    @Privilege("SystemConfiguration.Administrators")
    void startService(String serviceId, long timeout, Future<Void> result);

    @Privilege("SystemConfiguration.Administrators")
    void stopService(String serviceId, long timeout, Future<Void> result);

    @Privilege("SystemConfiguration.Administrators")
    void restartService(String serviceId, long timeout, Future<Void> result);

    @Privilege("System.Read")
    void getStartupType(String serviceId, Future<StartupType> result);

    @Privilege("System.Read")
    void getStartupTypes(String[] serviceIds, Future<StartupInfo[]> result);

    @Privilege("SystemConfiguration.Administrators")
    void setStartupType(String serviceId, StartupType type, Future<Void> result);
}
