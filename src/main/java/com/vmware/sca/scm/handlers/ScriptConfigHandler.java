package com.vmware.sca.scm.handlers;

import com.vmware.sca.scm.ConfigRequestHandler;
import com.vmware.sca.scm.ServiceConfigTypes.ActionId;
import com.vmware.sca.scm.ServiceConfigTypes.ErrorMessage;
import com.vmware.sca.scm.ServiceConfigTypes.KeyValue;
import com.vmware.sca.scm.ServiceConfigTypes.ResourceRequest;
import com.vmware.sca.scm.ServiceConfigTypes.ResourceResult;
import com.vmware.sca.scm.ServiceConfigTypes.ServiceConfigRequest;
import com.vmware.sca.scm.ServiceConfigTypes.ServiceConfigResponse;
import com.vmware.sca.util.ScaServletUtils.ExecuteResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Interface to communicate with the individual service's python code
 */
public class ScriptConfigHandler implements ConfigRequestHandler {

    /** Log. */
    private static final Log _log = LogFactory.getLog(ScriptConfigHandler.class);

    /* Default encoding */
    private final static String DEFAULT_ENCODING = "UTF8";

    /* List of resource id locks */
    private final Map<String, ReentrantLock> _resourceLocks = new HashMap<String, ReentrantLock>();

    /**
     * Constructor. Configures the script directories and timeout for ServiceConfigScriptManager
     * @param scriptTimeout The time defining the timeout period on script execution
     */
    public ScriptConfigHandler(String scriptTimeout) {
        // The scriptDir system property is required; without it the handler cannot resolve any
        // script, so construction fails outright.
        String scriptDir = System.getProperty("scriptDir");
        if (scriptDir == null) {
            String errorMessage = "Required System Property scriptDir is not set";
            _log.error(errorMessage);
            throw new AssertionError(errorMessage);
        }

        // The value is a comma-separated list. Each entry is searched in its "configuration"
        // subdirectory, and list order is kept, so an earlier directory wins when several hold the
        // same script.
        String[] scriptDirs = scriptDir.split(",");
        List<String> scriptDirList = new ArrayList<String>();
        for (String dir : scriptDirs) {
            try {
                File file = new File(dir + File.separator + "configuration");

                // Entries that are not directories are logged and skipped. If every entry fails,
                // the list is empty and each later request fails with "ScriptDir Configuration
                // Error".
                if (!file.isDirectory()) {
                    throw new Exception(dir + " is not a directory");
                }
                scriptDirList.add(file.getCanonicalPath());
            }
            catch (Exception e) {
                _log.warn("Error validating SCM script dir", e);
            }
        }

        // These settings are static and shared by every handler instance, so the last constructor
        // to run decides them.
        ServiceConfigScriptManager.setScriptDirList(scriptDirList);
        // A null timeout keeps the 120000 ms default, and a non-numeric one is logged and ignored.
        // The value is in milliseconds.
        if (scriptTimeout != null) {
            try {
                ServiceConfigScriptManager.setTimeout(Long.parseLong(scriptTimeout));
            }
            catch (NumberFormatException e) {
                _log.warn("Could not set SCM timeout to " + scriptTimeout, e);
            }
        }
    }

    /**
     * Converts a keyValue list to a Property object
     * @param list List of key values to convert to properties
     * @return The properties object
     * @throws UnsupportedEncodingException If the encoding is not supported
     */
    private static Properties kvToProperties(List<KeyValue> list)
            throws UnsupportedEncodingException {
        // Names and values are decoded from UTF-8. A repeated name keeps only its last value.
        Properties result = new Properties();
        for (KeyValue tmp : list) {
            result.setProperty(new String(tmp.getName(), DEFAULT_ENCODING),
                               new String(tmp.getValue(), DEFAULT_ENCODING));
        }
        return result;
    }

    /**
     * Converts a properties object to a list of KeyValue objects
     * @param props Properties to convert to key value pairs
     * @param list The list to convert properties to
     * @throws UnsupportedEncodingException
     */
    private static void propertiesToKv(Properties props, List<KeyValue> list)
            throws UnsupportedEncodingException {
        // Properties gives no ordering, so the pairs are added in no fixed order. They are
        // appended to the list, which is not cleared first.
        for (String key : props.stringPropertyNames()) {
            KeyValue tmp = new KeyValue();
            tmp.setName(key.getBytes(DEFAULT_ENCODING));
            tmp.setValue(props.getProperty(key).getBytes(DEFAULT_ENCODING));
            list.add(tmp);
        }
    }

