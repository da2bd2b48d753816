package com.vmware.vim.binding.vmodl;

/**
 * Stand-in for the vmodl localizable message: a key, its arguments and a default message.
 */
public interface LocalizableMessage {
    String getKey();

    void setKey(String key);

    KeyAnyValue[] getArg();

    void setArg(KeyAnyValue[] arg);

    String getMessage();

    void setMessage(String message);
}
