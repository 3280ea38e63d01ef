/*
 * Base for effects on a task row: it holds the view holder both as the generic RecyclerView type
 * and cast to TaskViewHolder, which throws for other holders, and its draw does nothing.
 */
package com.lanvovik.ike.animation.holder;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;

import com.lanvovik.ike.render.ObservableState;
import com.lanvovik.ike.tasklist.TaskListAdapter;

public class TaskViewEffect extends ObservableState {
    private static final String TAG = TaskViewEffect.class.getName();

    protected RecyclerView.ViewHolder viewHolder;
    protected TaskListAdapter.TaskViewHolder taskItem;

    public TaskViewEffect() {
    }

    public TaskViewEffect(RecyclerView.ViewHolder viewHolder) {
        this.viewHolder = viewHolder;
        this.taskItem = (TaskListAdapter.TaskViewHolder) this.viewHolder;
    }

    public void draw(Canvas canvas) {
    }
}
