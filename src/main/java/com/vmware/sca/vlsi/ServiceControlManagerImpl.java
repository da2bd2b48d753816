/*
 * Exposes service control operations (state queries, startup type reads and changes, start, stop,
 * restart) as a VMOMI managed object, passing each call to a ServiceControlImplTemplate and
 * returning a result or a ServiceManagerFault through the caller's Future. Each nested callback
 * class wraps one Future and maps the template's error kinds onto the static error helpers, which
 * build a fault with a fixed error code and message. For startup type changes and start, stop and
 * restart, the template's ControlResponse decides completion after the call returns: success sets
 * the Future, and failure adds a generic fault only if no callback has already completed it.
 * GetStatusCallbackImpl also records one LocalizableMessage per reported error, plus a flag for a
 * missing control script.
 */
package com.vmware.sca.vlsi;

import com.vmware.sca.registration.Services;
import com.vmware.sca.servicecontrol.ServiceControlImplTemplate;
import com.vmware.sca.servicecontrol.ServiceControlTypes;
import com.vmware.sca.util.ScaFaultErrorCode;
import com.vmware.sca.util.Utils;
import com.vmware.vim.binding.impl.vmodl.LocalizableMessageImpl;
import com.vmware.vim.binding.sca.control.ServiceControlManager;
import com.vmware.vim.binding.sca.control.ServiceState;
import com.vmware.vim.binding.sca.control.StartupInfo;
import com.vmware.vim.binding.sca.control.StartupType;
import com.vmware.vim.binding.sca.fault.ServiceManagerFault;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@link ServiceControlManager} implementation class.
 *
 */
public class ServiceControlManagerImpl extends ManagedObjectBase implements ServiceControlManager
{
    /**
     * Id under which this object is registered; ServiceInstanceImpl builds its control manager
     * reference from this same value and the server guid.
     */
    public static String MOID = "ServiceControlManager";

    private static final Log _log = LogFactory.getLog(ServiceControlManagerImpl.class);

    /**
     * Fixed fault texts; GetStatusCallbackImpl also reuses them as the default text of its
     * localizable messages.
     */
    private static final String OBJECT_NOT_FOUND_MSG = "Service not found";
    private static final String SCA_SCRIPT_FILE_MISSING_MSG = "Script not found";
    private static final String OPERATION_TIMED_OUT_MSG = "Action timedout";
    private static final String SCA_SCRIPT_EXECUTION_FAILURE_MSG = "Script failed";
    /**
     * Used by the callbacks in place of a null or empty error message; the methods' own fallback
     * paths pass null instead.
     */
    private static final String ERROR_UNKNOWN_MSG = "Internal error";
    private static final String INVALID_STARTUP_TYPE_CHOICE_MSG = "Startup type choice is invalid";

    /**
     * Performs the actual service work; every operation of this object goes through this one
     * instance.
     */
    private final ServiceControlImplTemplate _template;

    /**
     * Instantiate a new {@link ServiceControlManager} implementation
     * object.
     *
     * @param serverGuid
     *            VMOMI serverGuid associated with the
     *            {@link ServiceControlManager} object.
     * @param template
     *            {@link ServiceControlImplTemplate} implementation instance.
     */
    public ServiceControlManagerImpl(String serverGuid, ServiceControlImplTemplate template)
    {
        super(MOID, serverGuid);
        _template = template;

    }

    /**
     * @see ServiceControlManager#getServiceStates(String[], long, Future)
     */
    @Override
    public void getServiceStates(String[] serviceIds, long timeout, Future<ServiceState[]> fResult)
    {
        if (_log.isDebugEnabled()) {
            _log.debug(String.format("getServiceStates: Entering; serviceIds: %s, timeout: %d", Arrays
                                                                                                      .toString(serviceIds),
                                     timeout));
        }

        // The template can report through the callback, which writes to the same fResult, and it
        // also returns the state array.
        ServiceState[] states = _template.getStates(serviceIds, timeout, new GetStatesCallbackImpl(fResult));

        // The returned array is set here whatever the callback has already done with fResult.
        fResult.set(states);

        if (_log.isDebugEnabled()) {
            _log.debug(String.format("getServiceStates: Leaving; states: %s", Arrays.toString(states)));
        }
    }

