package com.lanvovik.ike.tasklist.touch;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.lanvovik.ike.tasklist.TaskListAdapter;

/**
 * Custom Callback class &amp; controller for touch actions on Task list items.
 * <p/>
 * Reports row moves and drops to the {@link TaskMoveListener} and tells the row
 * when it has been selected or released.
 *
 * @see com.lanvovik.ike.tasklist.TaskListAdapter
 */
public class TaskTouchCallback extends ItemTouchHelper.Callback {

    /**
     * Reference to the listener that will receive all relevant callback events.
     */
    private final TaskMoveListener listener;

    /**
     * Constructor
     *
     * @param listener holds reference to the task list client
     */
    public TaskTouchCallback(TaskMoveListener listener) {
        this.listener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

        final TaskListAdapter.TaskViewHolder taskViewHolder = (TaskListAdapter.TaskViewHolder) viewHolder;

        // while dragging, the horizontal offset is taken from the row instead of the gesture
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            super.onChildDraw(c, recyclerView, viewHolder, taskViewHolder.getSwipeWidth(), dY, actionState, isCurrentlyActive);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        // NO-OP
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            TaskItemCallbacks itemViewHolder = (TaskItemCallbacks) viewHolder;
            itemViewHolder.onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }


    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        listener.onItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        final TaskItemCallbacks itemViewHolder = (TaskItemCallbacks) viewHolder;
        itemViewHolder.onItemReleased();

        listener.onItemDropped((TaskListAdapter.TaskViewHolder) viewHolder);
    }
}
