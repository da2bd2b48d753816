package com.vmware.sca.exception;

/**
 * A service control script ended with a non-zero exit code or timed out.
 */
public class ServiceCtlScriptExecutionException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int _exitCode;
    private final boolean _timedOut;

    public ServiceCtlScriptExecutionException(String message, int exitCode, boolean timedOut) {
        super(message);
        _exitCode = exitCode;
        _timedOut = timedOut;
    }

    public int getExitCode() {
        return _exitCode;
    }

    public boolean isTimedOut() {
        return _timedOut;
    }
}
