/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The callback of every client call: start, then success or failure, then complete, on the main looper.
 */
package com.obdaren.fcaclient.util;

public interface FCAAsyncCallback<T, E extends Exception> {
    void start();

    void success(T result);

    void failure(E error);

    void complete();
}
