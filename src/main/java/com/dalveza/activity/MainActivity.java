/*
 * Hosts the news dashboard and news list fragments, and owns services shared with them: an image
 * loader, a disk adapter cache, a thread pool, a hint helper and a reusable toast. onCreate builds
 * these through initialiseActivity, restores the interstitial ad time, and then puts the
 * DashboardFragment into its container. Timers refresh the news: refreshNews starts a one-shot
 * timer, whose task then starts a repeating timer at the configured period, and pausing or
 * stopping cancels them. Preference changes are handled here first, then passed on to listeners
 * registered through addSharedPreferenceListener.
 */
package com.dalveza.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.dalveza.exceptions.UncaughtExceptionParser;
import com.dalveza.dashboard.DashboardFragment;
import com.dalveza.impl.Hinter;
import com.dalveza.impl.Utility;
import com.dalveza.newsfeed.NewsAdapter;
import com.dalveza.newsfeed.NewsFragmentsManager;
import com.dalveza.newsfeed.NewsListFragment;
import com.dalveza.preferences.PrefrencesAndSettings;
import com.dalveza.showcase.AppShowCase;
import com.dalveza.storage.DiskLruAdapterCache;
import com.dalveza.storage.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends ActionBarActivity implements
		DialogInterface.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener,
		FragmentManager.OnBackStackChangedListener {

	public static final String TAG = MainActivity.class.getName();

	/**
	 * Compared with the version passed to showUpdateDialog; a larger number there brings up the
	 * update prompt.
	 */
	public static int APP_VERSION = 5;
	
	private static final String INTERS_AD_LAST_SHOWN_TIME = "inters_ad_last_shown_time";

	private NewsFragmentsManager newsFragmentMgr = null;

	private DashboardFragment dashboardFragment;

	/**
	 * Makes the update check run at most once between pauses; onPause clears it.
	 */
	private final AtomicBoolean performedVersionCheck = new AtomicBoolean(
			false);
	/**
	 * Created in the constructor so it exists before any getter runs; getExecutorService shares it
	 * with other code.
	 */
	private final ExecutorService executorService;
	/**
	 * Set in onDestroy so that a late showUpdateDialog call shows no dialog on a destroyed
	 * activity.
	 */
	private final AtomicBoolean isActivityDestroyed;

	private Hinter hinter;

	private InterstitialAdListener adListener;

	private Toast messageToast;

	private AdView adView;

	private ImageLoader imageDownloader;

	private DiskLruAdapterCache adapterCache;
	
	private Timer refreshTopStoriesTilesTimer;

	private Timer oneTimeRefreshTimer;

	/**
	 * The last known refresh period. onSharedPreferenceChanged restarts the repeating timer only
	 * when the setting differs from this value.
	 */
	private int automaticRefreshTime; 
	
	private List<SharedPreferences.OnSharedPreferenceChangeListener> sharedPreferenceListeners = new ArrayList<SharedPreferences.OnSharedPreferenceChangeListener>();

	public MainActivity() {
		super();
		executorService = Executors.newCachedThreadPool();
		isActivityDestroyed = new AtomicBoolean(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final boolean replaceDashBoardFrag = initialiseActivity();		
		// Must run after initialiseActivity, which creates adListener. A restored state carries
		// the time saved in onSaveInstanceState.
		resetLastShownTime(savedInstanceState);		
		// When a new DashboardFragment was created it goes in with replace, which swaps out
		// whatever the container holds; otherwise it is added.
		showDashboard(replaceDashBoardFrag);
	}
	
	@Override
	protected void onResume() {		
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Paired with the unregister call in onDestroy.
		prefs.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onDestroy() {
		try {
			if (adView != null) {
				adView.destroy();
			}
			if (this.isActivityDestroyed != null) {
				// After this flag is set, showUpdateDialog does nothing.
				this.isActivityDestroyed.set(true);
			}
			if (adapterCache != null) {
				adapterCache.close();
			}
			PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
			if(refreshTopStoriesTilesTimer != null){
				refreshTopStoriesTilesTimer.cancel();
				refreshTopStoriesTilesTimer = null;
			}
			super.onDestroy();
		} catch (Exception e) {

		}
	}

	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
		if (performedVersionCheck != null) {
			// Clearing the flag lets the next showUpdateDialog call check the version again.
			performedVersionCheck.set(false);
		}
		if (this.newsFragmentMgr != null) {
			// Saves all news data while the activity leaves the foreground.
			newsFragmentMgr.storeAllData();
		}
		if(refreshTopStoriesTilesTimer != null){
			refreshTopStoriesTilesTimer.cancel();
			refreshTopStoriesTilesTimer = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The saved value is the save time, not the last showing, so after a rotation the next
		// interstitial waits an hour from the save.
		outState.putLong(INTERS_AD_LAST_SHOWN_TIME, System.currentTimeMillis()); //Note: This is useful for configuration changes e.g screen orientation.
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		resetLastShownTime(savedInstanceState);
	}
	
	@Override
	public void onBackStackChanged() {
		shouldDisplayHomeUp();
		showInterstitialAd();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// DashboardFragment.onStart schedules it again through refreshNews.
		if(oneTimeRefreshTimer != null){
			oneTimeRefreshTimer.cancel();
		}
		if(refreshTopStoriesTilesTimer != null){
			refreshTopStoriesTilesTimer.cancel();
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Refreshes the news when the activity comes back from the stopped state.
		if(newsFragmentMgr != null)
			newsFragmentMgr.updateAllNews();
	}
	
	public void refreshNews(){
		// The first refresh comes 2000 ms after the call, and its task then starts the repeating
		// timer.
		scheduleOneTimeAutomaticRefresh(2000);
	}
	
	private void showInterstitialAd(){		
		try {
			// The interstitial is tried only when the back stack count is 0, that is after
			// returning to the dashboard.
			final boolean isAtStartOfStack = getSupportFragmentManager().getBackStackEntryCount() > 0;
			if(!isAtStartOfStack){
				showIntersAd();
			}
		} catch (Exception e) {
			
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Popping the back stack triggers onBackStackChanged, which updates the up arrow and may
		// show an ad.
		getSupportFragmentManager().popBackStack();
		return true;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A news source key updates the manager and redraws the tiles, a tile size change only
		// redraws, and the cache key clears stored news first. The refresh period check and the
		// listener loop run for every key.
		if (newsFragmentMgr != null && Utility.isNewsSourceUpdated(key)) {
			newsFragmentMgr.newsSourcePreferenceschanged(sharedPreferences);
			updateNewsTiles();
		} else if(dashboardFragment != null && "prefTilesSize".equals(key)){
			updateNewsTiles();
		}else if("prefClearNewsCache".equals(key)){
			newsFragmentMgr.clearAllNewsData();
			updateNewsTiles();
		}
		final int newAutomaticRefreshTime = Utility.getAutomaticRefreshTime(sharedPreferences);
		if(automaticRefreshTime != newAutomaticRefreshTime){
			automaticRefreshTime = newAutomaticRefreshTime;
			// The new period serves as both the first delay and the interval. For example, 60000
			// refreshes one minute from now and every minute after that, since Timer takes
			// milliseconds.
			scheduleRepeateAutomaticRefresh(automaticRefreshTime, automaticRefreshTime);
		}
		for(SharedPreferences.OnSharedPreferenceChangeListener listener : sharedPreferenceListeners){
			if(listener != null){
				// Each listener's exception is caught so that one failing listener does not stop
				// the rest.
				try {
					listener.onSharedPreferenceChanged(sharedPreferences, key);
				} catch (Exception e) {
					
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			try {
				newsFragmentMgr.updateAllNews();
			} catch (Exception e) {

			}
			return true;
		case R.id.settings:
			try {
				startActivity(new Intent(this, PrefrencesAndSettings.class));
			} catch (Exception e) {

			}
			return true;
		case R.id.about:
			try {
				final String title = getResources().getString(
						R.string.about_app_title);
				final String message = getResources().getString(
						R.string.about_menu_item);
				Hinter.createDialog(title, message, this).show();
			} catch (Exception e) {

			}
			// About breaks out to the superclass result after its dialog, while refresh and
			// settings return true directly.
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}

	@SuppressLint("ShowToast")
	private boolean initialiseActivity() {
		// Uncaught exceptions are reported to analytics, installed once per process.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionReporter)) {
			// The previous default handler is handed to the reporter so it still receives the
			// exception after the report.
			final ExceptionReporter reporter = new ExceptionReporter(GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics),
					Thread.getDefaultUncaughtExceptionHandler(), this);
			reporter.setExceptionParser(new UncaughtExceptionParser());
			Thread.setDefaultUncaughtExceptionHandler(reporter);
		}
		hinter = getHinter();
		setContentView(R.layout.main);
		
		getSupportFragmentManager().addOnBackStackChangedListener(this);

		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#1976D2")));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		shouldDisplayHomeUp();

		// The null checks keep any object this instance already holds.
		if (isNull(sharedPreferenceListeners)) {
			sharedPreferenceListeners = new ArrayList<SharedPreferences.OnSharedPreferenceChangeListener>();
		}
		if (isNull(imageDownloader)) {
			imageDownloader = new ImageLoader(getApplicationContext());
		}
		if (isNull(adapterCache)) {
			adapterCache = new DiskLruAdapterCache(this);
		}
		
		getSupportActionBar().setTitle(R.string.app_name);
		
		if (isNull(messageToast)) {
			messageToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (isNull(newsFragmentMgr)) {
			newsFragmentMgr = new NewsFragmentsManager(this);
		}
		// Defaults are only applied the first time, as readAgain is false.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		
		automaticRefreshTime = Utility.getConfiguredAutomaticRefreshTime(this);
		if (isNull(adView)) {
			adView = new AdView(this);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
			final AdRequest request = new AdRequest.Builder().build();
			adView.loadAd(request);
			// The banner goes into the R.id.adView container of the main layout, so setContentView
			// must come first.
			final LinearLayout layout = (LinearLayout) findViewById(R.id.adView);
			layout.addView(adView);
		}
		if (isNull(adListener)) {
			// loadIntAd creates adListener. The new interstitial has not been requested yet, so
			// showIntersAd takes the loadAd branch.
			loadIntAd();
			showIntersAd();
		}
		
		boolean createdNewFragment = false;
		
		if (isNull(dashboardFragment)) {
			dashboardFragment = new DashboardFragment();
			createdNewFragment = true;
		}		
				
		try {
			new AppShowCase(this);
		} catch (Exception e) {

		}
		
		return createdNewFragment;
	}

	public void showUpdateDialog(final int currentAppVersion) {
		if (!performedVersionCheck.get() && currentAppVersion != 0
				&& !isActivityDestroyed.get()) {
			try {
				// Example: with APP_VERSION 5, a currentAppVersion of 6 shows the dialog. A value
				// of 5 shows nothing but still sets the flag, so no further checks run until the
				// next pause. A value of 0 skips the check entirely.
				if (APP_VERSION < currentAppVersion) {
					createUpdateAppDialog().show();
				}
				performedVersionCheck.set(true);
			} catch (Exception e) {

			}
		}
	}

	public DashboardFragment getDashboardFragment() {
		return dashboardFragment;
	}

	public DiskLruAdapterCache getAdapterCache() {
		// Recreates the loader and cache when they are missing, so callers never get null from
		// here.
		createInternalDataIfNull();
		return adapterCache;
	}

	public ImageLoader getImageDownloader() {
		createInternalDataIfNull();
		return imageDownloader;
	}

	public Hinter getHinter() {
		// Until initialiseActivity stores the result, each call builds a new Hinter over the
		// "HINTER_DATA" preferences.
		return hinter == null ? new Hinter(
				getSharedPreferences("HINTER_DATA", MODE_PRIVATE),
				this) : hinter;
	}
	
	public NewsFragmentsManager getNewsFragmentManager() {
		if (this.newsFragmentMgr == null) {
			this.newsFragmentMgr = new NewsFragmentsManager(this);
		}
		return newsFragmentMgr;
	}

	public ExecutorService getExecutorService() {
		createInternalDataIfNull();
		return executorService;
	}

	/**
	 * Synchronized so that concurrent callers on worker threads build at most one pair. Only
	 * imageDownloader is checked, and both objects are rebuilt together.
	 */
	private synchronized void createInternalDataIfNull() {
		if (imageDownloader == null) {
			imageDownloader = new ImageLoader(getApplicationContext());
			adapterCache = new DiskLruAdapterCache(this);
		}
	}

	public synchronized void sendErrorMessage() {
		// Posts to the UI thread so any thread may call this. The single toast is reused, so a new
		// message replaces the one on screen.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				messageToast
						.setText("There's no network connection at the moment, Try again later.");
				messageToast.show();
			}
		});
	}

	public synchronized void sendConnectedMessage() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				messageToast.setText("Connection established, loading data.");
				messageToast.show();
			}
		});
	}

	public synchronized void sendMessage(final String message) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				messageToast.setText(message);
				messageToast.show();
			}
		});
	}

	/**
	 * Uses the 'tag' property of the button that was clicked and calls into the
	 * showFragment method to create a display of the news of the corresponding
	 * tag.
	 * 
	 * @param v
	 */
	public void buttonClicked(final View v) {
		// The tag must hold a decimal integer, or parseInt throws NumberFormatException.
		final int position = Integer.parseInt(v.getTag().toString());
		showFragment(position);
	}

	@Override
	public void onClick(final DialogInterface dialog, final int whichButton) {
		if (whichButton == DialogInterface.BUTTON_POSITIVE) {
			try {
				try {
					// Opens the app's store page through the market scheme. If no app handles that
					// scheme, ActivityNotFoundException leads to the store web page instead.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id=com.dalveza.activity")));
				} catch (final ActivityNotFoundException anfe) {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id=com.dalveza.activity")));
				}
			} catch (Exception e) {

			}
		}
	}

	public void displayNewsFragment(final int tagPosition) {
		newsFragmentMgr = getNewsFragmentManager();
		showFragment(tagPosition);
	}
	
	public void addSharedPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
		// Listeners are called in insertion order. A listener added twice is called twice, and
		// remove drops one occurrence.
		this.sharedPreferenceListeners.add(listener);
	}
	
	public void removeSharedPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
		this.sharedPreferenceListeners.remove(listener);
	}
	
	private void scheduleOneTimeAutomaticRefresh(int delay){
		// A new Timer, with its own thread, is created per call. It ends after its one run, and
		// onStop cancels it before that.
		final Timer refreshTimer = new Timer();
		// Stored so that onStop can cancel it before it fires.
		oneTimeRefreshTimer = refreshTimer;
		final TimerTask refreshTask = new TimerTask() {
			
			@Override
			public void run() {
				try {
					if(newsFragmentMgr != null){
						newsFragmentMgr.updateAllNews();
					}
				} catch (Exception e) {
					
				} finally {
					// Cancelling after the run ends this timer's thread; the repeating refresh
					// then takes over using the current period.
					refreshTimer.cancel();
					MainActivity.this.scheduleRepeateAutomaticRefresh(MainActivity.this.automaticRefreshTime, MainActivity.this.automaticRefreshTime);
				}
			}
		};
		refreshTimer.schedule(refreshTask, delay);
	}
	
	private synchronized void scheduleRepeateAutomaticRefresh(int delay, int period){
		// A delay of zero or less schedules nothing and leaves any running timer unchanged.
		if(delay > 0){
			if(refreshTopStoriesTilesTimer != null){
				// Cancels the old timer so that only one repeating refresh runs at a time.
				refreshTopStoriesTilesTimer.cancel();
			}
			refreshTopStoriesTilesTimer = new Timer();
			final TimerTask refreshTask = new TimerTask() {
				
				@Override
				public void run() {
					try {
						// Runs on the timer's own thread, not on the UI thread.
						if(newsFragmentMgr != null){
							newsFragmentMgr.updateAllNews();
						}
					} catch (Exception e) {
						
					}
				}
			};
			refreshTopStoriesTilesTimer.schedule(refreshTask, delay, period);
		}
	}

	private AlertDialog createUpdateAppDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.update_app_version_message)
				.setPositiveButton(R.string.update_app_button, this)
				.setTitle(R.string.update_app_dialog_title);
		return builder.create();
	}

	private void showFragment(final int tagPosition) {
		// Re-enables the up arrow because a list fragment is now shown.
		newsFragmentMgr.showNewsLisFragment(this, tagPosition);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	public void updateNewsFromServer(final int urlTitlePosition) {
		newsFragmentMgr.updateNews(urlTitlePosition);
	}

	private boolean isNull(Object obj) {
		return obj == null;
	}

	public void updateNewsTiles() {
		// One pass for each news URL title. A failure for one index is caught, and the loop moves
		// on to the next.
		for (int i = 0; i < NewsListFragment.URL_TITLES.size(); i++) {
			try {
				newsFragmentMgr = getNewsFragmentManager();
				final NewsAdapter adapter = newsFragmentMgr.getNewsAdapter(i);
				dashboardFragment.updateNewsTiles(adapter);
			} catch (Exception e) {

			}
		}
	}
	
	private void shouldDisplayHomeUp() {
		// The up arrow shows only when fragments are on the back stack; at the root the title goes
		// back to the app name.
		final boolean canback = getSupportFragmentManager().getBackStackEntryCount() > 0;
		getSupportActionBar().setDisplayHomeAsUpEnabled(canback);
		if(!canback){
			getSupportActionBar().setTitle(R.string.app_name);
		}
	}

	private void showDashboard(final boolean showFragment) {
		final FragmentTransaction fragTransaction = getSupportFragmentManager()
				.beginTransaction();
		if(showFragment){
			fragTransaction.replace(R.id.dashboard_layout, dashboardFragment);
		} else {
			fragTransaction.add(R.id.dashboard_layout, dashboardFragment);
		}		
		fragTransaction.commit();
	}


	private void showIntersAd() {
		if (adListener != null) {
			adListener.showAd();
		}
	}

	private void loadIntAd() {
		final InterstitialAd interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
		adListener = new InterstitialAdListener(interstitialAd);
		// The listener wraps the ad so that showAd can check, show and reload it.
		interstitialAd.setAdListener(adListener);
	}
	
	private void resetLastShownTime(Bundle savedInstanceState){
		if(savedInstanceState != null){
			// A missing key reads as 0, which lets the next showAd call pass its time check.
			final long lastShownAd = savedInstanceState.getLong(INTERS_AD_LAST_SHOWN_TIME, 0);
			adListener.resetLastShownTime(lastShownAd);
		}
	}
}
