package com.vmware.vim.binding.impl.vmodl;

import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.LocalizableMessage;

/**
 * Stand-in for the vmodl localizable message's data object.
 */
public class LocalizableMessageImpl implements LocalizableMessage {
    private String _key;
    private KeyAnyValue[] _arg;
    private String _message;

    @Override
    public String getKey() {
        return _key;
    }

    @Override
    public void setKey(String key) {
        _key = key;
    }

    @Override
    public KeyAnyValue[] getArg() {
        return _arg;
    }

    @Override
    public void setArg(KeyAnyValue[] arg) {
        _arg = arg;
    }

    @Override
    public String getMessage() {
        return _message;
    }

    @Override
    public void setMessage(String message) {
        _message = message;
    }
}
