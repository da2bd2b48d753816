/*
 * Runs external scripts through Apache Commons Exec and captures their stdout and stderr in memory
 * buffers. Each run reports its exit code, timeout flag and error message in an ExecuteResult.
 * Every run receives one shared environment map, which is loaded once when the class initializes.
 * setenv, getenv and appendenv change that map under the class lock, so later runs see the
 * changes. checkValidScript resolves a script name against a directory and throws if the file is
 * missing or lies outside that directory.
 */
package com.vmware.sca.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.exec.environment.EnvironmentUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is a collection of methods used by the
 * servlets to communicate using HTTP with a client
 */
public class ScaServletUtils {

   public final static Charset UTF8 = Charset.forName("utf-8");
   private final static Log _log = LogFactory.getLog(ScaServletUtils.class);
   /**
    * Environment handed to every script run. It is filled once by the static block below and stays
    * null if loading the process environment fails.
    */
   private static Map<String, String> _environment = null;

   static {
      try {
         _environment = EnvironmentUtils.getProcEnvironment();
      } catch (Exception e) {
         _log.warn("Could not establish process environment", e);
      }
   }

   /**
    * Its fields are package-private and only executeScript sets them. Until a synchronous run
    * finishes, success stays false and exitCode stays Integer.MAX_VALUE.
    */
   public static class ExecuteResult {
      boolean success = false;
      int exitCode = Integer.MAX_VALUE;
      boolean timedout = false;
      String errorMessage;
      ByteArrayOutputStream outStream;
      ByteArrayOutputStream errStream;

      public boolean isSuccess() {
         return success;
      }

      public int getExitCode() {
         return exitCode;
      }

      public boolean isTimedout() {
         return timedout;
      }

      public String getErrorMessage() {
         return errorMessage;
      }

      public ByteArrayOutputStream getOutStream() {
         return outStream;
      }

      public ByteArrayOutputStream getErrStream() {
         return errStream;
      }
   }

   /** Set the environment varible, key=value */
   public static synchronized void setenv(String key, String value) {
      // The variable is handed over as one key=value string, which the library splits back into
      // name and value.
      EnvironmentUtils.addVariableToEnvironment(_environment,
            String.format("%s=%s", key, value));
   }

   /** Get the value of the environment variable */
   public static synchronized String getenv(String key) {
      return _environment.get(key);
   }

   /** Append the specified value to the environment variable (creating it if necessary) */
   public static synchronized String appendenv(String key, String value) {
      // Example on Unix: PATH "/a" plus "/b" gives "/a:/b", PATH "/a:" gives "/a:/b", and a
      // missing or empty PATH gives "/b". The nested getenv and setenv calls run under the same
      // class lock, which Java lets this thread take again.
      String tmp = getenv(key);
      if (tmp == null || tmp.isEmpty()) {
         tmp = "";
      } else if (!tmp.endsWith(File.pathSeparator)) {
         tmp += File.pathSeparator;
      }
      tmp += value;

      setenv(key, tmp);
      return tmp;
   }

   /** Returns true if we are running windows */
   public static boolean isWindows() {
      String os = System.getProperty("os.name");
      // The check is a plain substring test on the lower-cased os.name, so "Windows 10" gives
      // true.
      return os.toLowerCase(Locale.getDefault()).indexOf("win") >= 0;
   }

   /** Execute a script synchronously.  No timeout */
   public static ExecuteResult executeScript(File script, String[] arguments) throws Exception {
      // syncWaitForever is true here, so the timeout value passed along is never used.
      return executeScript(script, arguments, true, true, Integer.MAX_VALUE, null);
   }

   /** Execute a script synchronously, specifying a timeout */
   public static ExecuteResult executeScript(File script, String[] arguments, long timeout) throws Exception {
      // The timeout is in milliseconds, because it goes straight to
      // DefaultExecuteResultHandler.waitFor(long).
      return executeScript(script, arguments, true, false, timeout, null);
   }

   /** Execute a script synchronously, specifying a timeout and an input stream */
   public static ExecuteResult executeScript(File script, String[] arguments, long timeout, InputStream input) throws Exception {
      return executeScript(script, arguments, true, false, timeout, input);
   }

   /** Execute a script asynchronously */
   public static void asyncExecuteScript(File script, String[] arguments) throws Exception {
      // sync is false, so this returns as soon as the process starts and drops the ExecuteResult.
      executeScript(script, arguments, false, false, Integer.MAX_VALUE, null);
   }

