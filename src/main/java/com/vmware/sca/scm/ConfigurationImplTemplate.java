/*
 * Gives callers a callback-based front end for listing a service's configuration resources,
 * reading their current values, checking or applying changes, and reading or replacing their
 * definitions. Each public method builds a fresh ServiceData, which loads the service record and
 * its definitions from the ConfigStore on first use and keeps them for that one call. Reads and
 * writes become a request holding one entry per resource key, go through the ConfigRequestHandler,
 * and the results are matched back to the requests by key. Definitions are enriched with
 * descriptors inferred from live parameter values and their attribute strings. Failures are logged
 * and passed to the callback's not-found, service-config or generic error method instead of being
 * thrown.
 */
package com.vmware.sca.scm;

import com.vmware.sca.ConfigStore;
import com.vmware.sca.exception.ServiceConfigurationException;
import com.vmware.sca.scm.ServiceConfigTypes.Action;
import com.vmware.sca.scm.ServiceConfigTypes.ActionId;
import com.vmware.sca.scm.ServiceConfigTypes.ErrorMessage;
import com.vmware.sca.scm.ServiceConfigTypes.KeyValue;
import com.vmware.sca.scm.ServiceConfigTypes.ResourceRequest;
import com.vmware.sca.scm.ServiceConfigTypes.ResourceResult;
import com.vmware.sca.scm.ServiceConfigTypes.ServiceConfigRequest;
import com.vmware.sca.scm.ServiceConfigTypes.ServiceConfigResponse;
import com.vmware.sca.util.LocalizationUtil;
import com.vmware.vim.binding.impl.vmodl.KeyAnyValueImpl;
import com.vmware.vim.binding.impl.vmodl.LocalizableMessageImpl;
import com.vmware.vim.binding.sca.ServiceInfo;
import com.vmware.vim.binding.sca.configuration.Configuration;
import com.vmware.vim.binding.sca.configuration.ConfigurationDefinition;
import com.vmware.vim.binding.sca.configuration.ConfigurationUpdate;
import com.vmware.vim.binding.sca.configuration.Parameter;
import com.vmware.vim.binding.sca.configuration.metadata.Descriptor;
import com.vmware.vim.binding.sca.configuration.metadata.PropertyDescriptor;
import com.vmware.vim.binding.sca.configuration.metadata.TypeDescriptor;
import com.vmware.vim.binding.sca.configuration.response.ResponseError;
import com.vmware.vim.binding.sca.configuration.response.UpdateResponse;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.LocalizableMessage;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Acts as a wrapper and converts data to and from the Service Configuration model.
 */
public class ConfigurationImplTemplate {
   /**
    * Shared by all instances; each log line carries the caller's apiTag so that entries from one
    * request can be linked.
    */
   private static final Log _log = LogFactory.getLog(ConfigurationImplTemplate.class);
   /**
    * Every parameter and attribute name and value crosses the endpoint as bytes in this charset,
    * both when encoded in toKeyValueList and when decoded in createConfiguration.
    */
   private static final Charset UTF8 = Charset.forName("utf-8");
   /**
    * StringTokenizer treats each character here as its own delimiter, so attribute tokens may be
    * separated by spaces, commas or any run of both.
    */
   private static final String ATTR_DELIM = " ,"; // token delimiter for ConfigAttributes values

   /**
    * Used both for service and definition lookups through ServiceData and directly by
    * setDefinitions to store new definitions.
    */
   private final ConfigStore _configStore;
   /**
    * The one path to the configuration endpoint; only executeConfigRequest calls it.
    */
   private final ConfigRequestHandler _configHandler;

   /**
    *
    * @param configStore The ConfigStore used to look up services and their config definitions
    * @param configHandler The ConfigRequestHandler to use for communicating with the service configuration endpoint
    * @throws Exception
    */
   public ConfigurationImplTemplate(
         ConfigStore configStore,
         ConfigRequestHandler configHandler) throws Exception {
      _configStore = configStore;
      _configHandler = configHandler;
   }

   /**
    * Adds the raw attribute map, by parameter name, to a Configuration. createConfiguration fills
    * it and addGeneratedDefinition reads it; callers of getConfiguration(s) receive these objects
    * typed as plain Configuration.
    */
   private static class ConfigurationInternal extends Configuration {
      public Map<String,String> attributes;
   }

   /**
    * Signals that a service or its definitions could not be located; every public method catches
    * it ahead of the generic Exception handler and routes it to setErrorNotFound.
    */
   @SuppressWarnings("serial")
   public static class NotFound extends Exception {
      public NotFound(String message) {
         super(message);
      }
   }

   /**
    * A NotFound subtype thrown when definitions are missing for a whole service or for one
    * resource key, so the same not-found handlers also catch it.
    */
   @SuppressWarnings("serial")
   public static class DefinitionsNotFound extends NotFound {
      public DefinitionsNotFound(String message) {
         super(message);
      }
   }

   /**
    * Per-call cache of one service's data. Each getter loads lazily on first use and keeps the
    * result, so repeated calls inside one request reach the ConfigStore at most once per kind of
    * data. A null result from the store is never cached; it is turned into an exception instead.
    */
   private static class ServiceData {
      private final ConfigStore _configStore;
      private final String _id;
      private ServiceInfo _serviceInfo = null;
      private ConfigurationDefinition[] _definitions = null;
      private String[] _resources = null;

      public ServiceData(ConfigStore configStore, String serviceId) {
         _configStore = configStore;
         _id = serviceId;
      }

