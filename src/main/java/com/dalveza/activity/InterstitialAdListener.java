/*
 * Limits interstitial ads to one showing per hour. showAd shows a loaded ad only when more than
 * MAX_ELAPSED_TIME_FOR_SHOWING_ADS milliseconds have passed since the last showing, and requests a
 * new ad whenever none is loaded. The ad callbacks do nothing.
 */
package com.dalveza.activity;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialAdListener extends AdListener{

	private final InterstitialAd interstitialAd;
	/**
	 * 1000 * 60 * 60 = 3,600,000 ms, which is one hour.
	 */
	public static long MAX_ELAPSED_TIME_FOR_SHOWING_ADS = 1000 * 60 * 60;
	/**
	 * Zero makes the first showAd call pass the time check, because the elapsed time then equals
	 * the current epoch time.
	 */
	private long lastStoredTime = 0;
	
	public InterstitialAdListener(InterstitialAd interstitialAd) {
		this.interstitialAd = interstitialAd;
	}
	
	@Override
	public void onAdClosed() {	
		
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		
	}

	@Override
	public void onAdLeftApplication() {
	
	}

	@Override
	public void onAdOpened() {
		
	}

	@Override
	public void onAdLoaded() {
	
	}
	
	private void loadAd(){
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
	}
	
	public void showAd(){
		try {
			final long currentTime = System.currentTimeMillis();
			final long elapsedTime = currentTime - lastStoredTime;
			final boolean showAdAfterElapsedTime = elapsedTime > MAX_ELAPSED_TIME_FOR_SHOWING_ADS;
			// Example: shown at t, then called at t + 30 min with an ad loaded. The elapsed
			// 1,800,000 ms is not above the limit, so nothing is shown or requested.
			if(showAdAfterElapsedTime && interstitialAd.isLoaded()){
				interstitialAd.show();
				lastStoredTime = currentTime;
			}
			else if (!interstitialAd.isLoaded()) {
				loadAd();
			}
			Log.i("Inte", "Show add called: show elasped time is: "+showAdAfterElapsedTime+" and is loaded: "+interstitialAd.isLoaded());
		}catch (Exception e) {
			
		}
	}
	
	public long getLastShownTime(){
		return lastStoredTime;
	}
	
	public void resetLastShownTime(long shownTime){
		lastStoredTime = shownTime;
	}
}
