/*
 * Follows a shown app-open ad for SplashActivity by writing its package-private appOpenAd and
 * isAdShown fields. When the ad is dismissed or cannot be shown, the ad reference is dropped, the
 * main page is started, and only then is the splash activity finished.
 */
package com.obreren.gold;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

class FullScreenCallback extends FullScreenContentCallback {
    private final SplashActivity splashActivity;

    FullScreenCallback(SplashActivity activity) {
        this.splashActivity = activity;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        splashActivity.appOpenAd = null;
        splashActivity.isAdShown = true;
        splashActivity.startMainActivity(); // 1. 先启动主页面
        splashActivity.finish();            // 2. 再关闭 SplashActivity
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        splashActivity.appOpenAd = null;
        splashActivity.startMainActivity(); // 1. 先启动主页面
        splashActivity.finish();            // 2. 再关闭 SplashActivity
    }

    @Override
    public void onAdShowedFullScreenContent() {
        // Setting the flag as soon as the ad appears stops SplashActivity's delayed fallback, if
        // it has not run yet, from also starting the main page.
        splashActivity.isAdShown = true;
    }
}