      public String getId() {
         return _id;
      }

      /**
       * Also used purely as an existence check before a request goes out; a null record from the
       * store becomes NotFound.
       */
      public ServiceInfo getInfo() throws NotFound, Exception {
         if (_serviceInfo == null) {
            _serviceInfo = _configStore.getService(_id);
            if (_serviceInfo == null) {
               throw new NotFound(String.format("Could not find service with id: %s", _id));
            }
         }
         return _serviceInfo;
      }

      /**
       * A null array becomes DefinitionsNotFound, but an empty array is cached and returned, which
       * later makes executeServiceConfigRequest fail for having no resources.
       */
      public ConfigurationDefinition[] getConfigDefs() throws NotFound, Exception {
         if (_definitions == null) {
            _definitions = _configStore.getServiceConfigDefinitions(_id);
            if (_definitions == null) {
               throw new DefinitionsNotFound(String.format("Could not find config definitions for service %s", _id));
            }
         }
         return _definitions;
      }

      /**
       * Derives the resource keys from the definitions in the same order. The getConfigDefs call
       * fills _definitions (or throws) before the loop reads it directly.
       */
      public String[] getConfigResources() throws NotFound, Exception {
         if (_resources == null) {
            getConfigDefs();
            _resources = new String[_definitions.length];
            for (int i = 0; i < _definitions.length; i++) {
               _resources[i] = _definitions[i].getResourceKey();
            }
         }
         return _resources;
      }
   }

   /**
    * Result sink for getResources; the other callback interfaces follow the same pattern with
    * their own result types.
    */
   public interface GetResourcesCallback {
      void setResult(String[] resources);
      void setErrorNotFound(NotFound e);
      void setError(Exception e, String errorType);
   }

   /**
    * Lists the resource keys of a service's definitions without contacting the configuration
    * endpoint.
    */
   public void getResources(String serviceId, String apiTag, GetResourcesCallback cb) {
      if (_log.isTraceEnabled()) {
         _log.trace(String.format("getResources %s: Entering %s", apiTag, serviceId));
      }

      try {
         final ServiceData service = new ServiceData(_configStore, serviceId);
         // Run before the definitions so that an unknown service reports NotFound for the service
         // rather than missing definitions.
         service.getInfo(); // check to ensure valid service
         String[] resources = service.getConfigResources();
         _log.info(String.format("getResources: found %d resources", resources.length));
         cb.setResult(resources);
      } catch(NotFound e) {
         _log.error(String.format("getResources %s: Could not find service %s", apiTag, serviceId), e);
         cb.setErrorNotFound(e);
      } catch(Exception e) {
         String errorMsg = String.format("Could not retrieve resources list for %s", serviceId);
         _log.error(String.format("getResources %s: %s", apiTag, errorMsg), e);
         cb.setError(e, errorMsg);
      }

      if (_log.isTraceEnabled()) {
         _log.trace(String.format("getResources %s: Leaving %s", apiTag, serviceId));
      }
   }

   /**
    * Wraps the GET in executeServiceConfigRequest, so a service whose definitions name no
    * resources fails before any request goes out. A null resourceKey fetches every resource.
    */
   private ConfigurationInternal[] getConfigurations(final ServiceData service, final String resourceKey) throws Exception {
      return executeServiceConfigRequest(
         service,
         new Callback<ConfigurationInternal[]>() {
            @Override
            public ConfigurationInternal[] invoke(ServiceData service) throws Exception {
               return getServiceConfigurations(service, resourceKey);
            }
         });
   }

   public interface GetConfigurationCallback {
      void setResult(Configuration config);
      void setErrorNotFound(NotFound e);
      void setErrorServiceConfig(ServiceConfigurationException e);
      void setError(Exception e, String errorType);
   }

   /**
    * Reads the current configuration of one resource; the endpoint result for that key becomes the
    * callback's result.
    */
   public void getConfiguration(String serviceId, String resourceKey, String apiTag, GetConfigurationCallback cb) {
      if (_log.isTraceEnabled()) {
         _log.trace(String.format("getConfiguration %s: Entering", apiTag));
      }

      try {
         final ServiceData service = new ServiceData(_configStore, serviceId);
         Configuration[] configs = getConfigurations(service, resourceKey);
         // getFirst returns null for an empty or null array, so the callback may receive null
         // instead of an error.
         cb.setResult(getFirst(configs));
      } catch(NotFound e) {
         _log.error(String.format("getConfiguration %s: Could not find configuration for %s", apiTag, serviceId), e);
         cb.setErrorNotFound(e);
      } catch(ServiceConfigurationException e) {
         _log.error(String.format("getConfiguration %s: Error retrieving service config %s", apiTag, serviceId));
         cb.setErrorServiceConfig(e);
      } catch(Exception e) {
         String errorMsg = String.format("Could not retrieve configuration for %s", serviceId);
         _log.error(String.format("getConfiguration %s: %s", apiTag, errorMsg), e);
         cb.setError(e, errorMsg);
      }

      if (_log.isTraceEnabled()) {
         _log.trace(String.format("getConfiguration %s: Leaving", apiTag));
      }
   }


   public interface GetConfigurationsCallback {
      void setResult(Configuration[] configs);
      void setErrorNotFound(NotFound e);
      void setErrorServiceConfig(ServiceConfigurationException e);
      void setError(Exception e, String errorType);
   }


