/*
 * Stand-in for com.markupartist.android.widget.PullToRefreshListView, a library that no registry
 * serves. Written here from its callers: a ListView with one header row above the items, which a
 * tap or a downward pull at the top of the list turns into OnRefreshListener.onRefresh(), and
 * which shows a refreshing state until onRefreshComplete().
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    static final String PULL_TEXT = "Tap or pull down to refresh";
    static final String REFRESHING_TEXT = "Loading...";
    private static final int PULL_DISTANCE_DP = 60;

    private final TextView header;
    private OnRefreshListener onRefreshListener;
    private boolean refreshing;
    private float pullStartY = -1;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setTextColor(Color.DKGRAY);
        header.setPadding(0, 24, 0, 24);
        header.setText(PULL_TEXT);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        // Not selectable, so the list's item click listener never gets the header row.
        addHeaderView(header, null, false);
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public void onRefreshComplete() {
        refreshing = false;
        header.setText(PULL_TEXT);
    }

    private void refresh() {
        if (refreshing) {
            return;
        }
        refreshing = true;
        header.setText(REFRESHING_TEXT);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // A pull only counts when it starts with the header in view.
            pullStartY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
            break;
        case MotionEvent.ACTION_UP:
            final float pullDistance = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
            if (pullStartY >= 0 && event.getY() - pullStartY > pullDistance) {
                refresh();
            }
            pullStartY = -1;
            break;
        }
        return super.onTouchEvent(event);
    }
}
