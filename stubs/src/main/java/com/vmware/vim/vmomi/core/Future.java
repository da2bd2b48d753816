package com.vmware.vim.vmomi.core;

/**
 * Stand-in for the vmomi framework's future: the outcome of an asynchronous
 * managed-object method. The first outcome set wins; later ones are ignored.
 */
public interface Future<T> {

    /** Sets the result of the call. */
    void set(T result);

    /** Completes a call that returns nothing. */
    void set();

    /** Completes the call with a fault. */
    void setException(Exception e);

    /** @return true once an outcome has been set */
    boolean isDone();
}