    /**
     * Formats the resource request into a byteArray using utilities from ServiceConfigScriptManager
     * @param request The ResourceRequest object containing the configuration information 
     * @return User input converted to a byte array
     * @throws UnsupportedEncodingException
     */
    private static byte[] formatInput(ResourceRequest request) throws UnsupportedEncodingException {
        // Both lists are read, so a request must carry non-null update and add lists, even if they
        // are empty.
        Properties update = kvToProperties(request.getUpdate());
        Properties add = kvToProperties(request.getAdd());

        return ServiceConfigScriptManager.formatInput(update, add);
    }


    /**
     * Converts an output InputStream to properties and puts them into values and attributes
     * @param output The user config data
     * @param values Configured values with keys
     * @param attributes Configured attributes with keys
     * @throws UnsupportedEncodingException
     */
    private static void parseOutput(InputStream output, List<KeyValue> values,
            List<KeyValue> attributes) throws UnsupportedEncodingException {
        Properties tmpVals = new Properties();
        Properties tmpAttrs = new Properties();
        ServiceConfigScriptManager.parseOutput(output, tmpVals, tmpAttrs);

        // Script values fill the values list and attributes fill the attributes list, in that
        // order.
        propertiesToKv(tmpVals, values);
        propertiesToKv(tmpAttrs, attributes);
    }

    /**
     * Gets the lock for a particular resourceKey
     * @param resourceKey the string to lock on
     * @return The lock
     */
    private synchronized ReentrantLock getLock(String resourceKey) {
        // Synchronized so that two threads asking for the same key always get the same lock. Locks
        // are never removed, so each key keeps one lock for the life of the handler.
        if (!_resourceLocks.containsKey(resourceKey)) {
            // A fair lock, so waiting requests on the same key run in arrival order.
            _resourceLocks.put(resourceKey, new ReentrantLock(true));
        }

        return _resourceLocks.get(resourceKey);
    }

    /**
     * Select and run a script action
     * @param resourceKey The id for the resource
     * @param script The ServiceConfigScriptManager instance for the service
     * @param action The enum action to perform
     * @param input If there was user input, this is in byte array form
     * @return execution result
     * @throws Exception
     */
    private ExecuteResult processAction(String resourceKey, ServiceConfigScriptManager script,
            ActionId action, byte[] input) throws Exception {
        ReentrantLock rLock = null;
        try {
            // The lock is fetched inside the try, and the finally block only unlocks when it is
            // non-null, so a failed lookup never unlocks a lock it does not hold.
            rLock = getLock(resourceKey);

            // The lock is held for the whole script run, so actions on one resource key never
            // overlap, including both steps of CHECKEDSET. Different keys run in parallel.
            rLock.lock();
            if (ActionId.GET.equals(action)) {
                return script.get();

            }
            if (ActionId.SET.equals(action)) {
                return script.set(input);
            }
            if (ActionId.CHECKEDSET.equals(action)) {
                return script.testAndSet(input);
            }
            if (ActionId.TEST.equals(action)) {
                return script.test(input);
            }
            throw new Exception("Unknown configuration action: " + action);
        }
        catch (Exception e) {
            _log.error("Could not process action: " + action);
            throw e;
        }
        finally {
            if (rLock != null) {
                rLock.unlock();
            }
        }
    }

