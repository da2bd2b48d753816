/*
 * Reports whether a validate, update or forceUpdate call succeeded and, for each parameter, the
 * errors behind a failure.
 */
package com.vmware.vim.binding.sca.configuration.response;

/**
 * The outcome of validating or applying a configuration update.
 */
public class UpdateResponse {
    /**
     * A new response defaults to false until setSuccess(true) runs.
     */
    private boolean _success;
    private ResponseError[] _errors;

    public boolean isSuccess() {
        return _success;
    }

    public void setSuccess(boolean success) {
        _success = success;
    }

    public ResponseError[] getErrors() {
        return _errors;
    }

    public void setErrors(ResponseError[] errors) {
        _errors = errors;
    }
}