    /**
     * @see ServiceControlManager#setStartupType(String, StartupType, Future)
     */
    @Override
    public void setStartupType(String serviceId, StartupType type, Future<Void> fResult)
    {
        if (_log.isDebugEnabled()) {
            _log.debug(String.format("setStartupType: Entering; serviceId: %s, type: %s", serviceId,
                                     type));
        }

        // The response gives the overall outcome, while the callback may already have completed
        // fResult with a specific fault such as not found or timed out.
        ServiceControlTypes.ControlResponse resp = _template.setStartupType(serviceId, type, new SetStartupTypeCallbackImpl(fResult));

        // On failure a fault set by the callback is kept, and the generic UNKNOWN fault with a
        // null message is added only when nothing completed the future. For example, if the
        // template calls setErrorTimedOut and returns a failed response, isDone is true and the
        // client gets the timeout fault.
        if (resp.isSuccess()) {
            fResult.set();
        } else if (!fResult.isDone()) {
            errorUnknown(fResult, null);
        }

        if (_log.isDebugEnabled()) {
            _log.debug("setStartupType: Leaving");
        }
    }

    /**
     * @see ServiceControlManager#getStartupType(String, Future)
     */
    @Override
    public void getStartupType(String serviceId, Future<StartupType> fResult)
    {
        if (_log.isDebugEnabled()) {
            _log.debug(String.format("getStartupType: Entering; serviceId: %s", serviceId));
        }

        StartupType type = null;
        try {
            // An id unknown to the registry gets a not-found fault without reaching the template;
            // the early return also skips the leaving log line.
            if (null == Services.get(serviceId)) {
                _log.error("getStartupType: " + serviceId + " not found.");
                errorNotFound(fResult);
                return;
            }
            // The startup type comes back as a direct return value rather than through a callback.
            type = _template.getStartupType(serviceId);
            fResult.set(type);
        } catch (Exception e) {
            _log.error("getStartupType:", e);
            errorUnknown(fResult, null);
        }

        if (_log.isDebugEnabled()) {
            _log.debug(String.format("getStartupType: Leaving; type: %s", type));
        }
    }

    /**
     * @see ServiceControlManager#getStartupTypes(String[], Future)
     */
    @Override
    public void getStartupTypes(String[] serviceIds, Future<StartupInfo[]> fResult)
    {
        if (_log.isDebugEnabled()) {
            _log.debug(String.format("getStartupTypes: Entering; serviceIds: %s", serviceIds));
        }

        StartupInfo[] types = null;

        try {

            // There is no registry check here, so how unknown ids are treated is left to the
            // template.
            types = _template.getStartupTypes(serviceIds);
            fResult.set(types);

        } catch (Exception e) {
            _log.error("getStartupTypes:", e);
            errorUnknown(fResult, null);
        }

        if (_log.isDebugEnabled()) {
            _log.debug(String.format("getStartupTypes: Leaving; types: %s", Arrays.toString(types)));
        }
    }

    /**
     * @see ServiceControlManager#restartService(String, long, Future)
     */
    @Override
    public void restartService(String serviceId, long timeout, Future<Void> fResult)
    {
        if (_log.isDebugEnabled()) {
            _log.debug(String.format("restartService: Entering; serviceId: %s, timeout: %d", serviceId, timeout));
        }

        // Uses the same completion rule as setStartupType; ControlCallbackImpl also maps a missing
        // control script to its own fault.
        ServiceControlTypes.ControlResponse resp = _template.restart(serviceId, timeout, new ControlCallbackImpl(fResult));

        if (resp.isSuccess()) {
            fResult.set();
        } else if (!fResult.isDone()) {
            errorUnknown(fResult, null);
        }

        if (_log.isDebugEnabled()) {
            _log.debug("restartService: Leaving");
        }
    }

    /**
     * @see ServiceControlManager#startService(String, long, Future)
     */
    @Override
    public void startService(String serviceId, long timeout, Future<Void> fResult)
    {
        if (_log.isDebugEnabled()) {
            _log.debug(String.format("startService: Entering; serviceId: %s, timeout: %d", serviceId, timeout));
        }

        // Same response and callback handling as restartService, with only the template action
        // differing.
        ServiceControlTypes.ControlResponse resp = _template.start(serviceId, timeout, new ControlCallbackImpl(fResult));

        if (resp.isSuccess()) {
            fResult.set();
        } else if (!fResult.isDone()) {
            errorUnknown(fResult, null);
        }

        if (_log.isDebugEnabled()) {
            _log.debug("startService: Leaving");
        }
    }

    /**
     * @see ServiceControlManager#stopService(String, long, Future)
     */
    @Override
    public void stopService(String serviceId, long timeout, Future<Void> fResult)
    {
        if (_log.isDebugEnabled()) {
            _log.debug(String.format("stopService: Entering; serviceId: %s, timeout: %d", serviceId, timeout));
        }

        // Same response and callback handling as restartService, with only the template action
        // differing.
        ServiceControlTypes.ControlResponse resp = _template.stop(serviceId, timeout, new ControlCallbackImpl(fResult));

        if (resp.isSuccess()) {
            fResult.set();
        } else if (!fResult.isDone()) {
            errorUnknown(fResult, null);
        }

        if (_log.isDebugEnabled()) {
            _log.debug("stopService: Leaving");
        }
    }

