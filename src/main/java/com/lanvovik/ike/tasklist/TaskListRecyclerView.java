package com.lanvovik.ike.tasklist;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * The task list. It shows an empty view while the adapter holds no rows, lets the row touch
 * handling switch list scrolling off, and asks its Listener (the hosting activity) to expand a
 * collapsed app bar when a fling reaches the top of the list.
 */
public class TaskListRecyclerView extends RecyclerView {

    private View emptyView;

    private final AdapterDataObserver emptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public TaskListRecyclerView(Context context) {
        super(context);
    }

    public TaskListRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TaskListRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void updateEmptyView() {
        if (emptyView != null && getAdapter() != null) {
            emptyView.setVisibility(getAdapter().getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(emptyObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }
        updateEmptyView();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    /**
     * Passed on to the layout manager, which stops reporting vertical scrolling while disabled.
     */
    public void setScrollEnabled(boolean enabled) {
        ((ScrollToggleLayoutManager) getLayoutManager()).setScrollEnabled(enabled);
    }

    /**
     * A fling that runs into the top of the list expands the app bar, which the list alone would
     * leave collapsed.
     */
    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (dy < 0 && getScrollState() == SCROLL_STATE_SETTLING && !canScrollVertically(-1)) {
            Listener listener = (Listener) getContext();
            if (listener.isAppBarCollapsed()) {
                listener.setAppBarExpanded(true);
            }
        }
    }

    /**
     * Implemented by the activity that hosts the list.
     */
    public interface Listener {
        boolean isAppBarCollapsed();

        void setAppBarExpanded(boolean expanded);
    }
}
