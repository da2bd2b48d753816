/*
 * Contract for handling one service configuration request and producing its response.
 */
package com.vmware.sca.scm;

public interface ConfigRequestHandler
{
    ServiceConfigTypes.ServiceConfigResponse executeRequest(ServiceConfigTypes.ServiceConfigRequest pRequest) throws Exception;
}
