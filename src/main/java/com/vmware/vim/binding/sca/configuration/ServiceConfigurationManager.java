/*
 * Declares the configuration operations on a service, each of which delivers its result through a
 * Future argument instead of a return value. Reads are marked System.Read, while setDefinitions,
 * validate, update and forceUpdate need SystemConfiguration.Administrators.
 */
package com.vmware.vim.binding.sca.configuration;

import com.vmware.vim.binding.sca.configuration.response.UpdateResponse;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.Privilege;

/**
 * Managed object that reads, validates and updates the configuration of services
 * and keeps their configuration definitions.
 */
public interface ServiceConfigurationManager {

    @Privilege("System.Read")
    void getResources(String serviceId, Future<String[]> result);

    @Privilege("System.Read")
    void getDefinition(String serviceId, String resourceKey, Future<ConfigurationDefinition> result);

    @Privilege("System.Read")
    void getDefinitions(String serviceId, Future<ConfigurationDefinition[]> result);

    /**
     * A Future<Void> carries only completion or failure, with no value.
     */
    @Privilege("SystemConfiguration.Administrators")
    void setDefinitions(String serviceId, ConfigurationDefinition[] definitions, Future<Void> result);

    @Privilege("System.Read")
    void getConfiguration(String serviceId, String resourceKey, Future<Configuration> result);

    @Privilege("System.Read")
    void getConfigurations(String serviceId, Future<Configuration[]> result);

    /**
     * validate, update and forceUpdate share one signature, and each reports through an
     * UpdateResponse, whose success flag and ResponseError entries give the outcome per parameter.
     */
    @Privilege("SystemConfiguration.Administrators")
    void validate(String serviceId, ConfigurationUpdate update, Future<UpdateResponse> result);

    @Privilege("SystemConfiguration.Administrators")
    void update(String serviceId, ConfigurationUpdate update, Future<UpdateResponse> result);

    @Privilege("SystemConfiguration.Administrators")
    void forceUpdate(String serviceId, ConfigurationUpdate update, Future<UpdateResponse> result);
}
