/*
 * Tracks where the list's parent view begins and erases canvas content above it. The constructor
 * finds the activity, the list and the parent from the row's context. attach keeps parentTop
 * current as the app bar moves, and setScrollOffset starts summing scroll deltas. clipCanvas
 * paints a CLEAR rectangle from the canvas top down to parentTop, and release removes both
 * listeners.
 */
package com.lanvovik.ike.animation.timing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanvovik.ike.R;
import com.lanvovik.ike.tasklist.TaskListActivity;
import com.lanvovik.ike.tasklist.TaskListAdapter;
import com.lanvovik.ike.tasklist.TaskListRecyclerView;

public class AppBarClipper {
    private TaskListAdapter.TaskViewHolder taskItem;
    private TaskListActivity activity;
    private TaskListRecyclerView recyclerView;

    public View recyclerParent;
    private AppBarLayout.OnOffsetChangedListener offsetListener;
    private Paint clearPaint;
    private float parentTop = 0;

    private float scrollOffset = 0;
    private boolean attached = false;

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Subtracting dy means scrolling down lowers the offset; for example, from 0, scrolls
            // of dy 30 and then -10 leave -20.
            scrollOffset -= dy;
            super.onScrolled(recyclerView, dx, dy);
        }
    };

    public AppBarClipper(TaskListAdapter.TaskViewHolder taskItem) {
        this.taskItem = taskItem;
        // The row's context must be a TaskListActivity, or this cast throws.
        activity = (TaskListActivity) this.taskItem.itemView.getContext();
        recyclerView = activity.getRecyclerView();
        recyclerParent = activity.findViewById(R.id.recycler_view_parent);

        parentTop = recyclerParent.getTop();

        clearPaint = new Paint();
        // CLEAR makes every covered pixel transparent, whatever the paint's colour.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void attach() {
        parentTop = recyclerParent.getTop();

        offsetListener = new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                parentTop = recyclerParent.getTop();
            }
        };

        // Each call registers a new listener object, and removeOffsetListener only removes the
        // latest one.
        activity.getAppBar().addOnOffsetChangedListener(offsetListener);
    }

    public void setScrollOffset(float scrollOffset) {
        this.scrollOffset = scrollOffset;
        // The scroll listener is added only on the first call; later calls just reset the offset.
        if (!attached) {
            recyclerView.addOnScrollListener(scrollListener);
            attached = true;
        }
    }

    public void clipCanvas(Canvas canvas) {
        canvas.drawRect(0, 0, canvas.getWidth(), parentTop, clearPaint);
    }

    public void removeOffsetListener() {
        // only remove while the parent's view tree is still alive
        if (recyclerParent.getViewTreeObserver().isAlive()) {
            activity.getAppBar().removeOnOffsetChangedListener(offsetListener);
        }
    }

    public void removeScrollListener() {
        // The flag means extra calls do nothing, and a later setScrollOffset adds the listener
        // again.
        if (attached) {
            recyclerView.removeOnScrollListener(scrollListener);
            attached = false;
        }
    }

    public float getParentTop() {
        return parentTop;
    }

    public float getScrollOffset() {
        return scrollOffset;
    }

    public TaskListActivity getActivity() {
        return activity;
    }

    public void release() {
        removeOffsetListener();
        removeScrollListener();
    }
}
