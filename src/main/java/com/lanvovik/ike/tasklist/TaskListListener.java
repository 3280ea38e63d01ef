package com.lanvovik.ike.tasklist;

/**
 * Callbacks for list edits; each receives the affected item's position.
 */
interface TaskListListener {

    void onItemAdded(int insertedPosition);

    void onItemRemoved(int removedPosition);

    void onItemMoved(int fromPosition);

    void onItemStateChanged(int position, boolean isChecked);

    void onItemSelected(int position);
}
