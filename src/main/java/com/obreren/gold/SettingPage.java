/*
 * Builds the settings screen in code: a top bar, a scrolling column of grey buttons, and the
 * shared bottom navigation. The first slot depends on the membership JSON held by UserSession, the
 * same record RemoveAdsActivity writes after a payment. A missing, "0", expired or unparsable
 * record gets a button that opens RemoveAdsActivity; otherwise a line of status text is shown. The
 * remaining buttons, which share one LayoutParams instance, start app sharing or open
 * WebViewActivity pages for contact and privacy.
 */
package com.obreren.gold;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obreren.gold.utils.BottomNavHelper;
import com.obreren.gold.utils.ShareUtils;
import com.obreren.gold.utils.UserSession;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class SettingPage extends BaseActivity {
    private final String THEME_COLOR = "#FFA432";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setStatusBarColor();

        // 创建主布局
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));
        mainLayout.setBackgroundColor(Color.parseColor("#F5F5F5"));

        // 添加顶部栏
        mainLayout.addView(createTopBar());

        // 创建内容区域
        ScrollView scrollView = new ScrollView(this);
        // A height of 0 with weight 1 gives the scroll area all the space between the top bar and
        // the bottom nav.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0
        );
        scrollParams.weight = 1;
        scrollView.setLayoutParams(scrollParams);
        scrollView.setFillViewport(true); // 设置为true以确保内容能够完全填充

        // 创建内容布局
        LinearLayout contentLayout = new LinearLayout(this);
        // fillViewport stretches this layout to the visible height, which is what lets its CENTER
        // gravity centre a short button column vertically.
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT // 设置为MATCH_PARENT
        ));
        contentLayout.setGravity(Gravity.CENTER); // 设置内容居中

        // 创建按钮容器
        LinearLayout buttonContainer = new LinearLayout(this);
        buttonContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        containerParams.setMargins(0, dp(50), 0, dp(50));
        buttonContainer.setLayoutParams(containerParams);
        // These four values are raw pixels, not dp, so the inset looks smaller on denser screens.
        buttonContainer.setPadding(20, 20, 20, 20); // 适当的内边距，避免按钮贴边

        // 定义按钮的布局参数
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                (int)(getResources().getDisplayMetrics().widthPixels * 0.7), // 70% 的屏幕宽度
                dp(50)
        );
        // This single instance is set on every button below, so a later change to it would alter
        // all of them. Its width is 70% of the screen, for example 756 px on a 1080 px wide
        // display.
        buttonParams.gravity = Gravity.CENTER_HORIZONTAL; // 居中显示
        buttonParams.setMargins(0, dp(10), 0, dp(10));

        // If getVipstr returned null, isEmpty would throw and the catch below would show the
        // purchase button.
        String vipstr= UserSession.getInstance().getVipstr();
        try {
            if (vipstr.isEmpty()||vipstr.equals("0")){
                // 创建并添加去除广告按钮
                Button removeAdsBtn = createSettingButton("去除所有广告");
                removeAdsBtn.setOnClickListener(v -> removeAds());
                removeAdsBtn.setLayoutParams(buttonParams);
                buttonContainer.addView(removeAdsBtn);
            }else {
                JSONObject vipObj = new JSONObject(vipstr);
                // optLong falls back to 0, so a record without ex_time counts as long expired and
                // gets the purchase button.
                long exTime = vipObj.optLong("ex_time", 0);
                // Seconds, the same unit RemoveAdsActivity stores in ex_time, so the two values
                // compare directly.
                long currentTime = System.currentTimeMillis() / 1000;
                TextView statusTextView=new TextView(this);
                statusTextView.setGravity(Gravity.CENTER);
                statusTextView.setTextColor(Color.parseColor(THEME_COLOR));
                // 检查是否为永久会员（9999999999表示永久）
                if (exTime == 9999999999L) {
                    statusTextView.setText("尊敬的会员，你已获得永久去广告");
                    buttonContainer.addView(statusTextView);
                } else {
                    // 检查会员是否过期
                    if (currentTime > exTime) {
                        // 已过期，提示用户续费
                        Button removeAdsBtn = createSettingButton("去除所有广告");
                        removeAdsBtn.setOnClickListener(v -> removeAds());
                        removeAdsBtn.setLayoutParams(buttonParams);
                        buttonContainer.addView(removeAdsBtn);
                    } else {
                        // 会员有效，显示到期时间
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
                        // ex_time is in seconds, so it is multiplied by 1000 for Date; the
                        // multiplication is done in long arithmetic.
                        String expireDate = sdf.format(new Date(exTime * 1000));
                        // 设置多行显示
                        statusTextView.setSingleLine(false);
                        statusTextView.setMaxLines(2);
                        statusTextView.setLineSpacing(0, 1.2f); // 设置行间距
                        // This text is used for every unexpired record except the permanent value.
                        statusTextView.setText("已开通一年去广告\n有效时间到：" + expireDate);
                        buttonContainer.addView(statusTextView);
                    }
                }
            }
        } catch (Exception e) {
            // Input that is not JSON throws JSONException above, so the screen falls back to the
            // purchase button.
            e.printStackTrace();
            // 发生异常时，默认显示去除广告按钮
            Button removeAdsBtn = createSettingButton("去除所有广告");
            removeAdsBtn.setOnClickListener(v -> removeAds());
            removeAdsBtn.setLayoutParams(buttonParams);
            buttonContainer.addView(removeAdsBtn);
        }

        // 创建并添加分享按钮
        Button shareBtn = createSettingButton("分享给好友");
        shareBtn.setOnClickListener(v -> ShareUtils.shareApp(this));
        shareBtn.setLayoutParams(buttonParams);
        buttonContainer.addView(shareBtn);

        // 创建并添加联系客服按钮
        Button contactBtn = createSettingButton("联系客服");
        contactBtn.setOnClickListener(v -> showContactInfo());
        contactBtn.setLayoutParams(buttonParams);
        buttonContainer.addView(contactBtn);

        // 创建并添加隐私政策按钮
        Button privacyBtn = createSettingButton("隐私政策");
        privacyBtn.setOnClickListener(v -> showPrivacyPolicy());
        privacyBtn.setLayoutParams(buttonParams);
        buttonContainer.addView(privacyBtn);

        contentLayout.addView(buttonContainer);
        scrollView.addView(contentLayout);
        mainLayout.addView(scrollView);
        // Added after the weighted scroll view, so the navigation sits below it at the bottom of
        // the screen.
        mainLayout.addView(createBottomNav());

        setContentView(mainLayout);
    }

    private void setStatusBarColor() {
        Window window = getWindow();
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor(THEME_COLOR));
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.parseColor(THEME_COLOR));
    }

    /**
     * Equal 40dp spacers on both sides keep the weight-1 title centred on the bar.
     */
    private LinearLayout createTopBar() {
        LinearLayout topBar = new LinearLayout(this);
        topBar.setBackgroundColor(Color.parseColor(THEME_COLOR));
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(56)
        ));
        topBar.setPadding(dp(8), dp(8), dp(8), dp(8));

        // 左侧占位
        View leftPlaceholder = new View(this);
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(
            dp(40), LinearLayout.LayoutParams.MATCH_PARENT);
        leftPlaceholder.setLayoutParams(leftParams);
        topBar.addView(leftPlaceholder);

        // 标题
        TextView title = new TextView(this);
        title.setText("设置");
        title.setTextSize(20);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        title.setLayoutParams(titleParams);
        topBar.addView(title);

        // 右侧占位
        View rightPlaceholder = new View(this);
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(
            dp(40), LinearLayout.LayoutParams.MATCH_PARENT);
        rightPlaceholder.setLayoutParams(rightParams);
        topBar.addView(rightPlaceholder);

        return topBar;
    }

    private Button createSettingButton(String text) {
        Button btn = new Button(this);
        btn.setText(text);
        btn.setTextColor(Color.WHITE);
        // This plain colour is replaced by the rounded GradientDrawable set below, so the
        // drawable's colour is what shows.
        btn.setBackgroundColor(Color.parseColor("#707070"));

        // 创建圆角背景
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#707070"));
        background.setCornerRadius(dp(10));
        btn.setBackground(background);

        btn.setPadding(dp(15), dp(15), dp(15), dp(15));
        return btn;
    }

    /**
     * Truncates like the helper in RemoveAdsActivity: dp(50) at density 2.75 is 137.5, which is
     * returned as 137.
     */
    private int dp(int dp) {
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            getResources().getDisplayMetrics()
        );
    }

    private LinearLayout createBottomNav() {
        // Passes this page's key "setting" along with the activity to BottomNavHelper.
        return BottomNavHelper.createBottomNav(this, "setting");
    }

    private void removeAds() {
        // The membership area here is built only in onCreate, so a purchase completed in
        // RemoveAdsActivity does not change this screen while it stays alive.
        startActivity(new Intent(this, RemoveAdsActivity.class));
    }

    private void showContactInfo() {
        // WebViewActivity receives the page heading through the title extra and the address
        // through the url extra.
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("title", "联系客服");
        intent.putExtra("url", "https://www.app-site.example/contact.html");
        startActivity(intent);
    }

    private void showPrivacyPolicy() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("title", "隐私政策");
        intent.putExtra("url", "https://www.app-site.example/privacy.html");
        startActivity(intent);
    }
}
