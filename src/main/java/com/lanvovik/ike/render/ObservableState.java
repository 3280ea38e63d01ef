/*
 * Tracks a one-shot lifecycle of started, finished and cancelled flags plus an integer state, and
 * tells each added StateListener of every change in the order the listeners were added. start and
 * finish notify at most once each. cancel acts only while running and also marks the object
 * finished, so a later finish sends nothing. Subclasses call setState and notifyRelease
 * themselves.
 */
package com.lanvovik.ike.render;

import java.util.ArrayList;

public class ObservableState {

    private static final String TAG = ObservableState.class.getName();
    /**
     * Created by the first addListener; null means no listeners, and each notify method checks for
     * it.
     */
    private ArrayList<StateListener> listeners;
    private int state = 0;
    private boolean started = false;
    private boolean cancelled = false;
    private boolean finished = false;

    /**
     * Notifies even when the value is unchanged, e.g. setState(0) on a new object still calls
     * onStateChanged(0).
     */
    protected void setState(int newState) {
        this.state = newState;
        if (listeners != null) {
            for (StateListener listener : listeners) {
                listener.onStateChanged(state);
            }
        }
    }

    public void addListener(StateListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<StateListener>();
        }
        listeners.add(listener);
    }

    /**
     * False before start, and false from then on once finish or cancel has run.
     */
    public boolean isRunning() {
        return started && !finished && !cancelled;
    }

    public void start() {
        if (!started) {
            started = true;
            notifyStart();
        }
    }

    public void finish() {
        if (!finished) {
            finished = true;
            notifyFinish();
        }
    }

    public void cancel() {
        if (isRunning()) {
            cancelled = true;
            finished = true;
            notifyCancel();
        }
    }

    protected void notifyStart() {
        if (listeners != null) {
            for (StateListener listener : listeners) {
                listener.onStart();
            }
        }
    }

    protected void notifyFinish() {
        if (listeners != null) {
            for (StateListener listener : listeners) {
                listener.onFinish();
            }
        }
    }

    protected void notifyCancel() {
        if (listeners != null) {
            for (StateListener listener : listeners) {
                listener.onCancel();
            }
        }
    }

    protected void notifyRelease() {
        if (listeners != null) {
            for (StateListener listener : listeners) {
                listener.onRelease();
            }
        }
    }
}
