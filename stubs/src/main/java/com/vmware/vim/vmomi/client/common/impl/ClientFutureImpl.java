package com.vmware.vim.vmomi.client.common.impl;

import com.vmware.vim.vmomi.core.Future;

/**
 * Stand-in for the vmomi framework's client future: holds the first outcome set.
 */
public class ClientFutureImpl<T> implements Future<T> {

    private boolean _done;
    private T _result;
    private Exception _exception;

    @Override
    public synchronized void set(T result) {
        if (!_done) {
            _result = result;
            _done = true;
        }
    }

    @Override
    public void set() {
        set(null);
    }

    @Override
    public synchronized void setException(Exception e) {
        if (!_done) {
            _exception = e;
            _done = true;
        }
    }

    @Override
    public synchronized boolean isDone() {
        return _done;
    }

    /**
     * @return the result set
     * @throws Exception the fault set instead of a result
     */
    public synchronized T get() throws Exception {
        if (_exception != null) {
            throw _exception;
        }
        return _result;
    }
}
