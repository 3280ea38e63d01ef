package com.lanvovik.ike.tasklist.touch;

/**
 * Lets {@link com.lanvovik.ike.tasklist.touch.TaskTouchCallback} tell a row when it has been selected by a
 * touch gesture and when it has been released again.
 */
public interface TaskItemCallbacks {

    public void onItemSelected();

    public void onItemReleased();

}
