/*
 * Receives the outcome of an app-open ad load for SplashActivity: a loaded ad is written into the
 * activity's package-private appOpenAd and isAdLoaded fields before showAdIfAvailable is called,
 * and a failed load goes straight to startMainActivity.
 */
package com.obreren.gold;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

class AppOpenLoadCallback extends AppOpenAd.AppOpenAdLoadCallback {
    private final SplashActivity splashActivity;

    AppOpenLoadCallback(SplashActivity activity) {
        this.splashActivity = activity;
    }

    @Override
    public void onAdLoaded(AppOpenAd ad) {
        splashActivity.appOpenAd = ad;
        splashActivity.isAdLoaded = true;
        splashActivity.showAdIfAvailable();
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        splashActivity.startMainActivity();
    }
}
