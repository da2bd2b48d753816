/*
 * Pairs the name of a refused parameter with a localizable message saying why; UpdateResponse
 * carries an array of these.
 */
package com.vmware.vim.binding.sca.configuration.response;

import com.vmware.vim.binding.vmodl.LocalizableMessage;

/**
 * Why a parameter of a configuration update was refused.
 */
public class ResponseError {
    private String _param;
    private LocalizableMessage _msg;

    /**
     * Leaves both fields null; the two-argument constructor sets both at once.
     */
    public ResponseError() {
    }

    public ResponseError(String param, LocalizableMessage msg) {
        _param = param;
        _msg = msg;
    }

    public String getParam() {
        return _param;
    }

    public void setParam(String param) {
        _param = param;
    }

    public LocalizableMessage getMsg() {
        return _msg;
    }

    public void setMsg(LocalizableMessage msg) {
        _msg = msg;
    }
}
