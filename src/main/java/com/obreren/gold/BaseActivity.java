/*
 * Counts how many times any subclass activity is created and, on every tenth creation, prompts
 * users without a valid VIP to buy ad removal. The count sits under one shared key in one
 * preferences file, so every subclass adds to the same total, and the check runs in onCreate right
 * after the superclass call.
 */
package com.obreren.gold;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.obreren.gold.utils.UserSession;

public class BaseActivity extends Activity {
    
    protected static final String PREFS_NAME = "AppPrefs";
    // 全局通用的访问计数key
    protected static final String VISIT_COUNT_KEY = "global_visit_count";
    /**
     * Divisor for the prompt: counts 10, 20 and 30 trigger it, while 11 or 19 do not.
     */
    protected static final int VISIT_THRESHOLD = 10;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        checkVisitCountAndShowDialog();
    }
    
    protected void checkVisitCountAndShowDialog() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // 获取全局访问次数
        int visitCount = prefs.getInt(VISIT_COUNT_KEY, 0);
        visitCount++;
        
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(VISIT_COUNT_KEY, visitCount);
        editor.apply();
        
        // The count is saved before the VIP check, so VIP users still advance it; e.g. a stored 9
        // becomes 10, 10 % 10 is 0, and the dialog appears only if isVipValid() is false.
        if (visitCount % VISIT_THRESHOLD == 0 && !UserSession.getInstance().isVipValid()) {
            showRemoveAdsPromptDialog();
        }
    }
    
    protected void showRemoveAdsPromptDialog() {
        new AlertDialog.Builder(this)
            .setTitle("提示")
            .setMessage("购买去广告服务，可以去除所有广告显示。")
            .setPositiveButton("购买", (dialog, which) -> {
                Intent intent = new Intent(this, RemoveAdsActivity.class);
                startActivity(intent);
            })
            .setNegativeButton("取消", (dialog, which) -> dialog.dismiss())
            .setCancelable(false)
            .show();
    }
}