    /**
     * Builds its message inline instead of from one of the message constants.
     */
    private static <T> void errorUnsupportedMethod(Future<T> f) {
        ServiceManagerFault fault = Utils.createServiceManagerFault(
                ScaFaultErrorCode.UNSUPPORTED_METHOD, "Action unsupported");
        f.setException(fault);
    }

    /**
     * Each helper below completes the future exceptionally with one fault code and its matching
     * message constant.
     */
    private static <T> void errorNotFound(Future<T> f)
    {
        f.setException(Utils.createServiceManagerFault(ScaFaultErrorCode.OBJECT_NOT_FOUND, OBJECT_NOT_FOUND_MSG));
    }

    private static <T> void errorNoControlScript(Future<T> f)
    {
        f.setException(Utils.createServiceManagerFault(ScaFaultErrorCode.SCA_SCRIPT_FILE_MISSING,
                                                       SCA_SCRIPT_FILE_MISSING_MSG));
    }

    private static <T> void errorTimedOut(Future<T> f)
    {
        ServiceManagerFault fault = Utils.createServiceManagerFault(ScaFaultErrorCode.OPERATION_TIMED_OUT,
                                                                    OPERATION_TIMED_OUT_MSG);
        f.setException(fault);
    }

    private static <T> void errorScriptFailed(Future<T> f)
    {
        ServiceManagerFault fault = Utils.createServiceManagerFault(ScaFaultErrorCode.SCA_SCRIPT_EXECUTION_FAILURE,
                                                                    SCA_SCRIPT_EXECUTION_FAILURE_MSG);
        f.setException(fault);
    }

    /**
     * message may be null, as it is on the fallback paths of the public methods.
     */
    private static <T> void errorUnknown(Future<T> f, String message)
    {
        f.setException(Utils.createServiceManagerFault(ScaFaultErrorCode.UNKNOWN, message));
    }

    private static <T> void errorInvalidStartupTypeChoice(Future<T> f)
    {
        f.setException(Utils.createServiceManagerFault(ScaFaultErrorCode.STARTUP_TYPE_CHOICE_INVALID, INVALID_STARTUP_TYPE_CHOICE_MSG));
    }

    /**
     * Handles only a result or a generic error, so every failure while getting states becomes an
     * UNKNOWN fault.
     */
    private static class GetStatesCallbackImpl implements ServiceControlImplTemplate.GetStatesCallback {

        private final Future<ServiceState[]> _future;

        public GetStatesCallbackImpl(Future<ServiceState[]> future)
        {
            _future = future;
        }

        @Override
        public void setResult(ServiceState[] ret)
        {
            _future.set(ret);
        }

         @Override
         public void setError(Exception e, String message)
         {
            // A null or empty message is replaced, so the fault always carries some text.
            if (message == null || message.length() <= 0) {
                message = ERROR_UNKNOWN_MSG;
            }
            errorUnknown(_future, message);
         }
    }

    /**
     * Maps the specific failures of a startup type change (not found, script failed, timeout,
     * unsupported, invalid choice) onto their fault codes.
     */
    private static class SetStartupTypeCallbackImpl implements ServiceControlImplTemplate.SetStartupTypeCallback {

        private final Future<Void> _future;

        public SetStartupTypeCallbackImpl(Future<Void> future)
        {
            _future = future;
        }


        @Override
        public void setResult(Void v)
        {
            // Completes the Void future with null as its value.
            _future.set(null);
        }

        @Override
        public void setErrorNotFound()
        {
            errorNotFound(_future);

        }

        @Override
        public void setErrorScriptFailed()
        {
            errorScriptFailed(_future);
        }

        @Override
        public void setErrorTimedOut()
        {
            errorTimedOut(_future);
        }

        @Override
        public void setErrorUnsupportedMethod()
        {
            errorUnsupportedMethod(_future);
        }

        @Override
        public void setErrorInvalidStartupTypeChoice()
        {
            errorInvalidStartupTypeChoice(_future);
        }

        @Override
        public void setError(Exception e, String message)
        {
            if (message == null || message.length() <= 0) {
                message = ERROR_UNKNOWN_MSG;
            }
            errorUnknown(_future, message);
        }
    }


    /**
     * Maps not found, script failure, timeout and generic errors for a startup type query onto the
     * future it wraps.
     */
    public static class GetStartupTypeCallbackImpl implements ServiceControlImplTemplate.GetStartupTypeCallback {

        private final Future<StartupType> _future;

        public GetStartupTypeCallbackImpl(Future<StartupType> future)
        {
            _future = future;
        }


        @Override
        public void setResult(StartupType v)
        {
            _future.set(v);
        }

