/*
 * A ListView that registers itself as its own scroll listener and forwards every event to one
 * outside listener. onScrollStateChanged records the current state. onScroll calls onLoadMore
 * once, when the last row becomes visible during a scroll. The loadingMore flag then blocks
 * further calls until the caller runs onLoadMoreComplete.
 */
package com.teltevia.friend.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that asks its OnLoadMoreListener for more rows once the user scrolls to the last
 * row, and not again until onLoadMoreComplete. Scroll events still reach the listener set with
 * setOnScrollListener.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnScrollListener onScrollListener;
    private OnLoadMoreListener onLoadMoreListener;
    private boolean loadingMore;
    private int scrollState = SCROLL_STATE_IDLE;

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registers on super because the override below only stores the outside listener; without
        // this call the view would never deliver scroll events to itself.
        super.setOnScrollListener(this);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        onScrollListener = l;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener l) {
        onLoadMoreListener = l;
    }

    public void onLoadMoreComplete() {
        loadingMore = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        if (onScrollListener != null) {
            onScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (onScrollListener != null) {
            onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        // Example: with 20 rows, where the first visible is 15 and 5 are visible, 15+5 >= 20, so
        // loading starts. An idle scroll state, an empty list or a load still in progress never
        // triggers it.
        if (onLoadMoreListener != null && !loadingMore && scrollState != SCROLL_STATE_IDLE
                && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            loadingMore = true;
            onLoadMoreListener.onLoadMore();
        }
    }
}
