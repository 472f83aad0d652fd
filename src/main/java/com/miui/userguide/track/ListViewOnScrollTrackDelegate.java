/*
 * Combines two AbsListView scroll listeners into one, because a list view holds a single
 * OnScrollListener. Each scroll callback goes first to the user listener, if one was given, and
 * then to the tracking listener. Both listeners therefore see the same events in the same order.
 */
package com.miui.userguide.track;

import android.widget.AbsListView;

class ListViewOnScrollTrackDelegate implements AbsListView.OnScrollListener {

    private final AbsListView.OnScrollListener userListener;
    private final AbsListView.OnScrollListener trackListener;

    ListViewOnScrollTrackDelegate(AbsListView.OnScrollListener userListener,
                                  AbsListView.OnScrollListener trackListener) {
        this.userListener = userListener;
        this.trackListener = trackListener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // userListener may be null when the list had no listener of its own.
        if (userListener != null) {
            userListener.onScrollStateChanged(view, scrollState);
        }
        // trackListener is called without a null check, so it must be non-null.
        trackListener.onScrollStateChanged(view, scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (userListener != null) {
            userListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        trackListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

}