   /**
    * Execute a script; when sync is true, wait for it to exit, either without
    * limit (syncWaitForever) or up to syncTimeout milliseconds.
    * If the script does not exit in time, it is killed and the result is marked as timed out.
    */
   private static ExecuteResult executeScript(File script, String[] arguments, boolean sync,
         boolean syncWaitForever, long syncTimeout, InputStream input) throws Exception {
      CommandLine cmdLine = new CommandLine(script);
      cmdLine.addArguments(arguments);
      Executor executor = new DefaultExecutor();
      ExecuteResult result = new ExecuteResult();
      result.outStream = new ByteArrayOutputStream();
      result.errStream = new ByteArrayOutputStream();
      // Output and error go to separate buffers. A null input stream leaves the script with no
      // stdin data.
      PumpStreamHandler psh = new PumpStreamHandler(result.outStream, result.errStream, input);
      executor.setStreamHandler(psh);
      // The infinite timeout means the watchdog never kills on its own. It is kept so that
      // destroyProcess can stop a script that overruns syncTimeout.
      ExecuteWatchdog watchdog = new ExecuteWatchdog(ExecuteWatchdog.INFINITE_TIMEOUT);
      executor.setWatchdog(watchdog);

      // Passing a result handler makes execute return at once, while the process runs in the
      // background.
      DefaultExecuteResultHandler resultHandler = new DefaultExecuteResultHandler();
      try {
         _log.debug(String.format("executeScript: Entering (%s)", cmdLine.toString()));
         executor.execute(cmdLine, _environment, resultHandler);
         if (sync) {
            if (syncWaitForever) {
               resultHandler.waitFor();
            } else {
               // waitFor with a limit returns when time runs out even if the script is still
               // running.
               resultHandler.waitFor(syncTimeout);
            }
            try {
               // getExitValue throws IllegalStateException while the process has not exited. The
               // catch below relies on this to detect a timeout.
               result.exitCode = resultHandler.getExitValue();
               // isFailure compares the code with the executor's accepted exit values, which
               // default to 0 for a DefaultExecutor.
               if (executor.isFailure(result.exitCode)) {
                  result.errorMessage = resultHandler.getException().getMessage();
                  _log.error("Failed to execute script " + cmdLine.toString(), resultHandler.getException());
               } else {
                  result.success = true;
               }
            } catch (IllegalStateException e) {
               _log.error("Script " + cmdLine.toString() + " did not exit");
               watchdog.destroyProcess();
               result.timedout = true;
               result.errorMessage = e.getMessage();
            }
         }
      } catch (ExecuteException e) {
         _log.error("Failed to execute script " + cmdLine.toString(), e);
         result.exitCode = e.getExitValue();
         result.errorMessage = e.getMessage();
      } catch (IOException e) {
         _log.error("Attempt to execute script " + script.getAbsolutePath() + " failed", e);
         // A launch I/O error is not put in the result. It is rethrown as a plain Exception that
         // names the script's absolute path.
         throw new Exception("Error Attempting to Execute Script "
               + script.getAbsolutePath(), e.getCause());
      } catch (InterruptedException e) {
         _log.error("Script Execution was interrupted " + script.getAbsolutePath(), e);
         throw new Exception("Error Attempting to Execute Script "
               + script.getAbsolutePath(), e.getCause());
      } finally {
         // Any run that is not marked successful logs its captured output at error level. This
         // includes every asynchronous run, since success is only set after waiting.
         if (result.success) {
            _log.debug(String.format("executeScript: Leaving (%s)", cmdLine.toString()));
         } else {
            _log.error(String.format("executeScript: Leaving (%s): Stdout: %s, Stderr: %s",
                  cmdLine.toString(), result.outStream, result.errStream));
         }
      }

      return result;
   }
   /*
    * Ensure that the scmScript is present under the scriptLocation
    */
   public static File checkValidScript(String dir, String scriptName)
         throws Exception {
      File executionDir = new File (dir);
      File script = new File (executionDir, scriptName);
      // The existence check comes first, so the location check below works on a real file.
      if (!script.exists()) {
         throw new Exception(String.format("Script doesn't exist; path: %s",
                  script));
      }

      boolean validLocation = false;
      try {
         // This catches names such as "../other.sh" that would resolve outside dir.
         validLocation = isFileInsideDir(executionDir, script);
      } catch (IOException e) {
         throw new Exception(String.format("Failed to locate script; path: %s",
                  script), e);
      }

      if (!validLocation) {
         throw new Exception(String.format("Script not inside scripts directory; path: %s, dir: %s",
                  script, dir));
      }
      return script;
   }

   /*
    * Used to ensure that the file exists in or under the specified directory
    */
   public static boolean isFileInsideDir(File parentDir, File childFile) throws IOException {
      // Canonical paths resolve ".." and symbolic links before the comparison. Example: with dir
      // /opt/scripts, /opt/scripts/sub/a.sh walks up through /opt/scripts/sub to /opt/scripts and
      // returns true. /opt/scripts/../bin/a.sh becomes /opt/bin, then walks to /opt and / and
      // returns false.
      File base = parentDir.getCanonicalFile();
      File parentFile = childFile.getParentFile().getCanonicalFile();
      while (parentFile != null) {
         if (base.equals(parentFile)) {
            return true;
         }
         parentFile = parentFile.getParentFile();
      }
      return false;
   }

   private static Writer getResponseWriter(HttpServletResponse resp) throws IOException {
      // The writer is buffered, so text reaches the response only once it is flushed or closed.
      return new BufferedWriter(new OutputStreamWriter(resp.getOutputStream(), UTF8));
   }

}
