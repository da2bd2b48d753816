/*
 * Contract for running one control request; ServiceControlImplTemplate calls it only after its own
 * existence and permission checks.
 */
package com.vmware.sca.servicecontrol;

import com.vmware.sca.servicecontrol.ServiceControlTypes.ControlRequest;
import com.vmware.sca.servicecontrol.ServiceControlTypes.ControlResponse;

public interface ControlRequestHandler {
   /**
    * Thrown exceptions are caught by the template and reported through the request's callback, not
    * returned.
    */
   ControlResponse executeRequest(ControlRequest request) throws Exception;
}