    /**
     * Converts the output stream of the script execution to an {@link InputStream}
     * @param out the output of the script execution
     * @return the output of the script execution as an {@link InputStream}
     */
    private static InputStream outputToInput(ByteArrayOutputStream out) {
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * Interprets the result from a script execution 
     * Errors and logs the result appropriately. Values are collected and attributes are optionally
     * configured for this type of action.
     * @param exec the output from the script execution represented as an ExecuteResult
     * @return the result appropriately formatted as a ResourceResult
     * @throws UnsupportedEncodingException
     */
    private static ResourceResult processOutput(ExecuteResult exec)
            throws UnsupportedEncodingException {
        ResourceResult result = new ResourceResult();
        // The timeout check below applies only when the exit code is non-zero.
        result.setSuccess((exec.getExitCode() == 0));
        if (result.isSuccess()) {
            parseOutput(outputToInput(exec.getOutStream()), result.getValues(),
                        result.getAttributes());
        }
        else if (exec.isTimedout()) {
            ErrorMessage error = new ErrorMessage();
            error.setMessageKey("cis.cm.scm.error.timeout");
            error.setDefaultMessage("Configuration script timed out");
            result.getErrorMessages().add(error);
            _log.error(error.getDefaultMessage());
        }
        else {
            _log.error(String.format("Error running config script:%n%s%n%s", exec.getOutStream(),
                                         exec.getErrStream()));
            // Error blocks are parsed from the script's stdout, not stderr.
            ServiceConfigScriptManager.parseErrors(outputToInput(exec.getOutStream()),
                                                   result.getErrorMessages());
            // Generic errors are added only when the script reported none of its own.
            if (result.getErrorMessages().size() == 0) {
                if (exec.getExitCode() == ServiceConfigScriptManager.PYTHON_FILENOTFOUND_EXIT) {
                    ErrorMessage error = new ErrorMessage();
                    error.setMessageKey("cis.cm.scm.error.notfound");
                    error.setDefaultMessage(String.format("Could not find resource in %s",
                                                          ServiceConfigScriptManager.getScriptDirList()));
                    // The directory list is passed as the message argument, so localized text can
                    // show where the search happened.
                    error.getArgs().add(ServiceConfigScriptManager.getScriptDirList());
                    result.getErrorMessages().add(error);
                }
                else {
                    ErrorMessage error = new ErrorMessage();
                    error.setMessageKey("cis.cm.scm.error.scriptfail");
                    error.setDefaultMessage(String.format("Backend Script Execution Failed with error code %d",
                                                          exec.getExitCode()));
                    result.getErrorMessages().add(error);
                }
            }
        }
        return result;
    }

    /**
     * The public interface for all script executions
     * @param configReq All user configuration sent from the upper Java layer
     * @return The result of the script execution in ServiceConfigResponse 
     * @throws Exception
     */
    @Override
    public ServiceConfigResponse executeRequest(ServiceConfigRequest configReq) throws Exception {
        ActionId action = configReq.getAction().getId();
        List<ResourceRequest> requests = configReq.getRequest();
        ServiceConfigResponse configResponse = new ServiceConfigResponse();

        // Requests run in list order. A non-zero script exit does not stop the loop, because it
        // becomes an unsuccessful ResourceResult.
        for (ResourceRequest request : requests) {
            String resourceKey = request.getResourceKey();

            if (_log.isDebugEnabled()) {
                _log.debug(String.format("Request for %s: %s %s [updates: %d, add %d]",
                                         configReq.getServiceId(), action, resourceKey,
                                         request.getUpdate().size(), request.getAdd().size()));
            }

            ExecuteResult script_output = null;
            ResourceResult result = null;
            try {
                // The input is built before the lock is taken, so lock hold time covers only the
                // script run.
                byte[] input = formatInput(request);
                // The resource key names both the script to run and the lock to take.
                ServiceConfigScriptManager script = new ServiceConfigScriptManager(resourceKey);
                script_output = processAction(resourceKey, script, action, input);
                result = processOutput(script_output);
            }
            catch (Exception e) {
                _log.error(String.format("Could not process request for %s: %s %s",
                                         configReq.getServiceId(), action, resourceKey), e);
                // Any exception aborts the whole call and drops the results collected so far, even
                // though scripts for earlier requests have already run.
                throw e;
            }
            result.setResourceKey(resourceKey);
            configResponse.getResponse().add(result);

            if (_log.isDebugEnabled()) {
                _log.debug(String.format("Result for %s: %s %s [success: %s, values: %d%s]",
                                         configReq.getServiceId(), action, resourceKey,
                                         result.isSuccess(), result.getValues().size(), result
                                                 .getErrorMessages().isEmpty() ? "" : String
                                                 .format(", errors: %d", result.getErrorMessages()
                                                         .size())));
            }
        }

        return configResponse;
    }
}
