package com.lanvovik.ike.tasklist;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class TaskListLayoutManager extends LinearLayoutManager{

    /**
     * Starts true, so the layout behaves like a plain LinearLayoutManager until disabled.
     */
    private boolean scrollEnabled =true;

    public TaskListLayoutManager(final Context context){
        super(context);
    }


    /**
     * Read on every call to canScrollVertically(); changes apply to the next check.
     */
    public void setScrollEnabled(boolean flag){
        this.scrollEnabled = flag;
    }

    @Override
    public boolean canScrollVertically() {
        // Only allowed while scrolling is enabled
        return scrollEnabled && super.canScrollVertically();
    }
}
