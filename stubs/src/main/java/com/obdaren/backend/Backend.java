/*
 * Shared part of the stand-ins for the maker's backend client libraries (com.obdaren.*), which no
 * registry serves and whose servers can't be reached. Each call does the backend's work in-process
 * and answers asynchronously on the main looper: start, then success or failure, then complete.
 */
package com.obdaren.backend;

import android.os.Handler;
import android.os.Looper;

import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;

public final class Backend {

    /** The work of one call: returns the answer or throws the error the caller gets. */
    public interface Work<T> {
        T run() throws FCAClientException;
    }

    /** The four steps of a client library's own callback type. */
    public interface Steps<T> {
        void start();

        void success(T result);

        void failure(FCAClientException error);

        void complete();
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Backend() {
    }

    /** Runs the work on the main looper and reports it to an FCAAsyncCallback. */
    public static <T> void call(final FCAAsyncCallback<T, FCAClientException> callback, final Work<T> work) {
        call(new Steps<T>() {
            public void start() { if (callback != null) callback.start(); }
            public void success(T result) { if (callback != null) callback.success(result); }
            public void failure(FCAClientException error) { if (callback != null) callback.failure(error); }
            public void complete() { if (callback != null) callback.complete(); }
        }, work);
    }

    /** Runs the work on the main looper and reports it through the given steps. */
    public static <T> void call(final Steps<T> steps, final Work<T> work) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                steps.start();
                T result;
                try {
                    result = work.run();
                } catch (FCAClientException e) {
                    steps.failure(e);
                    steps.complete();
                    return;
                } catch (RuntimeException e) {
                    steps.failure(new FCAClientException(-1, String.valueOf(e.getMessage()), e));
                    steps.complete();
                    return;
                }
                steps.success(result);
                steps.complete();
            }
        });
    }

    /** The answer of a member whose work no job has asked for yet. */
    public static FCAClientException notServed(String member) {
        return new FCAClientException(-1, member + " isn't served yet", null);
    }
}
