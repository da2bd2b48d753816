/*
 * Runs service control actions by launching an external control script and turning its output into
 * a control response. The constructor checks the comma-separated scriptDir system property. It
 * reads the default script names and directory from the deployment properties and picks the Python
 * executable, keeping all of these in static fields shared by every instance. executeRequest
 * passes the request fields to executeControlScript. That method finds the script through
 * getControlScript, builds the argument list, runs it, and throws typed exceptions when the script
 * is not found, fails to launch or exits nonzero.
 */
package com.vmware.sca.servicecontrol.handlers;

import com.vmware.sca.exception.ServiceConfigurationException;
import com.vmware.sca.exception.ServiceCtlScriptExecutionException;
import com.vmware.sca.registration.ServicePropertyConstants;
import com.vmware.sca.registration.Services;
import com.vmware.sca.servicecontrol.ControlRequestHandler;
import com.vmware.sca.servicecontrol.ServiceControlTypes;
import com.vmware.sca.util.ScaFaultErrorCode;
import com.vmware.sca.util.ScaServletUtils;
import com.vmware.sca.util.Utils;
import com.vmware.vim.binding.sca.control.StartupType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScriptControlHandler implements ControlRequestHandler {
    
    private static final Log _log = LogFactory.getLog(ScriptControlHandler.class);

    /**
     * Canonical paths of the scriptDir entries that are existing directories, searched in order
     * for non-default scripts; entries that fail the check are logged and skipped, so this list
     * can end up empty.
     */
    private static List<String> _scriptDir = new ArrayList<String>();
    private static String _scriptDirDefault;
    private static String _scriptDefault;
    private static String _scriptDefaultVmon;
    /**
     * Interpreter used for default scripts; it stays as the bare name python when
     * VMWARE_PYTHON_BIN is unset.
     */
    private static File _python = new File("python");
    /**
     * Values of the service control-script property that select a deployment default script
     * instead of a named one; the second selects the vmon variant.
     */
    public static final String USE_DEFAULT_PROPERTY = "service-control-default";
    public static final String USE_DEFAULT_PROPERTY_NEW = "service-control-default-vmon";
    
    public ScriptControlHandler(String timeout) {
        String scriptDir = System.getProperty("scriptDir");
        if (scriptDir == null) {
            String errorMessage = "Required System Property scriptDir is not set";
            _log.error(errorMessage);
            // Construction stops here rather than going on with no search directories.
            throw new AssertionError(errorMessage);
        }
        String dirs[] = scriptDir.split(",");
        for (String dir : dirs) {
            try {
                File file = new File(dir);
                if (!file.isDirectory()) {
                    throw new Exception (dir + " is not a directory");
                } else {
                _scriptDir.add(file.getCanonicalPath());
                }
            } catch (Exception e) {
                _log.warn("Error validating Service Control script dir", e);
            }
        }

        // Get default control script from the deployment properties
        Properties props = new Properties();
        try {
            // If loading fails, the empty Properties stays in place, so all three defaults below
            // become empty strings.
            props = Utils.loadDeploymentProperties();
        } 
        catch (Exception e) {
            _log.warn("Unable to set default control script");
        }
        
        _scriptDefault = props.getProperty("sca.controlscript.default", "");
        _scriptDefaultVmon = props.getProperty("sca.controlscript.default.vmon", "");
        _scriptDirDefault = props.getProperty("sca.controlscriptdir.default", "");
        setPython();
    }
    
	@Override
	public ServiceControlTypes.ControlResponse executeRequest(ServiceControlTypes.ControlRequest controlReq) throws Exception {
		ScaServletUtils.ExecuteResult result = executeControlScript(controlReq.getServiceId(), controlReq.getServiceOsName(), 
				controlReq.getActionId(), controlReq.getStartupType(), controlReq.getTimeout());
		ServiceControlTypes.ControlResponse response = new ServiceControlTypes.ControlResponse();
		response.setSuccess(result.isSuccess());
		// Script stdout is normalised, e.g. output "running" followed by a newline becomes
		// RUNNING.
		response.setResult(result.getOutStream().toString().trim().toUpperCase());
		return response;
	}
	
    private void setPython() {
        // Get python from environment
        try {
            // new File(null) throws NullPointerException when the variable is unset; the catch
            // keeps the earlier python default.
            _python = new File(System.getenv("VMWARE_PYTHON_BIN"));
        } 
        catch (Exception e) {
            _log.warn("Could not set python to VMWARE_PYTHON_BIN", e);
        }

        // Set PYTHONPATH
        try {
            // scriptbin lies two levels above the working directory
            File cwd = new File(System.getProperty("user.dir"));
            // A working directory with fewer than two parent levels makes getParentFile return
            // null, and the resulting exception is only logged.
            File lib = new File(cwd.getParentFile().getParentFile(), "scriptbin");
            String path = lib.getCanonicalPath().replace("\\", "/");
            String tmp = ScaServletUtils.appendenv("PYTHONPATH", path);
            if (_log.isDebugEnabled()) {
                _log.debug("PYTHONPATH set to " + tmp);
            }
        } 
        catch (Exception e) {
            _log.warn("Could not set PYTHONPATH", e);
        }
    }
    
    private ScaServletUtils.ExecuteResult executeControlScript(String serviceId, String serviceOsName, ServiceControlTypes.ActionId action, 
			StartupType type, long timeout)
            throws Exception {
        // Null here means the service has no control-script property, or no searched directory
        // produced the script.
        File controlScript = getControlScript(serviceId);
        if (controlScript == null) {
            throw new ServiceConfigurationException("executeControlScript: Cannot find service control script for service " + serviceId,
                    ScaFaultErrorCode.SCA_SCRIPT_FILE_MISSING.errorCode());
        }

        ScaServletUtils.ExecuteResult result = null;
        try {
        	List<String> argsList = new ArrayList<String>();

        	String serviceNameArg = serviceOsName;
 	       	boolean usingDefaultScriptNew = isUsingDefaultScriptVmon(controlScript);
        	// For vmonService we pass service id as the service name
 	       	if(usingDefaultScriptNew){
 	       	   serviceNameArg = serviceId;
 	       	}
 	       	// Default scripts run through python, with the script path and the service name first
        	if (isUsingDefaultScript(controlScript) || usingDefaultScriptNew) {
        		String tmp = controlScript.getAbsolutePath();
        		// For example, a vmon default script with action start runs as python, then the
        		// default script path, the service id and start.
        		controlScript = _python;

        		argsList.add(tmp);
        		argsList.add(serviceNameArg);
        	}
        	
            // Add arguments to the controlScript 
        	argsList.add(action.value());

        	// Optional startup type follows the action
        	if (type != null) {
        		// The startup type, lowercased, follows the action, so a set request ends with
        		// setstartuptype and then that choice.
        		argsList.add(type.choice.toLowerCase());
        	}

        	String[] args = argsList.toArray(new String[argsList.size()]);        	
            result = ScaServletUtils.executeScript(controlScript, args, timeout);
        } catch (Exception e) {
            // Launch failures are rewrapped with the UNKNOWN code; the exit-code check below sits
            // outside this try, so its exception keeps its own type.
            throw new ServiceConfigurationException(e.getMessage(),
                    ScaFaultErrorCode.UNKNOWN.errorCode());
        }

        // Only exit code 0 returns the result; any other code is raised with the script's error
        // message, exit code and timeout flag.
        if (result.getExitCode() != 0) {
            throw new ServiceCtlScriptExecutionException(result.getErrorMessage(), result.getExitCode(),
                    result.isTimedout());
        }
        return result;
    }


    private File getControlScript(String serviceId) {
      
        Properties props = Services.get(serviceId);
        String ctrlScriptName = props.getProperty(ServicePropertyConstants.SERVICE_CONTROLSCRIPT_LOCATION);
        
        // Null here makes executeControlScript report SCA_SCRIPT_FILE_MISSING.
        if (ctrlScriptName == null || ctrlScriptName.isEmpty()) {
            return null; // early exit
        }
       
        boolean useDefault = false;
        if (USE_DEFAULT_PROPERTY.equals(ctrlScriptName)) {
            ctrlScriptName = _scriptDefault;
            useDefault = true; 
        } else if (USE_DEFAULT_PROPERTY_NEW.equals(ctrlScriptName)) {
            ctrlScriptName = _scriptDefaultVmon;
            useDefault = true; 
        }
        File script = null; 
        Exception lastException = null;
        // The two placeholder names search only the single default directory; any other name
        // searches every validated scriptDir in order.
        List<String> scriptDirs = useDefault ? Arrays.asList(_scriptDirDefault) : _scriptDir;
        for (String scriptDir : scriptDirs) {
            try {
               // The first directory where checkValidScript does not throw ends the loop; each
               // failure replaces lastException, so the log shows only the last directory's error.
               script = ScaServletUtils.checkValidScript(scriptDir, ctrlScriptName); 
            } catch (Exception e) {
                lastException = e; // override every time 
                continue;
            }
            break; 
        }
        if (script == null) {
            _log.error(String.format("Failed to locate script; name: %s, dirs: %s, [%s]", ctrlScriptName, scriptDirs, lastException));
    }        
        return script;
    }

    /**
     * File.equals compares abstract path strings, not canonical files, so this matches only when
     * the script path is spelled exactly as default directory plus default name.
     */
    private boolean isUsingDefaultScript(File f) {
        File defaultFile = new File(_scriptDirDefault, _scriptDefault);
        return f.equals(defaultFile);
    }

    private boolean isUsingDefaultScriptVmon(File f) {
        File defaultFile = new File(_scriptDirDefault, 
                _scriptDefaultVmon);
        return f.equals(defaultFile);
    }
}
