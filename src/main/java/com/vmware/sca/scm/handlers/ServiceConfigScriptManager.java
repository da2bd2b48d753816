package com.vmware.sca.scm.handlers;

import com.vmware.sca.scm.ServiceConfigTypes.ErrorMessage;
import com.vmware.sca.util.ScaServletUtils;
import com.vmware.sca.util.ScaServletUtils.ExecuteResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceConfigScriptManager {
    /* Log */
    private static final Log _log = LogFactory.getLog(ServiceConfigScriptManager.class);

    /* The default encoding */
    private static final String DEFAULT_CHARSET = "UTF8";

    /* Default timeout is 120 seconds */
    private static long _timeout = 1000 * 120;

    /* Where to find the service's configuration scripts */
    private static List<String> _scriptDirList;

    /*
     * Location of the python interpreter File object invoking python should work if the path is valid
     * OR if its set in the system environment $PATH AND $VMWARE_PYTHON_BIN
     */
    private static File _python = new File("python");

    private File _script;

    /** Exit code value when python is not able to find the file */
    public static final int PYTHON_FILENOTFOUND_EXIT = 2;

    /** Initializes the python interpreter and PYTHONPATH for python execution */
    static {
        try {
            // When VMWARE_PYTHON_BIN is unset, new File(null) throws a NullPointerException. It is
            // caught here, and "python" is left as the interpreter.
            setPython(System.getenv("VMWARE_PYTHON_BIN"));
        }
        catch (Exception e) {
            _log.warn("Could not set python to VMWARE_PYTHON_BIN", e);
        }
        try {
            File cwd = new File(System.getProperty("user.dir"));
            File lib = new File(cwd, "scriptbin");
            // PYTHONPATH gets <user.dir>/scriptbin, with backslashes turned into forward slashes.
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

    /**
     * Constructor
     * @param script
     * @throws Exception
     */
    public ServiceConfigScriptManager(String script) throws Exception {
        Exception lastException = null;
        // The first directory where checkValidScript succeeds wins. setScriptDirList must have
        // been called before this runs.
        for (String scriptDir : _scriptDirList) {
            try {
                _script = ScaServletUtils.checkValidScript(scriptDir, script);
                break;
            }
            catch (Exception e) {
                lastException = e;
            }
        }

        // With an empty directory list no exception is recorded, so an AssertionError is thrown
        // instead.
        if (_script == null) {
            _log.error(String.format("Failed to locate script; name: %s, dirs: %s [%s]", script,
                                     _scriptDirList, lastException));
            if (lastException != null) {
                throw lastException;
            }
            else {
                throw new AssertionError("ScriptDir Configuration Error");
            }
        }

        if (_log.isDebugEnabled()) {
            _log.debug(String.format("ServiceConfigScriptManager: Found control script %s",
                                     _script.getPath()));
        }
    }

    /**
     * Static setter for {@link ServiceConfigScriptManager#_python}
     * @param python
     */
    public static void setPython(String python) {
        if (_log.isDebugEnabled()) {
            _log.debug("Python interpreter set to: " + python);
        }
        _python = new File(python);
    }
    
    /**
     * Static setter for {@link ServiceConfigScriptManager#_timeout}
     * @param timeout Time to hold in milliseconds
     */
    public static void setTimeout(long timeout) {
        _timeout = timeout;
    }

    /**
     * Static setter for {@link ServiceConfigScriptManager#_scriptDirList}
     * @param l Directories to search for configuration scripts
     */
    public static void setScriptDirList(List<String> l) {
        _scriptDirList = l;
    }

    /**
     * Static getter for {@link ServiceConfigScriptManager#_scriptDirList}
     * @return Directories to search for configuration scripts
     */
    public static List<String> getScriptDirList() {
        return _scriptDirList;
    }

    /**
     * Converts a propertes object to a byte array containing the user updates and additions
     * @param update User updates in Properties data format
     * @param add User additions in Properties data format
     * @return Byte array containing the updates and additions needed
     */
    public static byte[] formatInput(Properties update, Properties add) {

        // The layout is the update block, then one empty line, then the add block. For example,
        // update {a=1} and add {b=2} give a date comment, "a=1", an empty line, another date
        // comment, then "b=2". store always writes that date comment even when the comment
        // argument is null.
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        if (update != null) {
            try {
                update.store(output, null);
            }
            catch (IOException e) {
                // Ignore all exceptions writing to byte array output stream.
            }
        }
        // The empty line is the separator that loadProperties stops at. store itself writes no
        // empty lines, so it cannot end a block early.
        output.write('\n');
        if (add != null) {
            try {
                add.store(output, null);
            }
            catch (IOException e) {
                // Ignore all exceptions writing to byte array output stream.
            }
        }
        return output.toByteArray();
    }

    /**
     * Given a properties object buffer, formats it correctly and loads the values into the props object
     * @param lines lines of config data
     * @param props props object to be updated
     * @throws UnsupportedEncodingException
     */
    private static void loadProperties(LineIterator lines, Properties props)
            throws UnsupportedEncodingException {
        StringBuffer buffer = new StringBuffer();
        while (lines.hasNext()) {
            String line = lines.nextLine();
            // Only a truly empty line ends a block, and that line is consumed. A line holding only
            // spaces is loaded as part of the block.
            if (line.equals("")) {
                break;
            }
            buffer.append(line + "\n");
        }

        InputStream input = new ByteArrayInputStream(buffer.toString().getBytes(DEFAULT_CHARSET));
        try {
            props.load(new InputStreamReader(input, DEFAULT_CHARSET));
        }
        catch (IOException e) {
            // Ignore all exceptions reading from byte array input stream.
        }
    }

    /**
     * Receives script execution output and converts it to properties in values and attributes: {@link #loadProperties(LineIterator, Properties)}  
     * @param output Configuration data as an input stream
     * @param values values object to be updated
     * @param attributes attributes object to be updated
     * @throws UnsupportedEncodingException 
     */
    public static void parseOutput(InputStream output, Properties values, Properties attributes)
            throws UnsupportedEncodingException {
        try {
            LineIterator lines = IOUtils.lineIterator(output, DEFAULT_CHARSET);
            // Both calls share one iterator, so the attributes block starts after the empty line
            // that ended the values block. Output with no empty line leaves the attributes empty.
            loadProperties(lines, values);
            loadProperties(lines, attributes);
        }
        catch (IOException e) {
            // Ignore all exceptions reading from byte array input stream
        }
    }

    /**
     * Parses the output block by block and adds each parsed error message to errors
     * @param output Configuration data as an input stream
     * @param errors list to add the parsed error messages to
     */
    public static void parseErrors(InputStream output, List<ErrorMessage> errors) {
        try {
            LineIterator lines = IOUtils.lineIterator(output, DEFAULT_CHARSET);
            ArrayList<String> block = new ArrayList<String>();
            while (lines.hasNext()) {
                // At end of input the key is null. The resulting one-line block is then dropped by
                // parseBlock.
                String key = findKey(lines);
                block.clear();
                block.add(key);
                String line = getLine(lines);
                // Lines starting with "+" continue the block. The first line that does not start
                // with "+" ends the block and is consumed.
                while (line != null && line.startsWith("+")) {
                    block.add(line.substring(1));
                    line = getLine(lines);
                }
                ErrorMessage error = parseBlock(block);
                if (error != null) {
                    errors.add(error);
                }
            }
        }
        catch (IOException e) {
            // Ignore all exceptions reading from byte array input stream
        }
    }

    /**
     * Reads the next line of the error output for parseErrors
     * @param lines buffer/reader containing the script's output
     * @return The next trimmed line, or null at the end of input
     */
    private static String getLine(LineIterator lines) {
        if (lines.hasNext()) {
            return lines.nextLine().trim();
        }
        _log.warn("parseErrors: Unexpected end of input");
        return null;
    }
    
    /**
     * Looks for the header key of the error object block
     * @param lines buffer/reader containing the script's output
     * @return The first trimmed non-empty line not starting with '+', or null if none is left
     */
    private static String findKey(LineIterator lines) {
        String line = null;
        String key = null;
        while (lines.hasNext()) {
            line = lines.nextLine().trim();
            if (line.length() == 0) {
                continue;
            }
            if (line.startsWith("+")) {
                _log.warn(String.format("parseErrors: Unexpected line [%s]", line));
            }
            else {
                key = line;
                break;
            }
        }
        return key;
    }

    /**
     * Given an error block, iterate over it and set values
     * @param block block to parse
     * @return Error message block, or null if the block is incomplete
     */
    private static ErrorMessage parseBlock(List<String> block) {
        // A block needs a key line followed by at least three "+" lines: commonBundle, param and
        // defaultMessage.
        if (block.size() < 4) {
            _log.warn("parseErrros: Unexpected end of error");
            return null;
        }

        ErrorMessage error = new ErrorMessage();

        error.setMessageKey(block.get(0));
        // Only "true", in any case, gives true; any other text gives false.
        error.setCommonBundle(Boolean.parseBoolean(block.get(1)));
        error.setParam(block.get(2));
        error.setDefaultMessage(block.get(3));

        // For example, the block [k, true, p, Msg, x, y] gives the args [x, y].
        for (int i = 4; i < block.size(); i++) {
            error.getArgs().add(block.get(i));
        }

        return error;
    }

    /**
     * Calls overloaded {@link #run(String, byte[])} with no input
     * @param cmd get, set, or validate, indiactes which run to execute
     * @return execution result
     * @throws Exception
     */
    private ExecuteResult run(String cmd) throws Exception {
        return run(cmd, new byte[0]);
    }

    /**
     * Runs the script through {@link ScaServletUtils#executeScript} with the given input
     * @param cmd get, set, or validate, indiactes which run to execute
     * @param inputBytes
     * @return execution result
     * @throws Exception
     */
    private ExecuteResult run(String cmd, byte[] inputBytes) throws Exception {

        InputStream is = new ByteArrayInputStream(inputBytes);

        // The interpreter is given the script's canonical path and the command. The timeout is in
        // milliseconds.
        ExecuteResult result = ScaServletUtils.executeScript(_python, new String[] {
                _script.getCanonicalPath(), cmd }, _timeout, is);

        return result;
    }

    /**
     * Simply calls {@link #run} method with cmd set to --get
     * @return execution result
     * @throws Exception
     */
    public ExecuteResult get() throws Exception {
        return run("--get");
    }

    /**
     * Simply calls {@link #run} method with cmd set to --set
     * @param in user input in byte array format so it is understandable by scripts
     * @return execution result
     * @throws Exception
     */
    public ExecuteResult set(byte[] in) throws Exception {
        return run("--set", in);
    }

    /**
     * Simply calls {@link #run} method with cmd set to --validate
     * @return execution result
     * @throws Exception
     */
    public ExecuteResult test(byte[] in) throws Exception {
        return run("--validate", in);
    }

    /**
     * A transaction-oriented test method which executes {@link #set} after {@link #test} is finished
     * @return execution result
     * @throws Exception
     */
    public ExecuteResult testAndSet(byte[] in) throws Exception {
        ExecuteResult tmp = test(in);
        // set runs only when validate exits with 0, and it uses the same input. Otherwise the
        // validate result is returned.
        if (tmp.getExitCode() == 0) {
            tmp = set(in);
        }
        return tmp;
    }
}
