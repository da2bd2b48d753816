/*
 * Implements the root ServiceInstance object, which hands out references to the service,
 * configuration and control managers and reports a few server properties. The constructor builds
 * the references once from each manager's WSDL type name, its MOID constant and the same server
 * guid, so they name objects with those ids on this server. retrieveServiceInstanceContent returns
 * that single prebuilt content object on every call. getServerProperties builds a fresh property
 * list on each call.
 */
package com.vmware.sca.vlsi;

import com.vmware.sca.util.Utils;
import com.vmware.vim.binding.sca.ServiceInstance;
import com.vmware.vim.binding.sca.ServiceInstanceContent;
import com.vmware.vim.binding.sca.ServiceManager;
import com.vmware.vim.binding.sca.configuration.ServiceConfigurationManager;
import com.vmware.vim.binding.sca.control.ServiceControlManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@link ServiceInstance} implementation class.
 *
 */
public class ServiceInstanceImpl  extends ManagedObjectBase implements ServiceInstance
{
    /** Deployment properties key for service version */
    private static final String SERVICE_VERSION_KEY = "sca.service.version";

    public static String MOID = "ServiceInstance";

    /**
     * Built once in the constructor and never changed afterward.
     */
    private final ServiceInstanceContent _serviceInstanceContent;

    private static final Log _log = LogFactory.getLog(ServiceInstanceImpl.class);

    /**
     * Instantiate a new {@link ServiceInstanceImpl} implementation object.
     *
     * @param serverGuid
     *            VMOMI serverGuid associated with the
     *            {@link ServiceInstance} object.
     */
    public ServiceInstanceImpl(String serverGuid)
    {
        super(MOID, serverGuid);

        // The type map gives the WSDL type name each reference needs for its type field.
        final VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();
        final ManagedObjectReference serviceManagerRef = new ManagedObjectReference(
                typeMap.getVmodlType(ServiceManager.class).getWsdlName(), ServiceManagerImpl.MOID, serverGuid);

        final ManagedObjectReference serviceConfigRef = new ManagedObjectReference(
                typeMap.getVmodlType(ServiceConfigurationManager.class).getWsdlName(), ServiceConfigurationManagerImpl.MOID, serverGuid);

        final ManagedObjectReference serviceControlRef = new ManagedObjectReference(
                typeMap.getVmodlType(ServiceControlManager.class).getWsdlName(), ServiceControlManagerImpl.MOID, serverGuid);

        // The three references are set on a single content object so that one call gives a client
        // every manager id.
        _serviceInstanceContent = new ServiceInstanceContent();
        _serviceInstanceContent.setServiceManager(serviceManagerRef);
        _serviceInstanceContent.setConfigManager(serviceConfigRef);
        _serviceInstanceContent.setControlManager(serviceControlRef);
    }

    /**
     * @see ServiceInstance#retrieveServiceInstanceContent(Future)
     */
    @Override
    public void retrieveServiceInstanceContent(Future<ServiceInstanceContent> f)
    {
        // Returns the same content instance on every call.
        f.set(_serviceInstanceContent);
    }

    /**
     * @see ServiceInstance#getServerProperties(Future)
     */
    @Override
    public void getServerProperties(Future<Property[]> future)
    {
        if (_log.isTraceEnabled()) {
            _log.trace("getServerProperties: Entering");
        }

        List<Property> serverProps = new ArrayList<Property>();
        // Deployment properties are loaded again on each call rather than cached in this object.
        serverProps.add(new Property("version", Utils.loadDeploymentProperties().getProperty(SERVICE_VERSION_KEY)));
        serverProps.add(new Property("resourceBundleUrlPath", "/sca/resourcebundle/scaresourcebundle.jar"));
        // Two resource bundle base names, separated by a colon.
        serverProps.add(new Property("resourceBundleBaseNames", "cis.ResourceBundle:cis.cm.ResourceBundle"));
        // Three properties, always in the order version, bundle path, bundle base names.
        future.set(serverProps.toArray(new Property[serverProps.size()]));

        if (_log.isTraceEnabled()) {
            _log.trace("getServerProperties: Leaving");
        }
    }

}
