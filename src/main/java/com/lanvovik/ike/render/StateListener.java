/*
 * Callbacks that ObservableState sends for start, state change, finish, cancel and release.
 */
package com.lanvovik.ike.render;

public interface StateListener {
    void onStart();
    void onStateChanged(int newState);
    void onFinish();
    void onCancel();
    void onRelease();
}
