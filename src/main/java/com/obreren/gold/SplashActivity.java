/*
 * Startup screen that reads the user's VIP state from UserSession, initializes MobileAds only for
 * non-VIP users, and then forwards to MainPage. The ad callback classes write its package-private
 * appOpenAd, isAdShown and isAdLoaded fields and call back into showAdIfAvailable and
 * startMainActivity. The main page can be requested from both the ads initialization callback and
 * the delayed handler, and the launch flags bring a MainPage already in the task forward instead
 * of stacking another one.
 */
package com.obreren.gold;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.obreren.gold.utils.UserSession;

public class SplashActivity extends Activity {
    private static final int SPLASH_DISPLAY_TIME = 0;
    private static final boolean ENABLE_APP_OPEN_AD = false;
    AppOpenAd appOpenAd;
    boolean isAdShown = false;
    boolean isAdLoaded = false;
    private boolean isVip = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 1. 从远程服务器加载 VIP 信息
        UserSession.getInstance().loadVipInfoFromRemote(this);
        // 2. 从本地加载 VIP 信息
        UserSession.getInstance().loadVipInfo(this);
        
        // 检查是否是VIP用户
        isVip = UserSession.getInstance().isVipValid();
        
        if (!isVip) {
            // 只有非VIP用户才加载广告
            MobileAds.initialize(this, initializationStatus -> {
                loadAd();
            });
        }
        
        // 设置启动页面时间
        new Handler().postDelayed(() -> {
            // With SPLASH_DISPLAY_TIME at 0, this runs as soon as the main thread is free after
            // onCreate; isAdShown is set only by FullScreenCallback, which then navigates on its
            // own.
            if (!isAdShown) {
                startMainActivity();
            }
        }, SPLASH_DISPLAY_TIME);
    }

    private void loadAd() {
        startMainActivity();
    }

    final void showAdIfAvailable() {
        startMainActivity();
    }

    final void startMainActivity() {
        Intent intent = new Intent(this, MainPage.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // 添加淡入动画
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        appOpenAd = null;
        super.onDestroy();
    }
}
