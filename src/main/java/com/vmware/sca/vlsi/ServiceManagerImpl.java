/*
 * Lists services known to the Services registry as ServiceInfo records for the VMOMI
 * ServiceManager interface. list delegates to listServices and passes either the array or a
 * ServiceManagerFault to the caller's Future. A null or empty id array means every registered id.
 * Ids missing from the registry, or whose ServiceInfo cannot be built, are skipped with a log
 * entry, so the result can be shorter than the request: asking for ["a", "b"] when only "a" is
 * registered yields a one-element array.
 */
package com.vmware.sca.vlsi;

import com.vmware.sca.registration.Services;
import com.vmware.sca.util.ServiceInfoUtil;
import com.vmware.vim.binding.sca.ServiceInfo;
import com.vmware.vim.binding.sca.ServiceManager;
import com.vmware.vim.binding.sca.fault.ServiceManagerFault;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@link ServiceManager} implementation class.
 *
 */
public class ServiceManagerImpl extends ManagedObjectBase implements ServiceManager
{
    public static String MOID = "ServiceManager";

    private static final Log _log = LogFactory.getLog(ServiceManagerImpl.class);

    /**
     * Instantiate a new {@link ServiceManager} implementation object.
     *
     * @param serverGuid
     *            VMOMI serverGuid associated with the {@link ServiceManager}
     *            object.
     */
    public ServiceManagerImpl(String serverGuid)
    {
        super(MOID, serverGuid);
    }

    @Override
    public void list(String[] serviceIds, Future<ServiceInfo[]> future)
    {
        if (_log.isDebugEnabled()) {
            _log.debug(String.format("list: Entering; serviceIds: %s", Arrays.toString(serviceIds)));
        }

        try {
            ServiceInfo[] infos = listServices(serviceIds);
            future.set(infos);
        } catch (ServiceManagerFault e) {
            // A fault thrown by listServices becomes the future's exception instead of propagating
            // to the caller.
            future.setException(e);
        }

        if (_log.isDebugEnabled()) {
            _log.debug("list: Leaving");
        }
    }

    private ServiceInfo[] listServices(String[] serviceIds) throws ServiceManagerFault
    {
        // Replaces the input with a snapshot of all registry keys, in the order of that key set.
        if (serviceIds == null || serviceIds.length == 0) {
            Set<String> keys = Services.getMap().keySet();
            serviceIds = keys.toArray(new String[keys.size()]);
        }

        List<ServiceInfo> res = new ArrayList<>();

        for (String serviceId : serviceIds) {
            // Unknown ids are skipped rather than reported as not found.
            if (Services.get(serviceId) != null) {
                try {
                    ServiceInfo svc = ServiceInfoUtil.createServiceInfo(serviceId);
                    res.add(svc);
                } catch (Exception e) {
                    _log.error(String.format("list: Failed to create ServiceInfo for %s", serviceId), e);
                }
            } else {
                _log.debug(String.format("list: Service %s does not exist", serviceId));
            }
        }

        if (_log.isDebugEnabled()) {
            _log.debug(String.format("list: Returning %d services", res.size()));
        }
        return res.toArray(new ServiceInfo[res.size()]);
    }
}
