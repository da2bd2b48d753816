package com.vmware.sca.exception;

/**
 * A service's control or configuration setup is wrong or missing; may carry an
 * error code (a ScaFaultErrorCode value, 0 when none is given).
 */
public class ServiceConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int _errorCode;

    public ServiceConfigurationException(String message) {
        this(message, 0);
    }

    public ServiceConfigurationException(String message, int errorCode) {
        super(message);
        _errorCode = errorCode;
    }

    public ServiceConfigurationException(String message, Throwable cause) {
        super(message, cause);
        _errorCode = 0;
    }

    public int getErrorCode() {
        return _errorCode;
    }
}
