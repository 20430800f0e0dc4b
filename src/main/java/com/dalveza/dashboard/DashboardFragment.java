/*
 * Shows the dashboard list and keeps its scroll place across view rebuilds. Each onCreateView
 * makes a new DashboardAdapter, restores the saved scroll place, then has the activity fill the
 * tiles. updateNewsTiles forwards a topic's data to the adapter once it exists.
 * getSelectedItemPosition reads the current place and setSelectedItemInfo stores one for the next
 * rebuild.
 */
package com.dalveza.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalveza.activity.MainActivity;
import com.dalveza.activity.R;
import com.dalveza.impl.Utility;
import com.dalveza.newsfeed.NewsAdapter;

public class DashboardFragment extends Fragment {
	
	private ListView listView;
	private DashboardAdapter adapter;
	private SelectedItemInfo selectedPosition = new SelectedItemInfo(0, 0);
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final MainActivity mainActivity = (MainActivity)getActivity();
		mainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		adapter = new DashboardAdapter(inflater, mainActivity);
		FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.dashboard, container, false);
		listView = (ListView) layout.findViewById(R.id.listViewDashBaord);
		listView.setAdapter(adapter);
		// A null from setSelectedItemInfo falls back to the top of the list.
		if (selectedPosition == null)
			selectedPosition = new SelectedItemInfo(0,0);
		this.listView.setSelectionFromTop(selectedPosition.index, selectedPosition.top);
		
		// onCreateView runs on the UI thread, so runOnUiThread runs this at once, after the
		// adapter has built its rows and before the layout is returned.
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				mainActivity.updateNewsTiles();
			}
		});
		return layout;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		MainActivity mainActivity = (MainActivity) getActivity();
		mainActivity.refreshNews();
		
		// Get tracker.  
		Tracker t = GoogleAnalytics.getInstance(getActivity()).newTracker(R.xml.analytics);
		t.setScreenName("Dashboard: "+Utility.getPreferredNewsSources(getActivity()).toString());
        t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	public void updateNewsTiles(NewsAdapter newsAdapter){
		// Null until onCreateView has run; calls before that are dropped.
		if (adapter != null) {
			adapter.updateNewsTiles(newsAdapter);
		}
	}

	public SelectedItemInfo getSelectedItemPosition() {
		int index = listView.getFirstVisiblePosition();
		View v = listView.getChildAt(0);
		// getChildAt(0) is null for an empty list, so the top is then 0. A partly scrolled first
		// row gives a negative top, e.g. -40, which setSelectionFromTop restores.
		int top = (v == null) ? 0 : v.getTop();
		return new SelectedItemInfo(index, top);
	}
	
	public void setSelectedItemInfo(SelectedItemInfo position) {
		selectedPosition = position;
	}
	
	public class SelectedItemInfo {
		int index;
		int top;
		SelectedItemInfo(int index, int top) {
			this.index = index;
			this.top = top;
		}
	}
}
