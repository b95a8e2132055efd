/*
 * Stand-in for the maker's backend client library (com.obdaren.tweddleclient), which no registry serves.
 * The callback of every manuals-service call: start, then success or failure, then complete, on the main looper.
 */
package com.obdaren.tweddleclient;

public interface TweddleAsyncCallback<T, E extends Exception> {
    void start();

    void success(T result);

    void failure(E error);

    void complete();
}
