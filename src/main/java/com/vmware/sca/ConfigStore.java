/*
 * Declares per-service storage keyed by service id: writing and reading configuration definitions
 * and fetching service info, each able to throw any Exception.
 */
package com.vmware.sca;

import com.vmware.vim.binding.sca.ServiceInfo;
import com.vmware.vim.binding.sca.configuration.ConfigurationDefinition;

public interface ConfigStore {
   boolean setServiceConfigDefinitions(String serviceId, ConfigurationDefinition[] definitions) throws Exception;

   ConfigurationDefinition[] getServiceConfigDefinitions(String serviceId) throws Exception;

   ServiceInfo getService(String serviceId) throws Exception;
}
