/*
 * Builds the bottom navigation bar that each page adds at the bottom of its layout: a 1dp grey
 * divider above a 56dp row of four equally wide buttons. Each button stacks an icon over a label.
 * When the button matches current, it uses the highlighted icon and the theme-coloured label. A
 * tap starts the button's page and finishes the calling activity, so the pages replace each other
 * instead of stacking up.
 */
package com.obreren.gold.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obreren.gold.MainPage;
import com.obreren.gold.R;
import com.obreren.gold.SettingPage;
import com.obreren.gold.SilverPage;
import com.obreren.gold.StorePage;

/**
 * 页面共用的底部导航栏：金价、金店、银价、设置。current 为 "main"、"store"、"silver" 或 "setting"，
 * 对应的按钮高亮。点击按钮打开对应页面并关闭当前页面。
 */
public class BottomNavHelper {

    private static final String THEME_COLOR = "#FFA432";

    /**
     * An unknown current value highlights no button.
     */
    public static LinearLayout createBottomNav(Activity activity, String current) {
        // 垂直布局容器
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.WHITE);
        container.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // 添加分隔线
        View divider = new View(activity);
        divider.setBackgroundColor(Color.parseColor("#E0E0E0"));
        divider.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(activity, 1)));
        container.addView(divider);

        // 按钮行容器
        LinearLayout buttonRow = new LinearLayout(activity);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(activity, 56)));

        // The order of these calls fixes the tab order from left to right; each boolean compares
        // current with that tab's key.
        buttonRow.addView(createNavButton(activity, R.drawable.main, R.drawable.main_on, "金价",
                MainPage.class, "main".equals(current)));
        buttonRow.addView(createNavButton(activity, R.drawable.store, R.drawable.store_on, "金店",
                StorePage.class, "store".equals(current)));
        buttonRow.addView(createNavButton(activity, R.drawable.silver, R.drawable.silver_on, "银价",
                SilverPage.class, "silver".equals(current)));
        buttonRow.addView(createNavButton(activity, R.drawable.setting, R.drawable.setting_on, "设置",
                SettingPage.class, "setting".equals(current)));

        container.addView(buttonRow);
        return container;
    }

    /**
     * 创建导航按钮
     */
    private static LinearLayout createNavButton(Activity activity, int iconRes, int activeIconRes, String text,
                                                Class<? extends Activity> target, boolean isActive) {
        LinearLayout button = new LinearLayout(activity);
        button.setOrientation(LinearLayout.VERTICAL);
        button.setGravity(Gravity.CENTER);
        // Width 0 with weight 1 on each of the four buttons gives each one a quarter of the row.
        button.setLayoutParams(new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        button.setPadding(0, dpToPx(activity, 6), 0, dpToPx(activity, 6));

        // Finishing the caller after starting the target means pressing back on the new page does
        // not return to this one.
        View.OnClickListener openTarget = v -> {
            activity.startActivity(new Intent(activity, target));
            activity.finish();
        };

        ImageButton btnImage = new ImageButton(activity);
        btnImage.setImageResource(isActive ? activeIconRes : iconRes);
        btnImage.setBackgroundColor(Color.TRANSPARENT);
        btnImage.setLayoutParams(new LinearLayout.LayoutParams(
                dpToPx(activity, 24), dpToPx(activity, 24)));
        // ImageButton handles its own clicks instead of passing them to its parent, so the
        // listener is set on both the icon and the container.
        btnImage.setOnClickListener(openTarget);

        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(10);
        tv.setTextColor(Color.parseColor(isActive ? THEME_COLOR : "#666666"));

        button.addView(btnImage);
        button.addView(tv);
        button.setOnClickListener(openTarget);
        return button;
    }

    /**
     * Same dp conversion the pages use, based on the activity's display density.
     */
    private static int dpToPx(Activity activity, int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources().getDisplayMetrics());
    }
}
