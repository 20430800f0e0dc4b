/*
 * Walks the user through a fixed series of settings tips using one ShowcaseView anchored to the ad
 * view. The constructor queues each tip whose "showcase: N" flag in the SHOW_CASE_DATA preferences
 * is unset and shows the first one. It then marks every tip as viewed at once, so unseen tips are
 * offered only in the session that first builds this object. Each click on the showcase button
 * shows the next queued tip, or hides the view once the queue is empty. Any throwable while
 * displaying hides the showcase instead of propagating.
 */
package com.dalveza.showcase;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.dalveza.activity.MainActivity;
import com.dalveza.activity.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppShowCase implements View.OnClickListener {
	private final MainActivity mainActivity;
	private final SharedPreferences preferences;
	private ShowcaseView showcaseView;
	/**
	 * Tip indexes still to show in this session; displayShowCase checks whether this is empty to
	 * pick the button label.
	 */
	private final List<Integer> indexesNotViewed;
	/**
	 * Titles and content are paired by position, so both lists must keep the same length and
	 * order.
	 */
	private final List<String> titles = Arrays.asList("Number of News Items",
			"Automatic News Refresh", "News Sources", "Default Text Size",
			"Clear all data cache");
	private final List<String> content = Arrays
			.asList("\nYou can select the number of News Items for each news category\nClick on the Settings icon to make this change",
					"\nYou can enable automatic news refresh by selecting a time (in seconds) in which the news will be automicatically refreshed. You could also disable this automatic refresh feature.\nClick on the Settings icon to make this change",
					"\nYou can select the sources of news you want to read news from. By default all news sources e.g. Monitor, New Vision, Independent, Bukedde are selected.\nClick on the Settings icon to make this change",
					"\nYou can set the default text font size. When dispalying news, the text font size will be set to this value.\nClick on the Settings icon to make this change",
					"You can delete all the news data that has been cached on your device. You can do this to free up space on your phone.\nClick on the Settings icon to make this change");
	private int targetCounter = 0;

	public AppShowCase(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
		preferences = mainActivity.getSharedPreferences("SHOW_CASE_DATA",
				Context.MODE_PRIVATE);
		indexesNotViewed = new ArrayList<Integer>();
		try {
			for (int index = 0; index < titles.size(); index++) {
				if (!isViewed(index)) {
					indexesNotViewed.add(index);
				}
			}
			if (!indexesNotViewed.isEmpty()) {
				// The index is removed before display so the queue already reflects what remains
				// when the button label is chosen.
				displayShowCase(indexesNotViewed.remove(0));
			}
		} catch (Throwable t) {
			hideShowcase();
		} finally {
			// Runs even when display failed, so all tips are recorded as seen no matter how far
			// the tour got.
			showCasesViewed();
		}
	}

	@Override
	public void onClick(View v) {
		try {
			if (indexesNotViewed.isEmpty()) {
				hideShowcase();
			} else {
				displayShowCase(indexesNotViewed.remove(0));
			}
		} catch (Throwable t) {
			hideShowcase();
		}
	}

	private boolean isViewed(int index) {
		return preferences.getBoolean(getKey(index), false);
	}

	private void showCasesViewed() {
		SharedPreferences.Editor editor = preferences.edit();
		for (int index = 0; index < titles.size(); index++) {
			String key = getKey(index);
			editor.putBoolean(key, true);
		}
		editor.commit();
	}

	/**
	 * Keys run from "showcase: 0" to "showcase: 4" for the five tips.
	 */
	private String getKey(int index) {
		return "showcase: " + index;
	}

	private void displayShowCase(int index) {
		String contentVal = content.get(index);
		String titleVal = titles.get(index);
		// The first tip builds the view; later tips reuse it and only swap text and target.
		if (showcaseView == null) {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			// Converts dp to pixels and truncates; at density 2.0 this gives 40 px side and top
			// margins and a 140 px bottom margin.
			int margin = Float.valueOf(
					20f * mainActivity.getResources().getDisplayMetrics().density)
					.intValue();
			int bottomMargin = Float.valueOf(
					70f * mainActivity.getResources().getDisplayMetrics().density)
					.intValue();
			layoutParams.setMargins(margin, margin, margin, bottomMargin);
			showcaseView = new ShowcaseView.Builder(mainActivity)
					.setTarget(new ViewTarget(mainActivity.findViewById(R.id.adView)))
					.setOnClickListener(AppShowCase.this)
					.setStyle(R.style.DalveZaShowcaseView)
					.setContentTitle(titleVal).setContentText(contentVal).build();
			showcaseView.setButtonPosition(layoutParams);
		} else {
			showcaseView.setContentText(contentVal);
			showcaseView.setContentTitle(titleVal);
			// Alternates the highlight: the second tip shown uses counter 0 and gets no target,
			// the third targets the ad view again, and so on.
			int targetToUse = targetCounter % 2;
			if (targetToUse == 0)
				showcaseView.setShowcase(Target.NONE, true);
			else
				showcaseView.setShowcase(
						new ViewTarget(mainActivity.findViewById(R.id.adView)), true);
			targetCounter++;
		}
		// When the queue is empty this is the last tip, so the button reads Finish rather than
		// Next.
		if (indexesNotViewed.isEmpty()) {
			showcaseView.setButtonText(mainActivity
					.getString(R.string.show_case_finish));
		} else {
			showcaseView.setButtonText(mainActivity
					.getString(R.string.show_case_next));
		}
	}

	private void hideShowcase() {
		// Hiding is best effort; a null view or a failing hide is ignored so callers in catch
		// blocks cannot throw again.
		try {
			if (showcaseView != null)
				showcaseView.hide();
		} catch (Throwable t) {
			// do nothing
		}
	}
}
