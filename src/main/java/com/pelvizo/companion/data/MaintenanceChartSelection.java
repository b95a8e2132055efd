/*
 * Stores and reads one chart title per user and vehicle in a private preference file under the key
 * "userId|vin". Fetch and Write both extend Task, whose execute posts the whole job to the main
 * looper. The callback sequence, the preference read or commit, and the key check all run on the
 * main thread in a later turn of the looper, never in the background. A missing user or VIN is
 * raised inside doWork, so it reaches the callback as failure and is not thrown from execute.
 */
package com.pelvizo.companion.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.util.PelvizoAsyncCallback;

/**
 * The maintenance chart (by title) a user last picked for a vehicle, kept in private preferences
 * per user and VIN. Both tasks report like the backend calls: start, then success or failure, then
 * complete, on the main looper.
 */
public final class MaintenanceChartSelection {

    /**
     * Package-private, so code in this package opens the same preference file.
     */
    static final String PREFERENCES = "maintenance_chart_selection";

    private MaintenanceChartSelection() {
    }

    /**
     * When context is null this falls back to PelvizoApp.getInstance(); otherwise it uses the
     * application context of the one passed. Either way the same named file is opened.
     */
    private static SharedPreferences preferences(Context context) {
        Context app = context != null ? context.getApplicationContext() : PelvizoApp.getInstance();
        return app.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Joins the two parts with a bar, e.g. user "u1" and VIN "V123" give "u1|V123". If either part
     * is null or empty, this throws before any preference is touched.
     */
    private static String key(String userId, String vin) throws Exception {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(vin)) {
            throw new Exception("A chart selection needs a user and a VIN");
        }
        return userId + "|" + vin;
    }

    /**
     * execute only posts a Runnable, so it returns at once. doWork and every callback then run on
     * the main thread in a later looper turn, in the order start, then success or failure, then
     * complete.
     */
    private abstract static class Task<T> {
        /**
         * One handler is shared by all tasks and bound to the main looper, so execute can be
         * called from any thread.
         */
        private static final Handler MAIN = new Handler(Looper.getMainLooper());
        /**
         * May be null; the work still runs and its result is dropped.
         */
        private final PelvizoAsyncCallback<T, Exception> callback;

        Task(PelvizoAsyncCallback<T, Exception> callback) {
            this.callback = callback;
        }

        abstract T doWork() throws Exception;

        public void execute() {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.start();
                    }
                    T result;
                    // Only doWork is inside the try, so an exception from start or success is not
                    // turned into failure. After failure and complete, the early return keeps
                    // success from also being called.
                    try {
                        result = doWork();
                    } catch (Exception e) {
                        if (callback != null) {
                            callback.failure(e);
                            callback.complete();
                        }
                        return;
                    }
                    if (callback != null) {
                        callback.success(result);
                        callback.complete();
                    }
                }
            });
        }
    }

    /**
     * Reads the stored chart title; success carries null when none is stored.
     */
    public static class Fetch extends Task<String> {
        private final Context context;
        private final String userId;
        private final String vin;

        public Fetch(Context context, String userId, String vin, PelvizoAsyncCallback<String, Exception> callback) {
            super(callback);
            this.context = context;
            this.userId = userId;
            this.vin = vin;
        }

        @Override
        String doWork() throws Exception {
            // getString returns null when nothing is stored for this user and VIN; that null is
            // what success receives.
            return preferences(context).getString(key(userId, vin), null);
        }
    }

    /**
     * Stores the chart title, or with clear forgets the stored one. Success carries true.
     */
    public static class Write extends Task<Boolean> {
        private final Context context;
        private final boolean clear;
        private final String userId;
        private final String vin;
        private final String chartTitle;

        public Write(Context context, boolean clear, String userId, String vin, String chartTitle,
                     PelvizoAsyncCallback<Boolean, Exception> callback) {
            super(callback);
            this.context = context;
            this.clear = clear;
            this.userId = userId;
            this.vin = vin;
            this.chartTitle = chartTitle;
        }

        @Override
        Boolean doWork() throws Exception {
            SharedPreferences.Editor editor = preferences(context).edit();
            // A null title is handled like clear, so the entry is removed rather than stored as
            // null.
            if (clear || chartTitle == null) {
                editor.remove(key(userId, vin));
            } else {
                editor.putString(key(userId, vin), chartTitle);
            }
            // commit writes synchronously on the main thread and its boolean goes to success. A
            // write that commit reports as false therefore arrives as success(false), not as
            // failure.
            return editor.commit();
        }
    }
}
