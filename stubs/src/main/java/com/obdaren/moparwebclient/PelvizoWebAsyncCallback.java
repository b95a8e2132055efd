/*
 * Stand-in for the maker's backend client library (com.obdaren.moparwebclient), which no registry serves.
 * The callback of every web-service call: start, then success or failure, then complete, on the main looper.
 */
package com.obdaren.moparwebclient;

public interface PelvizoWebAsyncCallback<T, E extends Exception> {
    void start();

    void success(T result);

    void failure(E error);

    void complete();
}
