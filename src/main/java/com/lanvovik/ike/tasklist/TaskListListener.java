package com.lanvovik.ike.tasklist;

/**
 * Receives the header figures that TaskListAdapter counts after each list edit: the completion
 * percent (onItemStateChanged) and the open, due-today, overdue and completed counts (onItemAdded,
 * onItemMoved, onItemSelected, onItemRemoved).
 */
interface TaskListListener {

    void onItemAdded(int insertedPosition);

    void onItemRemoved(int removedPosition);

    void onItemMoved(int fromPosition);

    void onItemStateChanged(int position, boolean isChecked);

    void onItemSelected(int position);
}
