package com.lanvovik.ike.tasklist.touch;

import com.lanvovik.ike.tasklist.TaskListAdapter;

/**
 * Interface definition for receiving task row move events from the custom TaskTouchCallback class.
 */
public interface TaskMoveListener {

    /**
     * Called when a row has been moved from one adapter position to another.
     *
     * @param fromPosition original position of the item in the list
     * @param toPosition   final position of the item in the list
     */
    public void onItemMoved(int fromPosition, int toPosition);

    /**
     * Called once the touch interaction on a row has ended and the row has been released.
     *
     * @param viewHolder - the adapter's ViewHolder reference of the released row.
     */
    public void onItemDropped(TaskListAdapter.TaskViewHolder viewHolder);

}
