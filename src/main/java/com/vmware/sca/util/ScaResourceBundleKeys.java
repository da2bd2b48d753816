/*
 * Holds only string constants that serve as message keys for error texts. They cover health-status
 * endpoints, script management, service control and authorization, and their prefixes vary by
 * area.
 */
package com.vmware.sca.util;

public class ScaResourceBundleKeys {

    public static final String HS_ENDPOINT_HTTP_ERROR_MSGKEY = "cm.hsmgr.error.connToHsEndPointHttpError";
    public static final String HS_ENDPOINT_UNREACHABLE_MSGKEY = "cm.hsmgr.error.hsEndPointUnreachable";
    public static final String HEALTH_STATUS_REQUEST_FAILED = "cm.health.error.healthStatusRequestFailed";
    public static final String HEALTH_STATUS_NOT_READY = "cm.hsmgr.error.notready";
    public static final String SCM_SCRIPT_NOT_FOUND = "cis.cm.scm.error.notfound";
    public static final String SCM_SCRIPT_TIMED_OUT = "cis.cm.scm.error.timeout";
    /**
     * Unlike the other SCM keys, this one has the shorter cis.error prefix and not
     * cis.cm.scm.error.
     */
    public static final String SCM_ERROR_READONLY_PARAM = "cis.error.readonly";
    public static final String SCM_ERROR_INVALID_DATATYPE_FACET = "cis.cm.scm.error.invalidDatatypeFacet";
    public static final String SCM_ERROR_INVALID_DATATYPE_VALUE = "cis.cm.scm.error.invalidDatatypeValue";
    public static final String SCM_ERROR_SCRIPTFAIL = "cis.cm.scm.error.scriptfail";
    public static final String SERVICE_CONTROL_SCRIPT_TIMEOUT = "cm.servicecontrol.error.timeout";
    public static final String SERVICE_CONTROL_OBJ_NOT_FOUND = "cm.servicecontrol.error.objectNotFound";
    public static final String SERVICE_CONTROL_SCRIPT_NOT_FOUND = "cm.servicecontrol.error.scriptNotFound";
    public static final String SERVICE_CONTROL_SCRIPT_FAILED = "cm.servicecontrol.error.scriptFailed";
    public static final String SERVICE_CONTROL_ERROR = "cm.servicecontrol.error.unknownError";
    /**
     * The two authorization keys share the sca.vmodl prefix and no other key here uses it.
     */
    public static final String VMODL_UNAUTHORIZED = "sca.vmodl.unauthorized";
    public static final String VMODL_INVALID_AUTH = "sca.vmodl.invalidauth";

}
