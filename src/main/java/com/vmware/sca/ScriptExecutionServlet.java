package com.vmware.sca;

import com.vmware.sca.util.ScaServletUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.StreamPumper;
import org.apache.commons.exec.launcher.CommandLauncher;
import org.apache.commons.exec.launcher.CommandLauncherFactory;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Executes a predetermined script configured in a properties file.
 *
 * This limits the script which can be executed. boolean scriptStream denotes
 * whether the output of the script is streamed continuously as the script
 * executes or if the data will be sent after the script finishes.
 *
 * Only a limited number of requests can concurrently call this servlet,
 * set in the properties file.
 */
public class ScriptExecutionServlet extends SsoAuthenticatedServlet {
   /**
    * Each instance runs the one script named in its properties file; the request can only supply
    * arguments.
    */
   private static final Log _log = LogFactory.getLog(ScriptExecutionServlet.class);
   private static final long serialVersionUID = 1L;
   /**
    * The total number of characters across all parameter names and values, checked by
    * isRequestParamsTooLong.
    */
   private static final int QUERY_LIMIT = 2096;
   private static final int DEFAULT_CONCURRENT_EXECUTION_LIMIT = 2;

   /** Optional; limits how many scripts can execute simultaneously. */
   private static final String CONCURRENT_EXECUTION_LIMIT_PROP = "scriptConcurrentExecutionLimit";
   /**
    * Script argument delimiter which splits passed arguments, example:
    *  "--" allows us to call 'logsBundle --lines 5'.
    *  ":" allows 'path Owner:root EqualTo:root'
    * Optional; set to "--" if not set.
    * Any character is allowed, including a "-" or ":", which switched the
    * functionality such that the passed arguments MUST conform to the delimiter.
    */
   private static final String SCRIPT_ARG_DELIMITER_PROP = "scriptArgDelimiter";
   /**
    * Optional; sets the default argument if the one provided by client is blank.
    */
   private static final String SCRIPT_DEFAULT_ARG_PROP = "scriptDefaultArg";
   /**
    * Optional; constant argument to always be added.
    */
   private static final String SCRIPT_ALWAYS_ADD_ARG_PROP = "scriptAlwaysAddArg";
   /** Required; script to execute. */
   private static final String SCRIPT_NAME_PROP = "scriptName";
   /**
    * Optional; sets whether the script output is streamed continually
    * back to the caller as it is produced, instead of waiting for
    * the script to finish and then returning the results.
    */
   private static final String SCRIPT_STREAM_PROP = "scriptStream";
   /**
    * Optional; directory containing the script.
    */
   private static final String SCRIPT_DIR_PROP = "scriptDir";
   /**
    * Optional; content type of the stream being returned by the script
    */
   private static final String SCRIPT_CONTENT_TYPE_PROP = "scriptContentType";
   /**
    * Counts both running and rejected requests. Each increment is undone in the finally of
    * doAuthenticatedPost.
    */
   private final AtomicInteger _scriptExecutionsInProgress = new AtomicInteger(0);
   /**  flag indicating if limiting concurrent executions */
   private boolean _limitConcurrentExecutions = false;
   // if true, stream to remote; else, return full contents on completion
   private boolean _scriptStream = false;
   private int _concurrentExecutionLimit;
   private String _scriptDir = null;
   private String _scriptDelimiter;
   private String _scriptDefaultArg;
   private String _scriptAlwaysAddArg;
   private String _scriptName;
   /**
    * Optional, content type of the stream being returned by the script
    */
   private String _scriptContentType;

   public ScriptExecutionServlet(String propLoc, SsoClient ssoClient) {
      super(ssoClient);

      //Load props file into memory.
      Properties props = new Properties();
      // If loading fails, the empty Properties falls back to defaults. An empty scriptName is then
      // passed to checkValidScript.
      try (FileInputStream istreamProp = new FileInputStream(new File(propLoc).getAbsolutePath())) {
         props.load(new InputStreamReader(istreamProp, "UTF-8"));
      } catch (Exception e) {
         // unreadable properties file; defaults are used
         _log.warn(String.format("Failed to load script servlet properties; path: %s", propLoc), e);
      }

      loadProps(props);
   }

   @Override
   public void doGet(HttpServletRequest httpServletRequest,
         HttpServletResponse httpServletResponse) throws ServletException {
      doPost(httpServletRequest, httpServletResponse);
   }

