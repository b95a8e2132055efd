/*
 * Pairs a timestamp with an untyped payload. The fields are set once in the constructor, and
 * nothing shown here changes them afterwards.
 */
package com.pelvizo.companion.data;

/**
 * One event on PelvizoApp's state buses: when it happened and what it carries (the new brand id,
 * the new current vehicle, whether the vehicle count changed, or nothing). Listeners tell a new
 * event from a replayed one by its time.
 */
public class AppStateChangeEvent {

    /**
     * Listeners compare times for equality only, so two events with the same time count as one.
     */
    long time;
    Object data;

    public AppStateChangeEvent(long time, Object data) {
        this.time = time;
        this.data = data;
    }

    public long getTime() {
        return time;
    }

    public Object getData() {
        return data;
    }
}
