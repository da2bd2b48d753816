/*
 * Exposes service configuration operations as a managed object: reading one or all configurations
 * of a service, validating, updating or force-updating them, listing resources, and reading or
 * replacing configuration definitions. Each public method logs entry, hands the request to the
 * shared ConfigurationImplTemplate with the fixed API tag, and wraps the caller's Future in a
 * small callback adapter. The template reports the outcome through that callback, which either
 * sets the result on the future or sets a ServiceManagerFault whose error code depends on which
 * callback method was invoked. The public methods return once the template call returns, so
 * whether the future is already completed at that point depends on the template.
 */
package com.vmware.sca.vlsi;

import com.vmware.sca.exception.ServiceConfigurationException;
import com.vmware.sca.scm.ConfigurationImplTemplate;
import com.vmware.sca.scm.ConfigurationImplTemplate.ConfigActionCallback;
import com.vmware.sca.scm.ConfigurationImplTemplate.GetConfigurationCallback;
import com.vmware.sca.scm.ConfigurationImplTemplate.GetConfigurationsCallback;
import com.vmware.sca.scm.ConfigurationImplTemplate.GetDefinitionCallback;
import com.vmware.sca.scm.ConfigurationImplTemplate.GetDefinitionsCallback;
import com.vmware.sca.scm.ConfigurationImplTemplate.GetResourcesCallback;
import com.vmware.sca.scm.ConfigurationImplTemplate.NotFound;
import com.vmware.sca.scm.ConfigurationImplTemplate.SetDefinitionsCallback;
import com.vmware.sca.util.ScaFaultErrorCode;
import com.vmware.sca.util.Utils;
import com.vmware.vim.binding.sca.configuration.Configuration;
import com.vmware.vim.binding.sca.configuration.ConfigurationDefinition;
import com.vmware.vim.binding.sca.configuration.ConfigurationUpdate;
import com.vmware.vim.binding.sca.configuration.ServiceConfigurationManager;
import com.vmware.vim.binding.sca.configuration.response.UpdateResponse;
import com.vmware.vim.binding.sca.fault.ServiceManagerFault;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceConfigurationManagerImpl extends ManagedObjectBase
        implements ServiceConfigurationManager {

    private static final Log _log = LogFactory
            .getLog( ServiceConfigurationManagerImpl.class );

    /**
     * Passed with the server GUID to the base constructor, so every instance built here carries
     * this same object id and differs only by GUID.
     */
    public static final String MOID = "ServiceConfigurationManager";

    /**
     * Sent as the API tag on every template call, so all requests through this class use the value
     * "v1".
     */
    private static final String apiTag = "v1";

    /**
     * Set once in the constructor and used by every public method; it is not checked for null
     * here, so a null template would only fail at the first request.
     */
    private final ConfigurationImplTemplate _template;

    public ServiceConfigurationManagerImpl( final String serverGuid,
            ConfigurationImplTemplate template )
            throws Exception {
        super( MOID , serverGuid );

        _template = template;
    }

    /**
     * Each of its four methods completes the wrapped future exactly once, either with the result
     * or with a fault.
     */
    private static class GetConfigurationCallbackImpl implements
            GetConfigurationCallback {

        private final Future<Configuration> _future;

        public GetConfigurationCallbackImpl( Future<Configuration> future ) {
            _future = future;
        }

        @Override
        public void setResult( Configuration ret ) {
            _future.set( ret );
        }

        @Override
        public void setErrorNotFound(
                com.vmware.sca.scm.ConfigurationImplTemplate.NotFound e ) {
            // Only the message of the NotFound is kept; the client sees the OBJECT_NOT_FOUND code
            // and that text, not the exception type.
            errorNotFound( _future, e.getMessage() );
        }

        @Override
        public void setErrorServiceConfig(
                ServiceConfigurationException e ) {
            // A service configuration failure becomes a SERVICE_CONFIGURATION_ERROR fault carrying
            // the exception's message.
            errorServiceConfig( _future , e.getMessage() );
        }

        @Override
        public void setError( Exception e, String message ) {
            // The exception e is not used; only the supplied message is passed on. If it is null,
            // errorUnknown substitutes "Internal Error" even when e has its own message.
            errorUnknown( _future , message );
        }
    }

    /**
     * Handles only a result, a not-found error and a generic error, unlike the configuration
     * adapters, which also map service configuration errors.
     */
    private static class GetDefinitionCallbackImpl implements GetDefinitionCallback {

        private final Future<ConfigurationDefinition> _future;

        public GetDefinitionCallbackImpl(
                Future<ConfigurationDefinition> future ) {
            _future = future;
        }

        @Override
        public void setResult( ConfigurationDefinition ret ) {
            _future.set( ret );
        }

        @Override
        public void setErrorNotFound( NotFound e ) {
            errorNotFound( _future , e.getMessage() );
        }

        @Override
        public void setError( Exception e, String message ) {
            errorUnknown( _future, message );
        }
    }

    /**
     * Same mapping as the single-definition adapter, but completes the future with the whole array
     * the template returns.
     */
    private static class GetDefinitionsCallbackImpl implements
            GetDefinitionsCallback {

        private final Future<ConfigurationDefinition[]> _future;

        public GetDefinitionsCallbackImpl(
                Future<ConfigurationDefinition[]> future ) {
            _future = future;
        }

        @Override
        public void setResult( ConfigurationDefinition [] ret ) {
            _future.set( ret );
        }

        @Override
        public void setErrorNotFound( NotFound e ) {
            errorNotFound( _future , e.getMessage() );
        }

        @Override
        public void setError( Exception e, String message ) {
            errorUnknown( _future, message );
        }
    }

    /**
     * Shared by validate, update and forceUpdate, since all three complete an UpdateResponse
     * future; it maps not-found, service configuration and generic errors.
     */
    private static class ConfigActionCallbackImpl implements ConfigActionCallback {

        private final Future<UpdateResponse> _future;

        public ConfigActionCallbackImpl(
                Future<UpdateResponse> future ) {

            _future = future;
        }

        @Override
        public void setResult( UpdateResponse ret ) {
            _future.set( ret );
        }

        @Override
        public void setErrorNotFound( NotFound e ) {
            errorNotFound( _future , e.getMessage() );
        }

        @Override
        public void setErrorServiceConfig(ServiceConfigurationException e) {
            errorServiceConfig( _future , e.getMessage() );
        }

        @Override
        public void setError( Exception e, String message ) {
            errorUnknown( _future, message );
        }
    }

    /**
     * Completes the future with the resource names exactly as the template supplies them.
     */
    private static class GetResourcesCallbackImpl implements
            GetResourcesCallback {

        private final Future<String[]> _future;

        public GetResourcesCallbackImpl( Future<String[]> future ) {
            _future = future;
        }

        @Override
        public void setResult( String [] resources ) {
            _future.set( resources );
        }

        @Override
        public void setErrorNotFound( NotFound e ) {
            errorNotFound( _future, e.getMessage() );
        }

        @Override
        public void setError( Exception e, String message ) {
            errorUnknown( _future, message );
        }
    }

    /**
     * The only value a Void can hold is null, so success completes the future with null and
     * failures with a fault.
     */
    private static class SetDefinitionsCallbackImpl implements
            SetDefinitionsCallback {

        private final Future<Void> _future;

        public SetDefinitionsCallbackImpl( Future<Void> future ) {
            _future = future;
        }

        @Override
        public void setResult( Void ret ) {
            _future.set( ret );
        }

        @Override
        public void setErrorNotFound( NotFound e ) {
            errorNotFound( _future , e.getMessage() );
        }

        @Override
        public void setError( Exception e, String message ) {
            errorUnknown( _future, message );
        }
    }

    /**
     * Mirrors the single-configuration adapter, including the service configuration error mapping,
     * for the array form.
     */
    private static class GetConfigurationsCallbackImpl implements
            GetConfigurationsCallback {

        private final Future<Configuration[]> _future;

        public GetConfigurationsCallbackImpl(
                Future<Configuration[]> future ) {
            _future = future;
        }

        @Override
        public void setResult( Configuration[] ret ) {
            _future.set( ret );
        }

        @Override
        public void setErrorNotFound(
                NotFound e ) {
            errorNotFound( _future , e.getMessage() );
        }

        @Override
        public void setErrorServiceConfig(
                ServiceConfigurationException e ) {
            errorServiceConfig( _future , e.getMessage() );
        }

        @Override
        public void setError( Exception e, String message ) {
            errorUnknown( _future , message );
        }
    }

    /**
     * Generic in T so every adapter can share it whatever its result type; the fault carries the
     * OBJECT_NOT_FOUND code.
     */
    private static <T> void errorNotFound(
            final Future<T> future, final String message ) {

        future.setException( Utils.createServiceManagerFault(
                ScaFaultErrorCode.OBJECT_NOT_FOUND, message ) );
    }

    /**
     * The fault is built first and then set, so the future is completed with a
     * SERVICE_CONFIGURATION_ERROR fault and the given message.
     */
    private static <T> void errorServiceConfig(
            final Future<T> future, final String message ) {

        final ServiceManagerFault fault = Utils.createServiceManagerFault(
                ScaFaultErrorCode.SERVICE_CONFIGURATION_ERROR, message );

        future.setException( fault );
    }

    /**
     * A null message is replaced so the fault always has text: errorUnknown(f, null) sets an
     * UNKNOWN fault with "Internal Error", while errorUnknown(f, "timeout") keeps "timeout".
     */
    private static <T> void errorUnknown(
            final Future<T> future, final String message ) {

        future.setException( Utils.createServiceManagerFault(
                ScaFaultErrorCode.UNKNOWN, message != null ? message
                        : "Internal Error" ) );
    }

    @Override
    public void getConfiguration( String serviceId, String resourceKey,
            Future<Configuration> fConfiguration ) {
        // The isDebugEnabled guard keeps String.format from running when debug logging is off.
        if ( _log.isDebugEnabled() )
            _log.debug( String
                    .format(
                            "getConfiguration: Entering; serviceId: %s; resourceKey: %s",
                            serviceId, resourceKey ) );

        // The result or fault reaches fConfiguration only through the callback; nothing is set on
        // it in this method.
        _template.getConfiguration( serviceId, resourceKey, apiTag,
                new GetConfigurationCallbackImpl( fConfiguration ) );

        // This is logged when the template call returns, which can be before the callback has
        // completed the future.
        if ( _log.isDebugEnabled() )
            _log.debug( "getConfiguration: Leaving" );
    }

    @Override
    public void getConfigurations( String serviceId,
            Future<Configuration[]> fConfiguration ) {
        if ( _log.isDebugEnabled() )
            _log.debug( String.format(
                    "getConfigurations: Entering; serviceId: %s", serviceId ) );

        // All configurations of the service are requested in one call, and the callback completes
        // fConfiguration with the array or a fault.
        _template.getConfigurations( serviceId, apiTag,
                new GetConfigurationsCallbackImpl( fConfiguration ) );

        if ( _log.isDebugEnabled() )
            _log.debug( "getConfigurations: Leaving" );
    }

    @Override
    public void validate( String serviceId, ConfigurationUpdate update,
            Future<UpdateResponse> fResponse ) {
        // The update object is written through its string form, so its toString decides how much
        // of it appears in the debug log.
        if ( _log.isDebugEnabled() )
            _log.debug( String.format(
                    "validate: Entering; serviceId: %s, update: %s", serviceId,
                    update ) );

        // Uses the same callback type as update and forceUpdate; the three differ only in which
        // template method receives the request.
        _template.validate( serviceId, update, apiTag,
                new ConfigActionCallbackImpl( fResponse ) );

        if ( _log.isDebugEnabled() )
            _log.debug( "validate: Leaving" );

    }

    @Override
    public void update( String serviceId, ConfigurationUpdate update,
            Future<UpdateResponse> fResponse ) {
        if ( _log.isDebugEnabled() )
            _log.debug( String.format(
                    "update: Entering; serviceId: %s, update: %s", serviceId,
                    update ) );

        // The same request shape as validate, sent to the template's update method instead.
        _template.update( serviceId, update, apiTag, new ConfigActionCallbackImpl(
                fResponse ) );

        if ( _log.isDebugEnabled() )
            _log.debug( "update: Leaving" );

    }

    @Override
    public void forceUpdate( String serviceId, ConfigurationUpdate update,
            Future<UpdateResponse> fResponse ) {
        if ( _log.isDebugEnabled() )
            _log.debug( String.format(
                    "forceUpdate: Entering; serviceId: %s, update: %s",
                    serviceId, update ) );

        // The same request shape as update, sent to the template's forceUpdate method.
        _template.forceUpdate( serviceId, update, apiTag, new ConfigActionCallbackImpl(
                fResponse ) );

        if ( _log.isDebugEnabled() )
            _log.debug( "forceUpdate: Leaving" );

    }

    @Override
    public void getResources( String serviceId, Future<String[]> fResources ) {
        if ( _log.isDebugEnabled() )
            _log.debug( String.format(
                    "getResources: Entering; serviceId: %s", serviceId ) );

        // Resource names come back only through the callback; a not-found error becomes an
        // OBJECT_NOT_FOUND fault on fResources.
        _template.getResources( serviceId, apiTag, new GetResourcesCallbackImpl( fResources ) );

        if ( _log.isDebugEnabled() )
            _log.debug( "getResources: Leaving" );

    }

    @Override
    public void getDefinition( String serviceId, String resourceKey,
            Future<ConfigurationDefinition> fDefinition ) {
        if ( _log.isDebugEnabled() )
            _log.debug( String
                    .format(
                            "getDefinition: Entering; serviceId: %s, resourceKey: %s",
                            serviceId, resourceKey ) );

        // The resourceKey selects which definition to fetch; this adapter has no service
        // configuration error mapping.
        _template.getDefinition( serviceId, resourceKey, apiTag,
                new GetDefinitionCallbackImpl( fDefinition ) );

        if ( _log.isDebugEnabled() )
            _log.debug( "getDefinition: Leaving" );

    }

    @Override
    public void getDefinitions( String serviceId,
            Future<ConfigurationDefinition[]> fDefinition ) {
        if ( _log.isDebugEnabled() )
            _log.debug( String.format(
                    "getDefinitions: Entering; serviceId: %s", serviceId ) );

        // Fetches all definitions of the service and completes fDefinition with the array the
        // template returns.
        _template.getDefinitions( serviceId, apiTag,
                new GetDefinitionsCallbackImpl( fDefinition ) );

        if ( _log.isDebugEnabled() )
            _log.debug( "getDefinitions: Leaving" );

    }

    @Override
    public void setDefinitions( String serviceId,
            ConfigurationDefinition[] definitions, Future<Void> fResult ) {
        // Only the serviceId is logged; the definitions array itself never appears in the debug
        // output.
        if ( _log.isDebugEnabled() )
            _log.debug( String.format(
                    "setDefinitions: Entering; serviceId: %s", serviceId ) );

        // On success the callback completes fResult with null, since Void carries no value; errors
        // arrive as faults.
        _template.setDefinitions( serviceId, definitions, apiTag,
                new SetDefinitionsCallbackImpl( fResult ) );

        if ( _log.isDebugEnabled() )
            _log.debug( "setDefinitions: Leaving" );

    }

}
