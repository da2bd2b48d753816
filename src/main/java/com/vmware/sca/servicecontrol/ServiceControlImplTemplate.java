package com.vmware.sca.servicecontrol;

import com.vmware.sca.exception.ServiceConfigurationException;
import com.vmware.sca.exception.ServiceCtlScriptExecutionException;
import com.vmware.sca.health.HealthStatusRequest;
import com.vmware.sca.registration.ServicePropertyConstants;
import com.vmware.sca.registration.Services;
import com.vmware.sca.servicecontrol.ServiceControlTypes.ActionId;
import com.vmware.sca.servicecontrol.ServiceControlTypes.ControlRequest;
import com.vmware.sca.servicecontrol.ServiceControlTypes.ControlResponse;
import com.vmware.sca.servicecontrol.ServiceControlTypes.ControlStatusObj;
import com.vmware.sca.servicecontrol.ServiceControlTypes.HealthStatusObj;
import com.vmware.sca.util.ScaFaultErrorCode;
import com.vmware.sca.util.Utils;
import com.vmware.sca.vlsi.ServiceControlManagerImpl;
import com.vmware.vim.binding.impl.vmodl.LocalizableMessageImpl;
import com.vmware.vim.binding.sca.ServiceInfo.ControlActions;
import com.vmware.vim.binding.sca.control.ServiceState;
import com.vmware.vim.binding.sca.control.ServiceState.ControlStatus;
import com.vmware.vim.binding.sca.control.ServiceState.HealthStatus;
import com.vmware.vim.binding.sca.control.StartupInfo;
import com.vmware.vim.binding.sca.control.StartupType;
import com.vmware.vim.binding.sca.control.StartupType.StartupTypeChoice;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceControlImplTemplate {

   private static final Log _log = LogFactory.getLog(ServiceControlImplTemplate.class);
   private final ControlRequestHandler _controlHandler;
   private final HealthStatusRequest _healthManager;
   /**
    * Used whenever a caller passes a timeout of zero or less. Callers pass seconds, which are
    * multiplied by 1000, e.g. 30 becomes 30000 ms.
    */
   private final long DEFAULT_TIMEOUT = 20000L;          // default timeout for an action - 20 000 ms = 20 seconds
   private final ExecutorService _executor;              // pool of threads to use for getStates

   private static final int CORE_POOL_SIZE = 30;
   private static final int MAX_POOL_SIZE = 30;
   private static final int KEEP_ALIVE_TIME = 10;

   /**
    * Constructor, will set up a pool of threads to use
    * @param controlHandler - handler to use to execute requests
    * @param healthManager - health manager used to get the health of services
    * @throws Exception
    */
   public ServiceControlImplTemplate(final ControlRequestHandler controlHandler, HealthStatusRequest healthManager) throws Exception {
      _controlHandler = controlHandler;
      _healthManager = healthManager;
      // Core and max sizes are equal and the queue is unbounded, so at most 30 tasks run at once
      // and extra getStates tasks wait in the queue. The keep-alive never shrinks the pool, since
      // no thread exceeds the core size.
      _executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
   }

   /**
    * Shuts down the thread pool
    */
   public void stop() {
      Utils.shutdownExecutor(_executor);
   }

   /**
    * Method to start a service
    * Will check to see if the service is there before passing request to controlHandler, returns appropriate error if it isn't
    * @param timeout - seconds
    */
   public ControlResponse start(String serviceId, long timeout, final ActionCallback cb) {
      ControlRequest req = new ControlRequest();
      req.setServiceId(serviceId);
      req.setAction(ActionId.START);
      // Timeout is in seconds. Zero or negative falls back to 20000 ms, so 0 never means no limit.
      req.setTimeout(timeout <= 0 ? DEFAULT_TIMEOUT : timeout * 1000);
      return executeControlRequest(req, cb);
   }

   /**
    * Method to stop a service
    * Will check to see if the service is there before passing request to controlHandler, returns appropriate error if it isn't
    * @param timeout - seconds
    */
   public ControlResponse stop(final String serviceId, final long timeout, final ActionCallback cb) {
      ControlRequest req = new ControlRequest();
      req.setServiceId(serviceId);
      req.setAction(ActionId.STOP);
      req.setTimeout(timeout <= 0 ? DEFAULT_TIMEOUT : timeout * 1000);
      return executeControlRequest(req, cb);
   }

   /**
    * Method to restart a service
    * Will check to see if the service is there before passing request to controlHandler, returns appropriate error if it isn't
    * @param timeout - seconds
    */
   public ControlResponse restart(String serviceId, long timeout, final ActionCallback cb) {
      ControlRequest req = new ControlRequest();
      req.setServiceId(serviceId);
      req.setAction(ActionId.RESTART);
      req.setTimeout(timeout <= 0 ? DEFAULT_TIMEOUT : timeout * 1000);
      return executeControlRequest(req, cb);
   }

   /**
    * Callback to use for setStartupType.
    */
   public interface SetStartupTypeCallback extends TemplateCallbackBase<Void> {
      public void setErrorUnsupportedMethod();
      public void setErrorInvalidStartupTypeChoice();
   }

   /**
    * Will set the startupType to the provided value
    * @param startType
    * @param cb
    * @return
    */
   public ControlResponse setStartupType(String serviceId, StartupType startType, final SetStartupTypeCallback cb) {
      ControlRequest req = new ControlRequest();
      req.setServiceId(serviceId);
      req.setAction(ActionId.SET_STARTUPTYPE);
      req.setStartupType(startType);
      req.setTimeout(DEFAULT_TIMEOUT);

      ControlResponse resp = executeControlRequest(req, cb);

      // After a successful set, the actual startup type is read back from the script and cached,
      // so the cache holds what the script reports rather than what was requested.
      if (resp.isSuccess()) {
         GetStartupTypeCallback cb_get = new ServiceControlManagerImpl.GetStartupTypeCallbackImpl(new ClientFutureImpl());
         // 20000 / 1000 = 20 seconds, which executeStartupTypeScript turns back into 20000 ms.
         ControlResponse resp_get = executeStartupTypeScript(serviceId, DEFAULT_TIMEOUT / 1000, cb_get);

         if (resp_get.isSuccess()) {
            String s = resp_get.getResult();

            try {
               // valueOf throws on a null or unknown result. In that case startType and the cache
               // are left unchanged.
               String choice = StartupType.StartupTypeChoice.valueOf(s).toString();
               // This changes the caller's startType object.
               startType.setChoice(choice);

               //update startup type prop
               Services.updateStartupType(serviceId, startType);
            } catch (Exception ex) {
               //invalid s value
            }
         }//else, ignore
      }

      // A failed read-back does not change the outcome; only the set action's response is
      // returned.
      return resp;
   }

   /**
    * Will read the startup type attribute from the cached service properties if it is present.  Will try to read with controlHandler if it isn't
    */
   public StartupType getStartupType(String serviceId) {
      // Falls back to AUTOMATIC when nothing is cached and the script fails, returns an unknown
      // value, or anything throws.
      StartupType type = new StartupType(StartupType.StartupTypeChoice.AUTOMATIC.toString());   //default

      try {
         // A cached value wins. The script runs only on a cache miss, and its result is not stored
         // here.
         StartupType cachedType = Services.getPropertyHolder(serviceId).getStartupType();

         if (cachedType == null) {
            GetStartupTypeCallback cb = new ServiceControlManagerImpl.GetStartupTypeCallbackImpl(new ClientFutureImpl());
            // 0 selects the default timeout of 20000 ms.
            ControlResponse resp = executeStartupTypeScript(serviceId, 0, cb);

            if (resp.isSuccess()) {
               String s = resp.getResult();
               String choice = StartupType.StartupTypeChoice.valueOf(s).toString();
               type.setChoice(choice);
            }
         } else {
            type = cachedType;
         }
      } catch (Exception e) {
         _log.warn("readStartupTypeFromProps: " + serviceId + " startup type defaulted to AUTOMATIC", e);
      }

      return type;
   }

   /**
    * Calls getStartupType on each serviceId provided
    * @param serviceIds - array of strings serviceIds
    * @return - array of StartupInfo objects
    */
   public StartupInfo[] getStartupTypes(String[] serviceIds) {
      List<StartupInfo> types = new ArrayList<StartupInfo>();

      // Unknown ids are logged and skipped, so the result can be shorter than serviceIds.
      for (String id : serviceIds) {
         if (null == Services.get(id)) {
            _log.warn("getStartupTypes: " + id + " not found");
         } else {
            StartupInfo info = new StartupInfo();
            info.setServiceId(id);
            info.setType(getStartupType(id));   //get the startup type

            types.add(info);
         }
      }

      return types.toArray(new StartupInfo[types.size()]);
   }

   /**
    * Use controlHandler to execute the "get startup type" script
    * @param serviceId
    * @param timeout
    * @param cb
    * @return
    */
   private ControlResponse executeStartupTypeScript(String serviceId, long timeout, final GetStartupTypeCallback cb) {
      ControlRequest req = new ControlRequest();
      req.setServiceId(serviceId);
      req.setAction(ActionId.GET_STARTUPTYPE);
      req.setTimeout(timeout <= 0 ? DEFAULT_TIMEOUT : timeout * 1000);

      return executeControlRequest(req, cb);
   }

   /**
    * Call back for getStates
    */
   public interface GetStatesCallback {
      public void setResult(ServiceState[] result);
      public void setError(Exception e, String errorMsg);
   }

   /**
    * Callback for getStartupType
    */
    public interface GetStartupTypeCallback  extends TemplateCallbackBase<StartupType> {
    }

    /**
    * Will get the states of all the service ids provided in the array
    * Will return even if it was only able to get the state of 1 service out of all
    */
   public ServiceState[] getStates(String[] serviceIds, long timeout, final GetStatesCallback cb) {

      // Only this wait uses timeoutMs. Each getState gets the raw seconds, so each status script
      // has the same limit as the overall wait.
      final long timeoutMs = (timeout <= 0)? DEFAULT_TIMEOUT : timeout * 1000;         //error checking

      //a new wrapper class for ServiceState to include Future object for cancelling later
      class StateObj {     //returned by getState in Runnable
         Future<?> f;      //Future from the task submitted to executor
         ServiceState state;
      }

      // save all the async task information here
      final ConcurrentHashMap<String, StateObj> mapOfStates = new ConcurrentHashMap<String, StateObj>();
      // An empty serviceIds gives a zero count, so the await returns at once and an empty array is
      // returned.
      final CountDownLatch unfinishedTasks = new CountDownLatch(serviceIds.length);

      // first initialize the map of states
      for (final String id : serviceIds) {
         // create empty state for each requested id that is returned if for some reason code fails
         ServiceState emptyState = new ServiceState();
         emptyState.setServiceId(id);
         emptyState.setControlStatus(ControlStatus.STATUS_UNKNOWN.toString());
         emptyState.setHealthStatus(HealthStatus.HEALTH_UNKNOWN.toString());

         StateObj obj = new StateObj();
         obj.state = emptyState;

         // The entry must exist before the task is submitted, because the task looks it up by id
         // to store its result. Duplicate ids share one entry, but the latch still counts every
         // array element.
         mapOfStates.put(id, obj);

         // submit task to run concurrently
         Future<?> f = _executor.submit(new Runnable() {
            @Override
            public void run() {
               try {
                  ServiceState state = getState(id, timeout);
                  mapOfStates.get(id).state = state;
               } catch (Exception e) {
                  _log.error("getStates: ", e);
               } finally {
                  // Counted down even on failure, so a failing task does not hold the wait until
                  // the timeout.
                  unfinishedTasks.countDown();
               }
            }
         });

         //save the future
         mapOfStates.get(id).f = f;
      }

      //wait until all async tasks completed
      boolean timedout = false;
      try {
         // One wait covers all tasks together, not each one. An interrupt leaves timedout false.
         timedout = !unfinishedTasks.await(timeoutMs, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
         _log.error("getStates: Sleep interrupted", e);
         Thread.currentThread().interrupt();
      }

      //done, return the states, ordered to match serviceIds
      List<ServiceState> resp = new ArrayList<ServiceState>();
      for (String id : serviceIds) {
         ServiceState state = mapOfStates.get(id).state;

         //done, cancel async task
         Future<?> f = mapOfStates.get(id).f;
         try {
            if (!f.isDone()) {
               // Interrupts tasks still running or queued so they stop occupying pool threads once
               // the result is built.
               f.cancel(true);
            }
         } catch (Exception e) {
            _log.debug("getStates: tried to cancel task for " + id, e);
         }

         // getState always sets a time. A placeholder still lacks one when its task timed out, was
         // cancelled or threw.
         if (state.getTimeReceived() == null) {
            LocalizableMessage msg = new LocalizableMessageImpl();
            // Timeout is decided for the whole call. Once the wait has expired, every unfinished
            // id reports a timeout; otherwise it reports an internal error.
            if (timedout) {
               msg.setKey("cm.servicecontrol.error.timeout");
               msg.setMessage("Action timedout for this service");
            } else {
               msg.setKey("cm.servicecontrol.error.unknownError");
               msg.setMessage("Internal error");
            }
            state.setControlMessages(new LocalizableMessage[] { msg });
            state.setTimeReceived(Calendar.getInstance());
         }

         assert(state.serviceId != null);
         assert(state.controlStatus != null);

         resp.add(state);
      }

      // The list keeps serviceIds order. toArray allocates a larger array if duplicates made the
      // map smaller.
      return resp.toArray(new ServiceState[mapOfStates.size()]);
   }

   /**
    * will get the state of one serviceId
    * will call getStatus to obtain the control status of the service if it is there
    * will call getHealth if the service is there and health needs to be checked
    */
   private ServiceState getState(final String serviceId, long timeout) {
      // Every return path sets the time received, which getStates uses to tell finished states
      // from placeholders.
      ServiceState ret = new ServiceState();
      ret.setServiceId(serviceId);
      ret.setControlStatus(ControlStatus.STATUS_UNKNOWN.toString());

      //check to see if the service is there
      if (null == Services.get(serviceId)) {
         LocalizableMessage msg = new LocalizableMessageImpl();
         msg.setKey("cm.servicecontrol.error.objectNotFound");
         msg.setMessage("Service not found");

         ret.setControlMessages(new LocalizableMessage[] {msg});
         ret.setTimeReceived(Calendar.getInstance());
         return ret;
      }
      //service is there, now get the status
      ControlStatusObj controlStatusObj = getStatus(serviceId, timeout);
      ControlStatus status = controlStatusObj.getControlStatus();

      /* if health should be checked then we will get back its health status.
       * If red then the service will be reported as stopped */
      if (controlStatusObj.checkHealth()) {
         //service is there, still now get the health
         HealthStatusObj hs = _healthManager.getHealth(serviceId);

         //if hs is null, it is unknown. we leave the default as unknown
         if (hs != null) {
            HealthStatus code = hs.getHealthStatus();

            // A RUNNING control status is kept whatever the health. Otherwise GREEN or YELLOW
            // raise it to RUNNING, RED lowers it to STOPPED, and any other health code leaves it
            // as it is.
            if (status == ControlStatus.RUNNING) {
               //don't touch control status
            } else if ((code == HealthStatus.GREEN) || (code == HealthStatus.YELLOW)) {
               //set as running
               status = ControlStatus.RUNNING;
            } else if (code == HealthStatus.RED) {
               //set as stopped
               status = ControlStatus.STOPPED;
            }

            //set the return values for health
            ret.setHealthStatus(code.toString());
            ret.setHealthMessages(hs.getLocalizableMessages());
         }
      } else if (status  == ControlStatus.STOPPED_ABNORMAL) {
         //stopped abnormally, so report the health as red
         ret.setHealthStatus(HealthStatus.RED.toString());
      }

      //set control status
      ret.setControlMessages(controlStatusObj.getLocalizableMessages());
      ret.setControlStatus(status.toString());
      ret.setTimeReceived(Calendar.getInstance());

      return ret;
   }

   /**
    * Method to call controlHandler's executeRequest after setting the action to status
    */
   private ControlStatusObj getStatus(String serviceId, long timeout) {
      ControlStatusObj controlStatusObj = new ControlStatusObj();
      // Stays STATUS_UNKNOWN when the request fails, throws, or returns text that is not a
      // ControlStatus name.
      controlStatusObj.setControlStatus(ControlStatus.STATUS_UNKNOWN);   //first set to unknown

      GetStatusCallback cb = new ServiceControlManagerImpl.GetStatusCallbackImpl(new ClientFutureImpl());
      try {
         ControlRequest req = new ControlRequest();
         req.setServiceId(serviceId);
         req.setAction(ActionId.STATUS);
         req.setTimeout(timeout <= 0 ? DEFAULT_TIMEOUT : timeout * 1000);

         ControlResponse resp = executeControlRequest(req, cb);

         if (resp.isSuccess()) {
            String s = resp.getResult();
            // Strips surrounding whitespace and every single or double quote, e.g. "RUNNING" in
            // quotes with a trailing newline becomes RUNNING.
            s = s.trim().replaceAll("(\")|(')", "");
            controlStatusObj.setControlStatus(ControlStatus.valueOf(s));   //save the state since we have success
         } else {
            controlStatusObj.setLocalizableMessages(cb.getMessages());   // will help when there is an error message to print
         }
      } catch (Exception e) {
         _log.warn("getStatus: ", e);
      }

      //Only need to check health if the control status is running or if there is no control script
      if (controlStatusObj.getControlStatus() == ControlStatus.RUNNING ||
            cb.isNoControlScriptErrorSet()) {
         controlStatusObj.setCheckHealth(true);
      }

      return controlStatusObj;
   }

   /**
    * Checks the propertyHolder to see if the action was in the permittedActions for the service.
    * @param serviceId - name of the service to check for
    * @param action - name of the action to check for
    * @return boolean - true if it is a permitted action, false otherwise
    */
   private boolean actionPermitted(String serviceId, ActionId action) {
      Map<String, Boolean> actions = Services.getPropertyHolder(serviceId).getPermittedActions();

      // Setting the startup type counts as permitted if any single choice is. The specific choice
      // is checked later in executeControlRequest.
      if (action == ActionId.SET_STARTUPTYPE) {
         return (actions.containsKey(ControlActions.SET_STARTUPTYPE_AUTOMATIC.toString()) ||
               actions.containsKey(ControlActions.SET_STARTUPTYPE_MANUAL.toString()) ||
               actions.containsKey(ControlActions.SET_STARTUPTYPE_DISABLED.toString()));
      }

      //generic
      return actions.containsKey(action.toString());
   }

   /**
    * Checks if the method to set startup type to the specified choice is support
    * @param serviceId
    * @param choice - the enum StartupTypeChoice
    * @return boolean
    */
   private boolean startupTypeChoicePermitted(String serviceId, StartupTypeChoice choice) {
      Map<String, Boolean> actions = Services.getPropertyHolder(serviceId).getPermittedActions();

      // Any choice outside these three names is refused.
      switch (choice.toString()) {
      case "AUTOMATIC":
         return actions.containsKey(ControlActions.SET_STARTUPTYPE_AUTOMATIC.toString());
      case "MANUAL":
         return actions.containsKey(ControlActions.SET_STARTUPTYPE_MANUAL.toString());
      case "DISABLED":
         return actions.containsKey(ControlActions.SET_STARTUPTYPE_DISABLED.toString());
      default:
         return false;
      }
   }

   public interface GetStatusCallback extends TemplateCallbackBase<String> {
      /**
       * getStatus reads this to decide whether health must be checked.
       */
      boolean isNoControlScriptErrorSet();
      void setErrorNoControlScript();
      LocalizableMessage[] getMessages();
   }

   /**
    * Every early exit or exception returns a fresh empty response, and the outcome is signalled
    * through cb.
    */
   private ControlResponse executeControlRequest(ControlRequest request, final TemplateCallbackBase<?> cb) {
      String serviceId = request.getServiceId();
      ActionId action = request.getActionId();

      ControlResponse resp = new ControlResponse();

      try {
         // Check that the service is registered
         if (null == Services.get(serviceId)) {
            _log.error("executeControlRequest: " + serviceId + " not found.");
            cb.setErrorNotFound();
            return resp;
         }

         boolean permitted = actionPermitted(serviceId, action);

         // Permission is enforced only for ActionCallback and SetStartupTypeCallback. Status and
         // startup-type reads skip it.
         if ((cb instanceof ActionCallback) && (permitted)) {
            // May run the get-startup-type script when nothing is cached.
            StartupType startUpType = getStartupType(serviceId);

            if (StartupTypeChoice.DISABLED.toString().equals(startUpType.getChoice())) {
               if (action == ActionId.START) {
                  _log.debug("executeControlRequest: " + serviceId + " is disabled. Cannot start.");
                  ((ActionCallback) cb).setErrorUnsupportedMethod();
                  return resp;
               } else if (action == ActionId.RESTART) {
                  _log.debug("executeControlRequest: " + serviceId + " is disabled. Stopping service only.");
                  // A restart of a disabled service becomes a plain stop, so the service is not
                  // started again.
                  request.setAction(ActionId.STOP);   //change the action to stop, not restart
               }
            }
         } else if ((cb instanceof ActionCallback) && (!permitted)) {
            _log.debug("executeControlRequest: " + action.toString() + " unsupported for service " + serviceId);
            ((ActionCallback) cb).setErrorUnsupportedMethod();
            return resp;
         } else if ((cb instanceof SetStartupTypeCallback) && (!permitted)) {
            _log.debug("executeControlRequest: " + action.toString() + " unsupported for service " + serviceId);
            ((SetStartupTypeCallback) cb).setErrorUnsupportedMethod();
            return resp;
         } else if (cb instanceof SetStartupTypeCallback) {
            boolean invalidChoice = true;
            // A null or non-enum choice is reported as invalid before the per-choice permission
            // check.
            String choiceString = request.getStartupType().getChoice();
            StartupTypeChoice choice = null;

            if (choiceString != null) {
               try {
                  choice = StartupTypeChoice.valueOf(choiceString);
                  invalidChoice = false;
               } catch (IllegalArgumentException ex) {
                  //just continue on, invalid enum so it isn't in valid enum list
               }
            }

            if (invalidChoice) {
               _log.debug("executeControlRequest: " + action.toString() + " invalid startup type " +
                     choiceString + " for service " + serviceId);
               ((SetStartupTypeCallback) cb).setErrorInvalidStartupTypeChoice();
               return resp;
            } else if (!startupTypeChoicePermitted(serviceId, choice)) {
               _log.debug("executeControlRequest: " + action.toString() + " to " + choice + " unsupported for service " + serviceId);
               ((SetStartupTypeCallback) cb).setErrorUnsupportedMethod();
               return resp;
            }
         }

         // Set just before the handler runs, after any action rewrite above.
         request.setServiceOsName(Services.get(serviceId).getProperty(ServicePropertyConstants.SERVICE_OSNAME));
         resp = _controlHandler.executeRequest(request);
         return resp;
      } catch (ServiceConfigurationException e) {
         // Only action and status callbacks are told about a missing script.
         if (e.getErrorCode() == ScaFaultErrorCode.SCA_SCRIPT_FILE_MISSING.errorCode()) {
            _log.warn("executeControlRequest: Script missing for " + serviceId);
            if (cb instanceof ActionCallback) {
               ((ActionCallback) cb).setErrorNoControlScript();
            } else if (cb instanceof GetStatusCallback) {
               ((GetStatusCallback) cb).setErrorNoControlScript();
            }
         } else {
            _log.error("executeControlRequest: Failed for" + serviceId, e);
            cb.setError(e, null);
         }
      } catch (ServiceCtlScriptExecutionException e) {
         // Timeouts and other script failures map to separate callback errors.
         if (e.isTimedOut()) {
            _log.error("executeControlRequest: Script timed out for " + serviceId, e);
            cb.setErrorTimedOut();
         } else {
            _log.error("executeControlRequest: Script failed for " + serviceId, e);
            cb.setErrorScriptFailed();
         }
      } catch (Exception e) {
         _log.error("executeControlRequest: Failed for " + serviceId, e);
         cb.setError(e, null);
      }
      return resp;
   }

   public interface ActionCallback extends TemplateCallbackBase<Void> {
      public void setErrorNoControlScript();
      public void setErrorUnsupportedMethod();
   }

   public interface TemplateCallbackBase<T> {
      public void setResult(T result);
      public void setErrorNotFound();
      public void setErrorTimedOut();
      public void setErrorScriptFailed();
      public void setError(Exception e, String errorMsg);
   }
}
