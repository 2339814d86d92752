/*
 * Builds banner ad containers and manages one interstitial ad, which a static field shares across
 * all activities. preloadInterstitialAd fills the field when loading finishes. showInterstitialAd
 * shows it, clears it on dismiss and starts the next preload, so the caller's continuation runs
 * once the ad is gone. Each entry point checks UserSession.isVipValid first and skips ads for VIP
 * users.
 */
package com.obreren.gold.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * 横幅和插屏广告。VIP 用户不加载也不显示广告。
 */
public class AdHelper {

    private static final String BANNER_AD_UNIT_ID = "YOUR_BANNER_AD_UNIT_ID";
    private static final String INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";

    /**
     * Holds at most one loaded ad; it is null until a load finishes, after a failed load, and
     * after the ad has been shown or has failed to show.
     */
    private static InterstitialAd interstitialAd;

    /**
     * 广告容器有自己的 id，位于 belowViewId 下方，页面内容可以排在它下面。
     */
    public static FrameLayout createAdContainer(Activity activity, String themeColor, int belowViewId) {
        FrameLayout container = new FrameLayout(activity);
        // A generated id lets other views be positioned relative to the container.
        container.setId(View.generateViewId());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, belowViewId);
        container.setLayoutParams(params);

        // VIP users still get a container, hidden with GONE, so callers can add it
        // unconditionally.
        if (UserSession.getInstance().isVipValid()) {
            container.setVisibility(View.GONE);
            return container;
        }

        container.setBackgroundColor(Color.parseColor(themeColor));
        AdView adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(BANNER_AD_UNIT_ID);
        container.addView(adView);
        // Loading is asynchronous; the banner appears inside the container when it arrives.
        adView.loadAd(new AdRequest.Builder().build());
        return container;
    }

    public static void preloadInterstitialAd(Activity activity) {
        if (UserSession.getInstance().isVipValid()) {
            return;
        }
        // Returns at once; interstitialAd is set only when the load callback runs, so a show right
        // after preload may find it null and go straight to onClosed.
        InterstitialAd.load(activity, INTERSTITIAL_AD_UNIT_ID, new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        interstitialAd = null;
                    }
                });
    }

    /**
     * 显示已加载的插屏广告，关闭后执行 onClosed；没有广告或 VIP 用户时立即执行。
     */
    public static void showInterstitialAd(Activity activity, Runnable onClosed) {
        if (interstitialAd == null || UserSession.getInstance().isVipValid()) {
            onClosed.run();
            return;
        }
        // The callback is attached before show, so both a dismiss and a failure to show reach
        // onClosed.
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Cleared first because an interstitial can be shown only once; the next one is
                // then preloaded for later calls.
                interstitialAd = null;
                preloadInterstitialAd(activity);
                onClosed.run();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                interstitialAd = null;
                onClosed.run();
            }
        });
        interstitialAd.show(activity);
    }
}
