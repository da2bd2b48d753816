package com.vmware.vim.binding.sca;

import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.Privilege;

/**
 * Managed object that lists the registered services.
 */
public interface ServiceManager {

    /** Lists the given services, or all of them when serviceIds is null or empty. */
    @Privilege("System.Read")
    void list(String[] serviceIds, Future<ServiceInfo[]> result);
}
