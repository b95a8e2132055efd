/*
 * Stand-in for com.vectorform.networkingclient.util.NetworkAsyncCallback (a small networking
 * library over Volley that no registry serves): the steps of one request, start, then success or
 * failure, then complete.
 */
package com.vectorform.networkingclient.util;

public interface NetworkAsyncCallback<T, E> {
    void start();

    void success(T result);

    void failure(E error);

    void complete();
}