   /**
    * Same flow as getConfiguration, except that a null resourceKey makes createResourceRequests
    * issue one GET per known resource, and the whole array is returned in definition order.
    */
   public void getConfigurations(String serviceId, String apiTag, GetConfigurationsCallback cb) {
      if (_log.isTraceEnabled()) {
         _log.trace(String.format("getConfigurations %s: Entering", apiTag));
      }

      try {
         final ServiceData service = new ServiceData(_configStore, serviceId);
         Configuration[] configs = getConfigurations(service, null);
         cb.setResult(configs);
      } catch(NotFound e) {
         _log.error(String.format("getConfigurations %s: Could not find configuration for %s", apiTag, serviceId), e);
         cb.setErrorNotFound(e);
      } catch(ServiceConfigurationException e) {
         _log.error(String.format("getConfigurations %s: Error retrieving service config %s", apiTag, serviceId));
         cb.setErrorServiceConfig(e);
      } catch(Exception e) {
         String errorMsg = String.format("Could not retrieve configuration for %s", serviceId);
         _log.error(String.format("getConfigurations %s: %s", apiTag, errorMsg), e);
         cb.setError(e, errorMsg);
      }

      if (_log.isTraceEnabled()) {
         _log.trace(String.format("getConfigurations %s: Leaving", apiTag));
      }
   }

   /**
    * Shared by validate, update and forceUpdate; the response carries success and, on failure,
    * endpoint or validation errors.
    */
   public interface ConfigActionCallback {
      void setResult(UpdateResponse response);
      void setErrorNotFound(NotFound e);
      void setErrorServiceConfig(ServiceConfigurationException e);
      void setError(Exception e, String errorType);
   }

   /**
    * Runs one mutating action through the common request path. A ServiceData built here serves
    * both validation and the endpoint call. The IllegalArgumentException thrown when add and
    * update are both empty lands in the generic handler and reaches setError.
    */
   private void configAction(String serviceId, final ConfigurationUpdate update, final ActionId action, String apiTag, ConfigActionCallback cb) {
      try {
         final ServiceData service = new ServiceData(_configStore, serviceId);
         UpdateResponse response = executeServiceConfigRequest(
               service,
               new Callback<UpdateResponse>() {
                  @Override
                  public UpdateResponse invoke(ServiceData service) throws Exception {
                     // Captures action and update from the enclosing call, which is why both
                     // parameters are final.
                     return mutateConfiguration(service, action, update);
                  }
               });
         cb.setResult(response);
      } catch(NotFound e) {
         _log.error(String.format("configAction %s: Could not find service %s", apiTag, serviceId), e);
         cb.setErrorNotFound(e);
      } catch(ServiceConfigurationException e) {
         _log.error(String.format("configAction %s: Error retrieving service config %s", apiTag, serviceId));
         cb.setErrorServiceConfig(e);
      } catch(Exception e) {
         String errorMsg = String.format("Could not run %s for %s/%s", action, serviceId, update.getResourceKey());
         _log.error(String.format("configAction %s: %s", apiTag, errorMsg), e);
         cb.setError(e, errorMsg);
      }
   }

   /**
    * TEST asks the endpoint to check the change; local descriptor validation in
    * mutateConfiguration runs first and can answer without any endpoint call.
    */
   public void validate(String serviceId, ConfigurationUpdate update, String apiTag, ConfigActionCallback cb) {
      if (_log.isTraceEnabled()) {
         _log.trace(String.format("validate %s: Entering", apiTag));
      }

      configAction(serviceId, update, ActionId.TEST, apiTag, cb);

      if (_log.isTraceEnabled()) {
         _log.trace(String.format("validate %s: Leaving", apiTag));
      }
   }

   /**
    * CHECKEDSET applies the change only after local validation passes.
    */
   public void update(String serviceId, ConfigurationUpdate update, String apiTag, ConfigActionCallback cb) {
      if (_log.isTraceEnabled()) {
         _log.trace(String.format("update %s: Entering", apiTag));
      }

      configAction(serviceId, update, ActionId.CHECKEDSET, apiTag, cb);

      if (_log.isTraceEnabled()) {
         _log.trace(String.format("update %s: Leaving", apiTag));
      }
   }

   /**
    * SET is the one action that skips local validation in mutateConfiguration, so read-only and
    * format checks are not applied here.
    */
   public void forceUpdate(String serviceId, ConfigurationUpdate update, String apiTag, ConfigActionCallback cb) {
      if (_log.isTraceEnabled()) {
         _log.trace(String.format("forceUpdate %s: Entering", apiTag));
      }

      configAction(serviceId, update, ActionId.SET, apiTag, cb);

      if (_log.isTraceEnabled()) {
         _log.trace(String.format("forceUpdate %s: Leaving", apiTag));
      }
   }

   /**
    * Flattens a descriptor tree. Top-level descriptors go into topDescriptors; the recursion
    * passes null for it, so every nested property, at any depth, goes into lowerDescriptors.
    * Passing the same map for both, as validateParameters does, gives one flat map where a later
    * name overwrites an earlier one.
    */
   private static void createPropertyMap(
         PropertyDescriptor[] descriptors,
         Map<String,PropertyDescriptor> topDescriptors,
         Map<String,PropertyDescriptor> lowerDescriptors)
   {
      if (descriptors == null || descriptors.length == 0) {
         return;
      }

      for (PropertyDescriptor desc : descriptors) {
         // A null topDescriptors marks a recursive call, i.e. a nested level.
         if (topDescriptors != null) {
            topDescriptors.put(desc.getName(), desc);
         } else {
            lowerDescriptors.put(desc.getName(), desc);
         }
         // Recurses into the property's type so that properties of nested structures can be
         // matched by name as well.
         createPropertyMap(desc.getType().getProperties(), null, lowerDescriptors);
      }
   }