   @Override
   protected void doAuthenticatedPost(HttpServletRequest httpServletRequest,
         byte[] requestPayload, HttpServletResponse httpServletResponse)
         throws ServletException {
      File script = null;

      try {
         if (_limitConcurrentExecutions) {
            // The counter is incremented before the comparison, so a rejected request also counts.
            // The finally below must decrement it on every path, including this early return.
            if (_scriptExecutionsInProgress.incrementAndGet() > _concurrentExecutionLimit) {
               // Too many outstanding requests to execute scripts; return error
               _log.warn("doAuthenticatedPost: Too many script executions currently in progress. Limit is "
                     + _concurrentExecutionLimit);
               httpServletResponse.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
               return;
            }
         }

         try {
            // Check to make sure script exists.
            script = ScaServletUtils.checkValidScript(_scriptDir, _scriptName);

            // A missing script and a non-executable script both get 404.
            if (script == null) {
               _log.warn(String.format("Failed to locate script; name: %s, dir: %s", _scriptName, _scriptDir));
               httpServletResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
               return;
            } else if (!script.canExecute()) {
               _log.warn(String.format("Script file is not executable; path: %s", script));
               httpServletResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
               return;
            }

            if (isRequestParamsTooLong(httpServletRequest)) {
               // Response is a '414 - Request-URI Too Long'
               _log.warn("doAuthenticatedPost: Params length too long to process");
               httpServletResponse.setStatus(HttpServletResponse.SC_REQUEST_URI_TOO_LONG);
               return;
            }

            // The content type is set only when scriptContentType is configured; its default is
            // the empty string.
            if (!"".equals(_scriptContentType)) {
               httpServletResponse.setContentType(_scriptContentType);
            }

            if (_scriptStream) {
               executeScriptStdOutputStream(script, httpServletRequest, httpServletResponse);
            } else {
               executeScriptStdOutput(script, httpServletRequest, httpServletResponse);
            }
         }

         catch (ClientAbortException e) {
            _log.warn("doAuthenticatedPost: Request aborted: ", e);
         } catch (Exception e) {
            _log.warn(String.format("doAuthenticatedPost: script execution failed; path: %s", script), e);
            throw new ServletException(e);
         }
      }

      finally {
         if (_limitConcurrentExecutions) {
            // Runs for every request that was incremented above, whether it was rejected, returned
            // early or threw.
            _scriptExecutionsInProgress.decrementAndGet();
         }
      }
   }

   /**
    * Runs the specified script locally, continually streaming the output of the script as
    * it is being created back to the remote.
    * @param script the script to execute
    * @param httpServletRequest HttpServletRequest containing the arguments (if any) to pass to the script
    * @param httpServletResponse HttpServletResponse used to communicate back to the remote
    * @throws IOException on failure
    * @throws InterruptedException if interrupted while waiting for the script to finish
    */
   protected void executeScriptStdOutputStream(File script,
         HttpServletRequest httpServletRequest,
         HttpServletResponse httpServletResponse) throws IOException,
         InterruptedException {
      CommandLauncher launcher;
      Process process = null;
      try {
         // Run script, build list of parameters, and run script.
         String[] args = getArgsArray(httpServletRequest.getParameterMap());
         launcher = CommandLauncherFactory.createVMLauncher();
         CommandLine cmdLine = new CommandLine(script);
         // false: each argument is passed as given, without extra quoting.
         cmdLine.addArguments(args, false);
         _log.info("Executing command line: " + cmdLine);
         process = launcher.exec(cmdLine, null); // kick off script and get stdout
         // stderr is drained to nowhere so the script cannot block once the stderr pipe buffer
         // fills.
         new Thread(new StreamPumper(process.getErrorStream(), NullOutputStream.NULL_OUTPUT_STREAM)).start();

         // Copy script output to the response
         InputStream in = process.getInputStream();
         OutputStream out = httpServletResponse.getOutputStream();
         byte[] buff = new byte[1024 * 1024];
         int bytesRead = 0;
         long totalBytes = 0;
         // Output is written to the client as it is read. read returns -1 at end of stream, which
         // ends the loop.
         while ((bytesRead = in.read(buff)) > 0) {
            out.write(buff, 0, bytesRead);
            totalBytes += bytesRead;
         }
         // Waits only after stdout reaches end of stream. The exit code is logged but does not
         // change the HTTP status.
         int exitCode = process.waitFor(); //make sure done

         _log.info(String.format("Execution completed; exit:%d, bytes:%d", exitCode, totalBytes));
      } finally {
         if (process != null) {
            // Also runs on exceptions such as a client abort, so the script does not keep running
            // after the request ends.
            process.destroy();
         }
      }
   }

   /**
    * Runs the specified script locally, collecting the output of the script
    * and sending it back to the remote at the end of the call.
    * @param script the script to execute
    * @param httpServletRequest HttpServletRequest containing the arguments (if any) to pass to the script
    * @param httpServletResponse HttpServletResponse used to communicate back to the remote
    * @throws IOException on failure
    * @throws InterruptedException if interrupted while waiting for the script to finish
    */
   protected void executeScriptStdOutput(File script,
         HttpServletRequest httpServletRequest,
         HttpServletResponse httpServletResponse) throws IOException,
         InterruptedException {
      CommandLauncher launcher;
      Process process = null;

      try {
         // Run script, build list of parameters, and run script.
         String[] args = getArgsArray(httpServletRequest.getParameterMap());
         launcher = CommandLauncherFactory.createVMLauncher();
         CommandLine cmdLine = new CommandLine(script);

         cmdLine.addArguments(args, false);

         _log.info("Executing command line: " + cmdLine);

         process = launcher.exec(cmdLine, null); // kick off script and get stdout
         new Thread(new StreamPumper(process.getErrorStream(), NullOutputStream.NULL_OUTPUT_STREAM)).start();

         InputStream in = process.getInputStream();
         OutputStream out = httpServletResponse.getOutputStream();

         // The whole output is held in memory and is sent only after the script exits.
         byte[] output = IOUtils.toByteArray(in); //process output

         int exitCode = process.waitFor(); //make sure done

         out.write(output); //export output

         _log.info(String.format("Execution completed; exit:%d, bytes:%d", exitCode, output.length));

      } finally {
         if (process != null) {
            process.destroy();
         }
      }
   }

