/*
 * Opens a full-screen page whose top bar shows the "title" extra and whose WebView loads the "url"
 * extra, with JavaScript and DOM storage enabled. The back button finishes the activity.
 */
package com.obreren.gold;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 网页页面：顶部栏显示 title，WebView 加载 url。
 */
public class WebViewActivity extends Activity {
    private static final String THEME_COLOR = "#FFA432";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, which runs last in this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        // The flag lets the window draw the status bar background, so setStatusBarColor takes
        // effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor(THEME_COLOR));
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        Intent intent = getIntent();
        // Both extras come from the caller's intent, such as SettingFragment.openWebPage; a
        // missing extra yields null.
        String title = intent.getStringExtra("title");
        String url = intent.getStringExtra("url");

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        // 顶部栏
        LinearLayout topBar = new LinearLayout(this);
        topBar.setBackgroundColor(Color.parseColor(THEME_COLOR));
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(56)));
        topBar.setPadding(dp(8), dp(8), dp(8), dp(8));

        // 返回按钮
        ImageButton backButton = new ImageButton(this);
        backButton.setImageResource(R.drawable.ic_back_button);
        backButton.setBackgroundResource(R.drawable.ripple_effect);
        backButton.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
        backButton.setOnClickListener(v -> finish());
        topBar.addView(backButton);

        // 标题
        TextView tvTitle = new TextView(this);
        tvTitle.setText(title);
        tvTitle.setTextSize(20);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setGravity(Gravity.CENTER);
        tvTitle.setLayoutParams(new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        topBar.addView(tvTitle);

        // 占位，使标题居中
        View placeholder = new View(this);
        // Same 48dp width as the back button, so the weighted title between them is centred on the
        // bar.
        placeholder.setLayoutParams(new LinearLayout.LayoutParams(
                dp(48), LinearLayout.LayoutParams.MATCH_PARENT));
        topBar.addView(placeholder);
        mainLayout.addView(topBar);

        WebView webView = new WebView(this);
        // Height 0 with weight 1 gives the WebView all the height below the 56dp bar.
        webView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link taps loading inside this WebView instead of handing
        // them to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        mainLayout.addView(webView);

        setContentView(mainLayout);
    }

    /**
     * Converts dp to pixels using the screen density, truncated to int.
     */
    private int dp(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
