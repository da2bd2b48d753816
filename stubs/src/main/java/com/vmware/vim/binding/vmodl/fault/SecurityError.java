package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.LocalizableMessage;

/**
 * Stand-in for the vmodl fault that refuses a call the session may not make.
 */
public class SecurityError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private LocalizableMessage[] _faultMessage;
    private String _message;

    public LocalizableMessage[] getFaultMessage() {
        return _faultMessage;
    }

    public void setFaultMessage(LocalizableMessage[] faultMessage) {
        _faultMessage = faultMessage;
    }

    @Override
    public String getMessage() {
        return _message;
    }

    public void setMessage(String message) {
        _message = message;
    }
}
