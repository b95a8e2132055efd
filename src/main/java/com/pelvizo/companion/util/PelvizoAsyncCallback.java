package com.pelvizo.companion.util;

/**
 * The app's own async callback: start, then success or failure, then complete.
 */
public interface PelvizoAsyncCallback<T, E> {
    void start();

    void success(T result);

    void failure(E exception);

    void complete();
}