   /**
    * Converts parameter map into an argument array.
    * Separates arguments that are separated by scriptArgDelimiter.
    * If a scriptDefaultArg is set, will replace blank argument lists.
    * If a scriptAlwaysAddArg is set, will always add this first.
    * If the arguments are blank and no scriptDefaultArg is set, will return an empty array.
    * @param map of passed arguments
    * @return array of arguments
    */
   protected String[] getArgsArray(Map<String, String[]> map) {
      String params = "";
      StringBuilder buff = new StringBuilder();
      // get arguments from client's query in the form of a single string
      if (map.containsKey("params")) {
         String[] paramArray = map.get("params");

         for (int i = 0; i < paramArray.length; i++) {
            buff.append(paramArray[i] + " ");
         }
      }

      params = buff.toString();
      // The single-argument URLDecoder.decode uses the platform default charset and turns '+' into
      // a space.
      params = URLDecoder.decode(params);

      // When the input is blank, the default argument replaces it. With no default, even
      // scriptAlwaysAddArg is left out.
      if (params.trim().isEmpty()) {
         if (_scriptDefaultArg != null && _scriptDefaultArg.trim().length() > 0) {
            params = URLDecoder.decode(_scriptDefaultArg);
         } else {
            return new String[0];
         }
      }

      String[] strArray = params.split(_scriptDelimiter);
      ArrayList<String> list = new ArrayList<String>();

      if (_scriptAlwaysAddArg != null && _scriptAlwaysAddArg.trim().length() > 0) {
         // Added as the first argument, before the delimiter-split arguments and without the
         // delimiter in front.
         list.add(_scriptAlwaysAddArg);
      }

      for (String str : strArray) {
         //Don't add a dud argument
         if (!str.isEmpty()) {
            // split removes the delimiter, so it is put back on each piece.
            list.add(_scriptDelimiter + str); //reinsert delimeter at head of string
         }
      }

      return list.toArray(new String[list.size()]);
   }

   /**
    * Checks query parameters to make sure length is valid.
    * @param httpServletRequest httpServletRequest to check
    * @return true if too long
    */
   private boolean isRequestParamsTooLong(HttpServletRequest httpServletRequest) {
      // No parameters gives a total of 0, which is not too long.
      int lengthTotal = 0;

      Map<String, String[]> map = httpServletRequest.getParameterMap();
      for (Map.Entry<String, String[]> entry : map.entrySet()) {
         String key = entry.getKey();
         String[] value = entry.getValue();

         lengthTotal += key.length();
         for (String str : value) {
            lengthTotal += str.length();
         }

         // Returns as soon as the running total goes over QUERY_LIMIT, without counting the
         // remaining entries.
         if (lengthTotal > QUERY_LIMIT) {
            return true;
         }
      }

      if (lengthTotal > QUERY_LIMIT) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Reads the script settings from the loaded properties.
    * If scriptConcurrentExecutionLimit is not found, the default limit is used.
    * @param props the loaded properties
    */
   private void loadProps(Properties props) {

      String limit = props.getProperty(CONCURRENT_EXECUTION_LIMIT_PROP);
      // A value that is not a number throws NumberFormatException from the constructor.
      _concurrentExecutionLimit = (limit != null) ? Integer.parseInt(limit) : DEFAULT_CONCURRENT_EXECUTION_LIMIT;

      // Only Integer.MAX_VALUE turns limiting off. A value of 0 or less rejects every request with
      // 503.
      if (_concurrentExecutionLimit < Integer.MAX_VALUE) {
         _limitConcurrentExecutions = true;
      }

      // The default "--" matches the delimiter described in SCRIPT_ARG_DELIMITER_PROP.
      _scriptDelimiter = props.getProperty(SCRIPT_ARG_DELIMITER_PROP, "--");
      _scriptDefaultArg = props.getProperty(SCRIPT_DEFAULT_ARG_PROP);
      _scriptAlwaysAddArg = props.getProperty(SCRIPT_ALWAYS_ADD_ARG_PROP);

      _scriptName = props.getProperty(SCRIPT_NAME_PROP, "");
      _scriptStream = Boolean.parseBoolean(props.getProperty(SCRIPT_STREAM_PROP, "false"));
      _scriptDir = props.getProperty(SCRIPT_DIR_PROP, "");
      _scriptContentType = props.getProperty(SCRIPT_CONTENT_TYPE_PROP, "");
   }

}