        @Override
        public void setErrorNotFound()
        {
            errorNotFound(_future);

        }

        @Override
        public void setErrorScriptFailed()
        {
            errorScriptFailed(_future);
        }

        @Override
        public void setErrorTimedOut()
        {
            errorTimedOut(_future);
        }

        @Override
        public void setError(Exception e, String message)
        {
            if (message == null || message.length() <= 0) {
                message = ERROR_UNKNOWN_MSG;
            }
            errorUnknown(_future, message);
        }
    }

    /**
     * Shared by restart, start and stop; unlike the startup type callbacks it adds a fault for a
     * missing control script.
     */
    private static class ControlCallbackImpl implements ServiceControlImplTemplate.ActionCallback {

        private final Future<Void> _future;

        public ControlCallbackImpl(Future<Void> future)
        {
            _future = future;
        }


        @Override
        public void setResult(Void v)
        {
            _future.set();
        }

        @Override
        public void setErrorNotFound()
        {
            errorNotFound(_future);

        }

        @Override
        public void setErrorNoControlScript()
        {
            errorNoControlScript(_future);
        }

        @Override
        public void setErrorTimedOut()
        {
            errorTimedOut(_future);
        }

        @Override
        public void setErrorScriptFailed()
        {
            errorScriptFailed(_future);
        }

        @Override
        public void setError(Exception e, String message)
        {
            if (message == null || message.length() <= 0) {
                message = ERROR_UNKNOWN_MSG;
            }
            errorUnknown(_future, message);
        }

        @Override
        public void setErrorUnsupportedMethod()
        {
            errorUnsupportedMethod(_future);
        }
    }

    /**
     * GetStatus Callback implementation class which creates a LocalizableMessage for every error
     * set and keeps them for retrieval through getMessages().
     *
     */
    public static class GetStatusCallbackImpl implements ServiceControlImplTemplate.GetStatusCallback {

        /**
         * Completed with the status string or with a fault, alongside the recorded messages.
         */
        private final Future<String> _future;
        /**
         * Set only by setErrorNoControlScript and never cleared, so it stays true after that error
         * even if more errors follow.
         */
        private boolean _noControlScriptErrorSet = false;
        /**
         * Gets one entry per error call, in call order, with repeats kept.
         */
        private List<LocalizableMessage> _messages = new ArrayList<LocalizableMessage>();

        public GetStatusCallbackImpl(Future<String> future)
        {
            _future = future;
        }

        @Override
        public void setResult(String v)
        {
            _future.set(v);
        }

        @Override
        public void setErrorNotFound()
        {
            // Each error method both records a keyed message and sets the matching fault on the
            // future.
            _messages.add(stringToLocalizableMsg("cm.servicecontrol.error.objectNotFound", OBJECT_NOT_FOUND_MSG));
            errorNotFound(_future);

        }

        @Override
        public void setErrorNoControlScript()
        {
            _noControlScriptErrorSet = true;
            _messages.add(stringToLocalizableMsg("cm.servicecontrol.error.scriptNotFound", SCA_SCRIPT_FILE_MISSING_MSG));
            errorNoControlScript(_future);
        }

        @Override
        public void setErrorTimedOut()
        {
            _messages.add(stringToLocalizableMsg("cm.servicecontrol.error.timeout", OPERATION_TIMED_OUT_MSG));
            errorTimedOut(_future);
        }

        @Override
        public void setErrorScriptFailed()
        {
            _messages.add(stringToLocalizableMsg("cm.servicecontrol.error.scriptFailed", SCA_SCRIPT_EXECUTION_FAILURE_MSG));
            errorScriptFailed(_future);
        }

        @Override
        public void setError(Exception e, String message)
        {
            if (message == null || message.length() <= 0) {
                message = ERROR_UNKNOWN_MSG;
            }
            // The recorded text is the caller's message, or "Internal error" when that is null or
            // empty.
            _messages.add(stringToLocalizableMsg("cm.servicecontrol.error.unknownError", message));
            errorUnknown(_future, message);
        }

        @Override
        public LocalizableMessage[] getMessages()
        {
            // Copies the list into a new array, so later errors do not change an array already
            // returned; with no errors it returns an empty array.
            return _messages.toArray(new LocalizableMessage[_messages.size()]);
        }

        /**
         * The key lets a client look up localized text, and message is the default text.
         */
        private LocalizableMessage stringToLocalizableMsg(String key, String message) {
            LocalizableMessage lm = new LocalizableMessageImpl();
            lm.setKey(key);
            lm.setMessage(message);
            return lm;
        }

        @Override
        public boolean isNoControlScriptErrorSet()
        {
            return _noControlScriptErrorSet;
        }
    }
}
