package com.vmware.sca.registration;

/**
 * Holds static String keys for special service properties.
 */
public class ServicePropertyConstants {

   /**
    * mandatory property.
    */
   public static final String SERVICE_NAME = "serviceName";

   /**
    * OS name of service.
    */
   public static final String SERVICE_OSNAME = "serviceOsName";

   /**
    * service name resource key
    */
   public static final String SERVICE_NAME_RESOURCEKEY =
         "serviceNameResourceKey";

   /**
    * service description resource key
    */
   public static final String SERVICE_DESCRIPTION_RESOURCEKEY =
         "serviceDescriptionResourceKey";

   /**
    * Path to the service control script.
    */
   public static final String SERVICE_CONTROLSCRIPT_LOCATION =
         "controlScriptPath";

   /**
    * Path to a resource bundle.
    */
   public static final String RESOURCE_BUNDLE_LOCATION = "resourcebundle.location";

   /**
    * URL to a resource bundle.
    */
   public static final String RESOURCE_BUNDLE_URL = "resourcebundle.url";

   /**
    * Base name of bundle (i.e. name without locale).
    */
   public static final String RESOURCE_BUNDLE_BASENAME = "resourcebundle.basename";

   /**
    * Endpoint type of a resource bundle.
    */
   public static final String RESOURCE_BUNDLE_ENDPOINT_TYPE =
         "com.vmware.cis.common.resourcebundle";

   /**
    * Key for a local health status location, paired with HEALTH_URL in the same way as the
    * resource bundle location and URL keys.
    */
   public static final String HEALTH_LOCATION = "health.location";

   public static final String HEALTH_URL = "health.url";

   /**
    * Endpoint type value that marks a health status endpoint.
    */
   public static final String HEALTH_ENDPOINT_TYPE = "com.vmware.cis.common.healthstatus";

   /**
    * Startup type of the service; cannot be set through the spec file.
    */
   public static final String STARTUP_TYPE = "startupType";

   /**
    * List of unsupported actions for the service represented as a comma-delimited list
    * of control action names.
    */
   public static final String UNSUPPORTED_ACTIONS = "unsupportedActions";

   /**
    * Permitted actions for the service.
    */
   public static final String PERMITTED_ACTIONS = "permittedActions";

   /**
    * service attribute key
    */
   public static final String SERVICE_ATTRIBUTE = "attribute";

   /**
    * Matching on this text is case-sensitive.
    */
   public static final String HEALTH_ORANGE = "ORANGE";
}