   /**
    * Name and title are both set from the given name, e.g. a resource key for new metadata or
    * "String" for generated parameter descriptors.
    */
   private static TypeDescriptor createType(String name)
   {
      TypeDescriptor tmp = new TypeDescriptor();
      tmp.setName(name);
      tmp.setTitle(name);
      return tmp;
   }

   /**
    * Appends a flag option with the given key and the string value "true" to a descriptor, growing
    * the array by one. With no existing options a one-element array is created.
    */
   private void addOption(Descriptor desc, String option) {
      KeyAnyValue[] options = desc.getOptions();
      KeyAnyValue[] newOptions = null;

      if (options != null) {
         // Arrays.copyOf keeps the existing elements and leaves a null last slot, which the new
         // entry fills below.
         newOptions = Arrays.copyOf(options, options.length+1);
      } else {
         newOptions = new KeyAnyValueImpl[1];
      }

      KeyAnyValue kv = new KeyAnyValueImpl();
      kv.setKey(option);
      kv.setValue("true");
      newOptions[newOptions.length-1] = kv;

      desc.setOptions(newOptions);
   }

   /**
    * Enriches a definition in place with what the live configuration shows. It fetches the
    * resource's current values; parameters with no matching descriptor get a new top-level String
    * descriptor, and attribute tokens mark descriptors read-only or add flag options. Matched
    * nested descriptors are changed inside their own types, while the top-level list is rebuilt
    * from topDescriptors.
    */
   private void addGeneratedDefinition(final ServiceData service, final ConfigurationDefinition def) throws Exception {
      String resource = def.getResourceKey();
      // This is a full GET to the endpoint, so getDefinitions makes one round trip per definition.
      ConfigurationInternal conf = getFirst(getConfigurations(service, resource));

      // With no configuration returned the definition is left exactly as stored.
      if (conf == null) {
         return;
      }

      // Without metadata there is nowhere to attach generated descriptors, so a type named after
      // the resource key is created.
      if (def.getMetadata() == null) {
         def.setMetadata(createType(resource));
      }

      // explode descriptors into two maps - top / lower level containers
      // so we can match parameters and attributes to property descriptors more easily
      Map<String,PropertyDescriptor> topDescriptors = new LinkedHashMap<String,PropertyDescriptor>();
      Map<String,PropertyDescriptor> lowerDescriptors = new HashMap<String,PropertyDescriptor>();
      // topDescriptors is a LinkedHashMap so existing top-level descriptors keep their order and
      // generated ones are appended after them when the array is rebuilt.
      createPropertyMap(def.getMetadata().getProperties(), topDescriptors, lowerDescriptors);

      // match up parameter names with property descriptors; create new ones if necessary
      for (final Parameter param: conf.getParameters()) {
         // Top-level names are preferred; a nested descriptor is used only when no top-level one
         // shares the name.
         String name = param.getName();
         PropertyDescriptor descriptor = topDescriptors.get(name);

         if (descriptor == null) {
            descriptor = lowerDescriptors.get(name);
         }

         // Only unknown parameters are added, and always at top level; e.g. a live parameter
         // "port" absent from the metadata becomes a String property titled "port".
         if (descriptor == null) {
            descriptor = new PropertyDescriptor();
            descriptor.setName(name);
            descriptor.setTitle(name);
            descriptor.setType(createType("String"));
            topDescriptors.put(name, descriptor);
         }
      }

      // let's tweak parameter attributes from attribute map
      // and ro to readonly; everything else, let's just add as an option
      // values embedded in options are saved in String values; infer proper values,
      // such as if we add boolean flags, and set values to be true.
      for (String name : conf.attributes.keySet()) {
         // Attributes whose name matches no descriptor are ignored; by this point every parameter
         // name already has one from the loop above.
         String attributes = conf.attributes.get(name);
         PropertyDescriptor descriptor = topDescriptors.get(name);

         if (descriptor == null) {
            descriptor = lowerDescriptors.get(name);
         }

         if (descriptor == null || attributes == null) {
            continue;
         }

         // For example "ro, masked" yields "ro", which sets immutable, and "masked", which becomes
         // the option masked=true. A repeated token adds a second option with the same key.
         StringTokenizer tokenizer = new StringTokenizer(attributes, ATTR_DELIM);
         while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken().trim();
            if (token.equals("ro")) {
               descriptor.setImmutable(true);
            } else {
               addOption(descriptor, token);
            }
         }
      }

