package com.vmware.vim.binding.sca.fault;

/**
 * Fault of the SCA managed objects: a numeric error code, its name and a message.
 */
public class ServiceManagerFault extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int _errorCode;
    private final String _code;

    public ServiceManagerFault(int errorCode, String code, String message) {
        super(message);
        _errorCode = errorCode;
        _code = code;
    }

    public int getErrorCode() {
        return _errorCode;
    }

    public String getCode() {
        return _code;
    }
}
