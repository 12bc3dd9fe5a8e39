package com.soltefen.mobile.common;

/**
 * Receives the result of an asynchronous view operation.
 */
public interface ViewCallback<T> {
    void onResult(T data, boolean success, Exception error);
}