      // package up top / lower level containers back inside descriptor
      def.getMetadata().setProperties(topDescriptors.values().toArray(new PropertyDescriptor[topDescriptors.size()]));
   }

   /**
    * Linear search by exact resource key; returns the first match. Absent or null definitions both
    * end in DefinitionsNotFound, which callers handle as NotFound.
    */
   private static ConfigurationDefinition findDef(ConfigurationDefinition[] defs, String resource) throws NotFound {

      if (defs != null) {
         for (ConfigurationDefinition def: defs) {
            if (def.getResourceKey().equals(resource)) {
               return def;
            }
         }
      }

      throw new DefinitionsNotFound(String.format("Could not find config definitions for resource : %s", resource));
   }


   /**
    * Callback for getDefinition; it has no service-config error path, so endpoint failures arrive
    * through setError.
    */
   public interface GetDefinitionCallback {
      void setResult(ConfigurationDefinition def);
      void setErrorNotFound(NotFound e);
      void setError(Exception e, String errorType);
   }

   /**
    * Returns one definition enriched from the live configuration, so this read also contacts the
    * endpoint.
    */
   public void getDefinition(String serviceId, String resourceKey, String apiTag, GetDefinitionCallback cb) {
      if (_log.isTraceEnabled()) {
         _log.trace(String.format("getDefinition %s: Entering %s/%s", apiTag, serviceId, resourceKey));
      }

      try {
         ServiceData service = new ServiceData(_configStore, serviceId);
         ConfigurationDefinition def = findDef(service.getConfigDefs(), resourceKey);

         // Errors from the live fetch, including a failed GET, turn the whole call into an error
         // even though the stored definition was found.
         addGeneratedDefinition(service, def);

         cb.setResult(def);
      } catch(NotFound e) {
         _log.error(String.format("getDefinition %s: Could not find definitions for %s / %s ", apiTag, serviceId, resourceKey), e);
         cb.setErrorNotFound(e);
      } catch(Exception e) {
         String errorMsg = String.format("Failed to retrieve config definition for %s / %s", serviceId, resourceKey);
         _log.error(String.format("getDefinition %s: %s", apiTag, errorMsg), e);
         cb.setError(e, errorMsg);
      }

      if (_log.isTraceEnabled()) {
         _log.trace(String.format("getDefinition %s: Leaving %s/%s", apiTag, serviceId, resourceKey));
      }
   }

   public interface GetDefinitionsCallback {
      void setResult(ConfigurationDefinition[] defs);
      void setErrorNotFound(NotFound e);
      void setError(Exception e, String errorType);
   }

   /**
    * Returns every definition, each enriched from live values; one failing resource fails the
    * whole call.
    */
   public void getDefinitions(String serviceId, String apiTag, GetDefinitionsCallback cb) {

      if (_log.isTraceEnabled()) {
         _log.trace(String.format("getDefinitions %s: Entering %s", apiTag, serviceId));
      }

      try {
         ServiceData service = new ServiceData(_configStore, serviceId);
         ConfigurationDefinition[] definitions = service.getConfigDefs();

         if (_log.isDebugEnabled()) {
            _log.debug(String.format("getDefinitions %s: Found %d definitions", apiTag, definitions.length));
         }

         // Each call issues its own GET for a single resource, using the shared ServiceData so the
         // store is queried only once.
         for (ConfigurationDefinition def: definitions) {
            addGeneratedDefinition(service, def);
         }

         cb.setResult(definitions);
      } catch(NotFound e) {
         _log.error(String.format("getDefinitions %s: Could not find service %s", apiTag, serviceId), e);
         cb.setErrorNotFound(e);
      } catch(Exception e) {
         String errorMsg = String.format("Failed to retrieve config definition for service %s", serviceId);
         _log.error(String.format("getDefinitions %s: %s", apiTag, errorMsg), e);
         cb.setError(e, errorMsg);
      }

      if (_log.isTraceEnabled()) {
         _log.trace(String.format("getDefinitions %s: Leaving %s", apiTag, serviceId));
      }
   }

   public interface SetDefinitionsCallback {
      void setResult(Void result);
      void setErrorNotFound(NotFound e);
      void setError(Exception e, String errorType);
   }

   /**
    * Replaces a service's stored definitions; the store reports through its boolean whether the
    * service existed.
    */
   public void setDefinitions(String serviceId, ConfigurationDefinition[] definitions, String apiTag, SetDefinitionsCallback cb) {
      if (_log.isTraceEnabled()) {
         _log.trace(String.format("setDefinitions %s: Entering %s", apiTag, serviceId));
      }

      try {
         boolean updated = _configStore.setServiceConfigDefinitions(serviceId, definitions);
         // A false return is treated as an unknown service and reported as NotFound rather than as
         // a general error.
         if (updated) {
            _log.info(String.format("setDefinitions %s: Updated %s", apiTag, serviceId));
            cb.setResult(null);
         } else {
            String errorMsg = String.format("Service %s not found", serviceId);
            _log.error(String.format("setDefinitions %s: %s", apiTag, errorMsg));
            cb.setErrorNotFound(new NotFound(errorMsg));
         }
      } catch(Exception e) {
         String errorMsg = String.format("Failed to set the config for service %s", serviceId);
         _log.error(String.format("setDefinitions %s: %s", apiTag, errorMsg), e);
         cb.setError(e, errorMsg);
      }

      if (_log.isTraceEnabled()) {
         _log.trace(String.format("setDefinitions %s: Leaving %s", apiTag, serviceId));
      }
   }

   /**
    * Operation run by executeServiceConfigRequest after its resource check; it gets the same
    * ServiceData so cached lookups are reused.
    */
   private interface Callback<T> {
      T invoke(ServiceData service) throws Exception;
   }

   /**
    * Guard for every endpoint operation: the service must have at least one resource key in its
    * definitions before op runs. Any exception, including NotFound from the lookups, is logged
    * here and rethrown unchanged so that callers' typed catch blocks still match.
    */
   private <T> T executeServiceConfigRequest(final ServiceData service, Callback<T> op) throws Exception {
      try {
         String[] resources = service.getConfigResources();
         // Reached only when the definitions exist but are empty; null definitions have already
         // thrown DefinitionsNotFound.
         if(resources.length == 0) {
            String errorMessage = "Cannot find registered resources for service " + service.getId();
            _log.error(errorMessage);
            throw new ServiceConfigurationException(errorMessage);
         }
         return op.invoke(service);
      } catch (Exception e) {
         _log.error("Executing service config request failed: ", e);
         throw e;
      }
   }

   /**
    * Performs a GET and converts each successful result into a ConfigurationInternal, in request
    * order. The first failed result aborts the whole call, so callers never receive a partial set.
    */
   private ConfigurationInternal[] getServiceConfigurations(
         ServiceData service, String resourceKey) throws Exception {

      // A null resourceKey makes createResourceRequests emit one GET per known resource.
      ResourceResult[] result = executeConfigRequest(service, ActionId.GET, resourceKey, null, null);
      List<ConfigurationInternal> confResults = new LinkedList<ConfigurationInternal>();
      for (ResourceResult r : result) {
         if(r.isSuccess()) {
            try {
               confResults.add(createConfiguration(r));
            } catch (Exception e) {
               // Decoding failures are wrapped with the service and resource named, keeping the
               // cause.
               String errorMessage = "Cannot create configuration for service " + service.getId() + ", resource " + r.getResourceKey();
               _log.error(errorMessage);
               throw new ServiceConfigurationException(errorMessage, e);
            }
         } else {
            // Throw exception indicating failure to retrieve parameter configuration
            StringBuffer errorMessage = new StringBuffer();
            // The message chains each endpoint error after a colon, e.g. "Cannot retrieve
            // configuration for resource net: bad host: timeout", preferring the default text over
            // the message key.
            errorMessage.append("Cannot retrieve configuration for resource ");
            errorMessage.append(r.getResourceKey());
            for(ErrorMessage err: r.getErrorMessages()) {
               errorMessage.append(": ");
               if(err.getDefaultMessage() != null) {
                  errorMessage.append(err.getDefaultMessage());
               } else {
                  errorMessage.append(err.getMessageKey());
               }
            }
            String err = errorMessage.toString();
            _log.error(err);
            throw new ServiceConfigurationException(err);
         }
      }

      return confResults.toArray(new ConfigurationInternal[confResults.size()]);
   }

   /**
    * Applies TEST, CHECKEDSET or SET to one resource. Parameters split into add and update maps;
    * an empty or null array is sent as no entries. Local validation may return a failed response
    * before the endpoint is contacted.
    */
   private UpdateResponse mutateConfiguration(ServiceData service, ActionId action, ConfigurationUpdate update) throws Exception {
      boolean isAddEmpty = ArrayUtils.isEmpty(update.getAdd());
      boolean isUpdateEmpty = ArrayUtils.isEmpty(update.getUpdate());
      // ArrayUtils.isEmpty treats null and zero-length arrays alike, so at least one list must
      // hold an entry.
      if(isAddEmpty && isUpdateEmpty) {
         throw new IllegalArgumentException("At least one of add or update parameters must be non-null");
      }

      // perform validation if its not a forceUpdate call
      if (!action.equals(ActionId.SET)) {
         // Validation failures come back as a normal unsuccessful response, not an exception.
         UpdateResponse validationResp = validateParameters(service, update);
         if(!validationResp.isSuccess()) {
            return validationResp;
         }
      }
      // A single resource key is given, so exactly one ResourceRequest is built for a non-null
      // key.
      ResourceResult[] result = executeConfigRequest(
            service, action, update.getResourceKey(),
            isAddEmpty ? null : mapParameters(update.getAdd()),
            isUpdateEmpty ? null : mapParameters(update.getUpdate()));

      UpdateResponse response = new UpdateResponse();

      // Only the first result is read, matching the single request built above.
      ResourceResult rr = result[0];
      response.setSuccess(rr.isSuccess());
      if(!rr.isSuccess()) {
         response.setErrors(toResponseErrors(rr.getErrorMessages()));
      }

      return response;
   }

   /**
    * Checks the add and update parameters against the resource's descriptors. Read-only
    * descriptors reject any change; other descriptors are checked by StaticSpaceValidator.
    * Parameters with no matching descriptor pass unchecked. Errors are collected rather than
    * stopping at the first one.
    */
   private UpdateResponse validateParameters(ServiceData service, final ConfigurationUpdate update) throws Exception {
      UpdateResponse resp = new UpdateResponse();

      // A resource key missing from the definitions throws DefinitionsNotFound here, before any
      // validation.
      ConfigurationDefinition def = findDef(service.getConfigDefs(), update.getResourceKey());

      List<ResponseError> validationErrors = new LinkedList<ResponseError>();
      TypeDescriptor metadata = def.getMetadata();
      PropertyDescriptor pDesc = null;
      ResponseError err = null;
      // With no metadata there is nothing to check, so the update passes.
      if(metadata != null) {
         // ArrayUtils.addAll accepts one null side, so add and update are joined into one list
         // even when only one is given.
         Parameter[] updateParams = (Parameter[]) ArrayUtils.addAll(update.getAdd(), update.getUpdate());
         Map<String, PropertyDescriptor> propDescriptors = new LinkedHashMap<String, PropertyDescriptor>();
         // The same map is passed for both levels, so nested and top-level descriptors share one
         // flat name lookup.
         createPropertyMap(metadata.getProperties(), propDescriptors, propDescriptors);
         for(Parameter updateParam : updateParams) {
            pDesc = propDescriptors.get(updateParam.getName());
            if(pDesc != null) {
               // A missing immutable or optional flag counts as false.
               boolean isImmutable = pDesc.getImmutable() != null ? pDesc.getImmutable().booleanValue() : false;
               if(isImmutable) {
                  LocalizableMessage msg = new LocalizableMessageImpl();
                  msg.setKey("cis.error.readonly");
                  msg.setMessage("Cannot update readonly parameter");
                  validationErrors.add(new ResponseError(updateParam.getName(), msg));
               } else {
                   boolean isOptional = pDesc.getOptional() != null ? pDesc.getOptional().booleanValue() : false;
                   // An optional parameter set to an empty string is treated as cleared and skips
                   // format checks; e.g. optional with "" is skipped, while required with "" is
                   // still validated.
                   if (!isOptional || !updateParam.getValue().isEmpty()) {
                      err = StaticSpaceValidator.validateProperty(pDesc, updateParam);
                      if(err != null) {
                         validationErrors.add(err);
                      }
                   }
               }
            }
         }
      }

      // Success is set only when no parameter produced an error.
      if(validationErrors.size() > 0) {
         resp.setSuccess(false);
         resp.setErrors(validationErrors.toArray(new ResponseError[validationErrors.size()]));
      } else {
         resp.setSuccess(true);
      }

      return resp;
   }

   /**
    * Converts endpoint errors to ResponseErrors one for one, keeping each error's param name as
    * the key.
    */
   private ResponseError [] toResponseErrors(List<ErrorMessage> errorMessages) {
      ArrayList<ResponseError> respErrors = new ArrayList<ResponseError>();
      for(ErrorMessage em: errorMessages) {
         respErrors.add(new ResponseError(em.getParam(), toLocalizableMessage(em)));
      }
      return respErrors.toArray(new ResponseError[respErrors.size()]);
   }

   /**
    * Carries the message key, default text and arguments across, so the caller can localize or
    * fall back to the default.
    */
   private static LocalizableMessage toLocalizableMessage(ErrorMessage errorMessage) {
      LocalizableMessage msg = new LocalizableMessageImpl();
      msg.setKey(errorMessage.getMessageKey());
      msg.setMessage(errorMessage.getDefaultMessage());
      msg.setArg(LocalizationUtil.toLocalizableMessageArgs(errorMessage.getArgs()));
      return msg;
   }

   /**
    * Builds the request for the action, sends it through the handler and returns results ordered
    * like the requests.
    */
   private ResourceResult[] executeConfigRequest(
         ServiceData service,
         ActionId action, String resourceKey,
         Map<String, String> addParams,
         Map<String, String> updateParams) throws Exception {

      // Confirms the service record exists so that an unknown service fails with NotFound before
      // any endpoint call.
      service.getInfo(); // check to ensure valid service

      List<ResourceRequest> resourceRequests = createResourceRequests(action, service, resourceKey, addParams, updateParams);
      ServiceConfigRequest configRequest = createServiceConfigRequest(service.getId(), action, resourceRequests);

      // The handler call is synchronous here; its response is checked before any result is used.
      ServiceConfigResponse resp = _configHandler.executeRequest(configRequest);
      return validateResponse(service.getId(), resp, resourceRequests);
   }

   /**
    * Matches response entries to requests by resource key and returns them in request order. The
    * call fails when the counts differ or when a requested key has no result; e.g. requests [a, b]
    * with results [b, a] return [a, b].
    */
   private static ResourceResult[] validateResponse(String serviceId, ServiceConfigResponse resp,
         List<ResourceRequest> resourceRequests) throws Exception {

      // Results are indexed by key, so the endpoint may answer in any order.
      Map<String, ResourceResult> resultLookupMap = createResourceResultLookupMap(resp.getResponse());
      ResourceResult [] result = new ResourceResult[resultLookupMap.size()];
      String missingResource = null;
      String errorMessage = null;

      // The count check comes first; on a mismatch no per-key matching is attempted.
      if(resourceRequests.size() == resp.getResponse().size()) {
         // Stops at the first missing key, which is the one named in the error.
         for(int i=0; i<resourceRequests.size(); i++) {
            String requestKey = resourceRequests.get(i).getResourceKey();
            if(!resultLookupMap.containsKey(requestKey)) {
               missingResource = resourceRequests.get(i).getResourceKey();
               break;
            }
            result[i] = resultLookupMap.get(requestKey);
         }
      } else {
         errorMessage = "Mismatch in size of resource result Expected: " + resourceRequests.size() + " Actual: " + resp.getResponse().size();
         _log.error(errorMessage);
      }

      if(missingResource != null) {
         errorMessage = "Service Config Endpoint did not return result for resource " + missingResource + " with service id " + serviceId;
         _log.error(errorMessage);
      }
      // Both failure cases end in one ServiceConfigurationException.
      if(errorMessage != null) {
         throw new ServiceConfigurationException(errorMessage);
      }

      return result;
   }

   /**
    * Wraps the action id and all resource requests for one service into a single request.
    */
   private static ServiceConfigRequest createServiceConfigRequest(String serviceId, ActionId opId,
         Collection<? extends ResourceRequest> resourceRequests) {

      ServiceConfigRequest req = new ServiceConfigRequest();
      Action a = new Action();
      a.setId(opId);
      req.setAction(a);
      req.getRequest().addAll(resourceRequests);
      req.setServiceId(serviceId);

      return req;
   }

   /**
    * Builds the per-resource requests. A given key must be one of the service's resource keys. GET
    * never sends parameters. A null key is expanded only for GET, into one request per resource;
    * for any other action it yields an empty list.
    */
   private static List<ResourceRequest> createResourceRequests(
         ActionId action,
         ServiceData service,
         String resourceKey,
         Map<String, String> addParams,
         Map<String, String> updateParams) throws ServiceConfigurationException,
   Exception {

      // Reuses the ServiceData cache, so no extra store lookup happens.
      List<String> resources = Arrays.asList(service.getConfigResources());

      List<ResourceRequest> resourceRequests = new ArrayList<ResourceRequest>();
      // Checked before any request is built, so an unknown key never reaches the endpoint.
      if(resourceKey != null) {
         if(!resources.contains(resourceKey)) {
            String errorMessage = "resourceKey " + resourceKey + " does not exist for service " + service.getId();
            _log.error(errorMessage);
            throw new ServiceConfigurationException(errorMessage);
         }

         // Parameters passed with GET are dropped on purpose.
         if(action.equals(ActionId.GET)) {
            resourceRequests.add(createResourceRequest(resourceKey, null, null));
         } else {
            resourceRequests.add(createResourceRequest(resourceKey, addParams, updateParams));
         }
      } else {
         if (action.equals(ActionId.GET)) {
            for (String resource: resources) {
               resourceRequests.add(createResourceRequest(resource, null, null));
            }
         }
      }

      return resourceRequests;
   }

   /**
    * Sets the resource key and adds entries only for non-null, non-empty maps, leaving the
    * request's own lists untouched otherwise.
    */
   private static ResourceRequest createResourceRequest(String resourceKey, Map<String, String> addParams,
         Map<String, String> updateParams) {
      ResourceRequest r = new ResourceRequest();
      r.setResourceKey(resourceKey);

      if (addParams != null && !addParams.isEmpty()) {
         r.getAdd().addAll(toKeyValueList(addParams));
      }

      if (updateParams != null && !updateParams.isEmpty()) {
         r.getUpdate().addAll(toKeyValueList(updateParams));
      }

      return r;
   }

   /**
    * Names and values are sent as UTF-8 bytes; createConfiguration decodes them the same way.
    */
   private static List<KeyValue> toKeyValueList(Map<String, String> params) {
      List<KeyValue> kvList = new ArrayList<KeyValue>();
      for(Entry<String, String> param: params.entrySet()) {
         KeyValue kv = new KeyValue();
         kv.setName(param.getKey().getBytes(UTF8));
         kv.setValue(param.getValue().getBytes(UTF8));
         kvList.add(kv);
      }
      return kvList;
   }

   /**
    * A HashMap, so order is not kept and a repeated parameter name keeps only its last value.
    */
   private static Map<String,String> mapParameters(Parameter[] params) {
      Map<String,String> paramMap = new HashMap<String,String>();
      for(final Parameter param : params) {
         paramMap.put(param.getName(), param.getValue());
      }
      return paramMap;
   }

   /**
    * Keyed by resource key; a repeated key keeps only the last result.
    */
   private static Map<String, ResourceResult> createResourceResultLookupMap(List<ResourceResult> results) {
      Map<String, ResourceResult> lookupMap = new HashMap<String, ResourceResult>();
      for(ResourceResult result: results) {
         lookupMap.put(result.getResourceKey(), result);
      }
      return lookupMap;
   }

   /**
    * Decodes one successful result. Parameters keep their order in an array, while attributes go
    * into a map by name where a repeated name keeps the last value.
    */
   private static ConfigurationInternal createConfiguration(ResourceResult r) throws UnsupportedEncodingException {
      ConfigurationInternal conf = new ConfigurationInternal();
      conf.setResourceKey(r.getResourceKey());

      // parameters
      List<KeyValue> values = r.getValues();
      Parameter[] params = new Parameter[values.size()];
      conf.setParameters(params);
      // The array is attached before filling, so the loop writes straight into the configuration's
      // parameters.
      for (int i=0; i<values.size(); i++) {
         try {
            params[i] = new Parameter(
                  new String(values.get(i).getName(), UTF8.name()),
                  new String(values.get(i).getValue(), UTF8.name()));
         } catch (UnsupportedEncodingException e) {
            String errorMessage = "createConfiguration: Unable to convert parameter value at index " + i;
            _log.error(errorMessage, e);
            throw e;
         }
      }

      // attributes
      List<KeyValue> attributes = r.getAttributes();
      // A load factor of 1.0 with an initial capacity of the entry count lets every attribute fit
      // without the map resizing.
      conf.attributes = new HashMap<String, String>(attributes.size(), 1.0f);
      for (int i=0; i<attributes.size(); i++) {
         try {
            conf.attributes.put(
                  new String(attributes.get(i).getName(), UTF8.name()),
                  new String(attributes.get(i).getValue(), UTF8.name()));
         } catch (UnsupportedEncodingException e) {
            String errorMessage = "createConfiguration: Unable to convert parameter attribute at index " + i;
            _log.error(errorMessage, e);
            throw e;
         }
      }

      return conf;
   }

   /**
    * Returns null for a null or empty array instead of throwing, e.g. when a GET returns no
    * configurations.
    */
   private static <T> T getFirst(T[] arr) {
      return arr != null && arr.length != 0 ? arr[0] : null;
   }
}
