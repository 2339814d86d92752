/*
 * Keeps the process-wide Application instance and holds back full analytics SDK startup until
 * privacy consent is stored. preInit runs at every launch, while init runs either at launch when
 * consent was saved earlier or later when setPrivacyAgreed(true) is called.
 */
package com.obreren.gold;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.commonsdk.UMConfigure;

public class GoldApplication extends Application {
    /**
     * Set in onCreate, so getInstance returns null until the Application has been created.
     */
    private static GoldApplication instance;
    private static final String PREFS_NAME = "GoldPrefs";
    private static final String KEY_PRIVACY_AGREED = "privacy_policy_agreed";

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        //预初始化
        UMConfigure.preInit(this, "YOUR_UMENG_APPKEY", "official");
        // 检查是否已同意隐私政策
        if (isPrivacyAgreed()) {
            initUmengSDK();
        }
    }

    public boolean isPrivacyAgreed() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_PRIVACY_AGREED, false);
    }

    public void setPrivacyAgreed(boolean agreed) {
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_PRIVACY_AGREED, agreed)
                .apply();
        // Only a true value triggers init; storing false leaves an already started SDK running,
        // and each call with true runs init again.
        if (agreed) {
            initUmengSDK();
        }
    }

    public void initUmengSDK() {
        UMConfigure.init(this, "YOUR_UMENG_APPKEY", "official", UMConfigure.DEVICE_TYPE_PHONE, null);
        UMConfigure.setLogEnabled(false);
    }

    public static GoldApplication getInstance() {
        return instance;
    }
}
