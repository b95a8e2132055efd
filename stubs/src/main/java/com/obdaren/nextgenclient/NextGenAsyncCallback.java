/*
 * Stand-in for the maker's backend client library (com.obdaren.nextgenclient), which no registry serves.
 * The callback of every pairing-service call: start, then success or failure, then complete, on the main looper.
 */
package com.obdaren.nextgenclient;

public interface NextGenAsyncCallback<T, E extends Exception> {
    void start();

    void success(T result);

    void failure(E error);

    void complete();
}
