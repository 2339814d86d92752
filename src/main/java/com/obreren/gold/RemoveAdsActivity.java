/*
 * Builds a screen, entirely in code, for buying ad removal with a one-year or a permanent option,
 * and runs the payment for the chosen one. onCreate assembles the views and keeps the two option
 * rows in fields so that selectOption can restyle them and record the choice in selectedOption.
 * The purchase button calls startPayment, which asks the payment server for an order string and
 * hands it to AlipayHelper. On success it writes an expiry record to UserSession, notifies the
 * server and closes the screen. SettingPage later reads that same record to decide whether to
 * offer a purchase.
 */
package com.obreren.gold;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dtflys.forest.Forest;
import com.obreren.gold.utils.AlipayHelper;
import com.obreren.gold.utils.DeviceIdUtil;
import com.obreren.gold.utils.UserSession;

import org.json.JSONObject;

public class RemoveAdsActivity extends Activity {
    private static final String THEME_COLOR = "#FFA432";
    /**
     * The leading FF is a fully opaque alpha, so the selected fill shows the same orange as
     * THEME_COLOR.
     */
    private static final String SELECTED_OPTION_COLOR = "#FFFFA432";  // 添加透明度前缀
    private static final String UNSELECTED_OPTION_COLOR = "#FFFFFF";
    /**
     * Written only by selectOption and read by startPayment and the payment-success callback; both
     * readers treat any value other than 0 as the permanent option.
     */
    private int selectedOption = 0; // 0: 一年, 1: 永久
    /**
     * These amounts are what the order server receives, formatted to two decimals (18.0 is sent as
     * "18.00"); the prices shown on the option rows are separate literal labels passed to
     * createOptionLayout.
     */
    private double yearPrice = 18.00;
    private double foreverPrice = 30.00;
    /**
     * Kept as fields because selectOption replaces their backgrounds after onCreate has built
     * them.
     */
    private LinearLayout yearOption;
    private LinearLayout foreverOption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setStatusBarColor();

        // 创建主布局
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(Color.parseColor("#F5F5F5"));
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));

        // 添加顶部栏
        mainLayout.addView(createTopBar());

        // 创建内容区域
        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));
        contentLayout.setPadding(dp(20), dp(20), dp(20), dp(20));

        // 添加标题
        TextView title = new TextView(this);
        title.setText("开通服务");
        title.setTextSize(20);
        title.setTextColor(Color.BLACK);
        title.setPadding(0, dp(20), 0, dp(10));
        contentLayout.addView(title);

        // 添加描述
        TextView description = new TextView(this);
        description.setText("去除的所有广告");
        description.setTextSize(16);
        description.setTextColor(Color.parseColor("#666666"));
        description.setPadding(0, dp(5), 0, dp(20));
        contentLayout.addView(description);

        // 创建一年选项
        yearOption = createOptionLayout("去除广告一年", "18元");
        // Each row's click only restyles the rows and records the choice; nothing is charged until
        // the purchase button is pressed.
        yearOption.setOnClickListener(v -> selectOption(0));
        contentLayout.addView(yearOption);

        // 创建永久选项
        foreverOption = createOptionLayout("永久去除广告", "30元");
        foreverOption.setOnClickListener(v -> selectOption(1));
        contentLayout.addView(foreverOption);

        // 默认选择一年选项
        selectOption(0);

        // 添加立即开通按钮
        Button purchaseBtn = new Button(this);
        purchaseBtn.setText("立即开通");
        purchaseBtn.setTextColor(Color.WHITE);
        purchaseBtn.setTextSize(18);
        GradientDrawable purchaseBg = new GradientDrawable();
        purchaseBg.setColor(Color.parseColor(THEME_COLOR));
        purchaseBg.setCornerRadius(dp(25));
        purchaseBtn.setBackground(purchaseBg);
        LinearLayout.LayoutParams purchaseParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(50)
        );
        purchaseParams.setMargins(0, dp(30), 0, 0);
        purchaseBtn.setLayoutParams(purchaseParams);
        // The purchase reads selectedOption at click time, so the row highlighted last decides the
        // product and price.
        purchaseBtn.setOnClickListener(v -> startPayment());
        contentLayout.addView(purchaseBtn);

        // 添加链接
        LinearLayout linkLayout = new LinearLayout(this);
        linkLayout.setOrientation(LinearLayout.HORIZONTAL);
        linkLayout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams linkParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        linkParams.setMargins(0, dp(20), 0, 0);
        linkLayout.setLayoutParams(linkParams);

        TextView privacyLink = new TextView(this);
        privacyLink.setText("隐私政策");
        privacyLink.setTextColor(Color.parseColor("#666666"));
        privacyLink.setTextSize(14);
        privacyLink.setPadding(dp(10), dp(5), dp(10), dp(5));
        // Both links open WebViewActivity, passing the page heading in the title extra and the
        // address in the url extra.
        privacyLink.setOnClickListener(v -> {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("title", "隐私政策");
            intent.putExtra("url", "https://www.app-site.example/privacy.html");
            startActivity(intent);
        });
        linkLayout.addView(privacyLink);

        TextView divider = new TextView(this);
        divider.setText("|");
        divider.setTextColor(Color.parseColor("#666666"));
        divider.setPadding(dp(10), 0, dp(10), 0);
        linkLayout.addView(divider);

        TextView agreementLink = new TextView(this);
        agreementLink.setText("用户协议");
        agreementLink.setTextColor(Color.parseColor("#666666"));
        agreementLink.setTextSize(14);
        agreementLink.setPadding(dp(10), dp(5), dp(10), dp(5));
        agreementLink.setOnClickListener(v -> {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("title", "用户协议");
            intent.putExtra("url", "https://www.app-site.example/agreement.html");
            startActivity(intent);
        });
        linkLayout.addView(agreementLink);

        contentLayout.addView(linkLayout);

        // 添加提示文本
        TextView notice = new TextView(this);
        notice.setText("该使用结束后将自动续费为付费订阅并自动续期，除非你提前取消订阅。订阅可在设置中管理并可随时取消。请参阅我们的隐私政策。");
        notice.setTextSize(12);
        notice.setTextColor(Color.parseColor("#999999"));
        LinearLayout.LayoutParams noticeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        noticeParams.setMargins(0, dp(20), 0, 0);
        notice.setLayoutParams(noticeParams);
        contentLayout.addView(notice);

        mainLayout.addView(contentLayout);
        setContentView(mainLayout);
    }

    /**
     * The 48dp spacer after the title matches the back button's width, so the weight-1 title slot
     * is centred on the bar.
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

        // 返回按钮
        ImageButton backButton = new ImageButton(this);
        backButton.setImageResource(R.drawable.ic_back_button);
        backButton.setBackgroundResource(R.drawable.ripple_effect);
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(
                dp(48), dp(48));
        backButton.setLayoutParams(backParams);
        // Closes this screen without a result; any payment already started continues in its own
        // callbacks.
        backButton.setOnClickListener(v -> finish());
        topBar.addView(backButton);

        // 标题
        TextView title = new TextView(this);
        title.setText("去除广告");
        title.setTextSize(20);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        title.setLayoutParams(titleParams);
        topBar.addView(title);

        // 占位
        View placeholder = new View(this);
        LinearLayout.LayoutParams placeholderParams = new LinearLayout.LayoutParams(
                dp(48), LinearLayout.LayoutParams.MATCH_PARENT);
        placeholder.setLayoutParams(placeholderParams);
        topBar.addView(placeholder);

        return topBar;
    }

    /**
     * The text column has weight 1 and so takes all width left over by the wrap-content price. The
     * white background set here is replaced by selectOption as soon as onCreate calls it.
     */
    private LinearLayout createOptionLayout(String title, String price) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(80)
        );
        layoutParams.setMargins(0, dp(10), 0, dp(10));
        layout.setLayoutParams(layoutParams);
        layout.setPadding(dp(15), 0, dp(15), 0);

        // 创建背景
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(8));
        background.setStroke(dp(1), Color.parseColor("#EEEEEE"));
        layout.setBackground(background);

        // 左侧文本布局
        LinearLayout textLayout = new LinearLayout(this);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setGravity(Gravity.CENTER_VERTICAL);
        textLayout.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1
        ));

        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextSize(16);
        titleView.setTextColor(Color.BLACK);
        textLayout.addView(titleView);

        layout.addView(textLayout);

        // 价格
        TextView priceView = new TextView(this);
        priceView.setText(price);
        priceView.setTextSize(20);
        priceView.setTextColor(Color.RED);
        priceView.setGravity(Gravity.CENTER);
        priceView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));
        layout.addView(priceView);

        return layout;
    }

    /**
     * Builds fresh drawables for both rows on every call rather than changing the old ones. For
     * option 0 or 1 exactly one row gets the orange fill; for any other value both rows stay
     * white.
     */
    private void selectOption(int option) {
        selectedOption = option;

        // 更新选项样式
        GradientDrawable yearBackground = new GradientDrawable();
        yearBackground.setColor(Color.parseColor(option == 0 ? SELECTED_OPTION_COLOR : UNSELECTED_OPTION_COLOR));
        yearBackground.setCornerRadius(dp(8));
        yearBackground.setStroke(dp(1), Color.parseColor("#EEEEEE"));

        GradientDrawable foreverBackground = new GradientDrawable();
        foreverBackground.setColor(Color.parseColor(option == 1 ? SELECTED_OPTION_COLOR : UNSELECTED_OPTION_COLOR));
        foreverBackground.setCornerRadius(dp(8));
        foreverBackground.setStroke(dp(1), Color.parseColor("#EEEEEE"));

        yearOption.setBackground(yearBackground);
        foreverOption.setBackground(foreverBackground);
    }

    private void startPayment() {
        // productName and price are captured here, so the callbacks below use the choice as it was
        // when the button was pressed.
        String productName = selectedOption == 0 ? "去广告一年" : "永久去广告";
        String price = selectedOption == 0 ? 
                String.format("%.2f", yearPrice) : String.format("%.2f", foreverPrice);
        
        // 显示加载提示
        Toast.makeText(this, "正在获取订单信息...", Toast.LENGTH_SHORT).show();
        
        // Asynchronous GET: startPayment returns at once, and onSuccess or onError runs only after
        // the response or failure arrives.
        Forest.get("http://api.pay-service.example/?op=pay_recharge")
            .addQuery("pname", productName)
            .addQuery("price", price)
            .addQuery("from", "android")
            .addQuery("site", "金价网")
            .addQuery("_d", "1")
            .async()
            .onSuccess((data, request, response) -> {
                Log.e("HTTP", "请求参数: productName=" + productName + ", price=" + price);
                Log.e("HTTP", "响应数据: " + data.toString());
                // Any parse error in this block lands in the catch below and shows the order-parse
                // toast; this includes a missing data or orderStr key, which getString rejects.
                try {
                    JSONObject result = new JSONObject(data.toString());
                    String msg = result.optString("msg", "");
                    // optInt falls back to 0, so a response without a success field is handled as
                    // a failure and its msg is shown.
                    int success = result.optInt("success", 0);
                    Log.e("HTTP", "解析结果: success=" + success + ", msg=" + msg);
                    
                    if (success == 1) {
                        // The data field holds JSON encoded as a string, so it is read with
                        // getString and parsed a second time to reach orderStr.
                        String dataStr = result.getString("data");
                        Log.e("HTTP", "解密数据: " + dataStr);
                        JSONObject orderData = new JSONObject(dataStr);
                        String orderStr = orderData.getString("orderStr");
                        Log.e("HTTP", "支付宝订单信息: " + orderStr);
                        
                        // orderStr goes to AlipayHelper unchanged and is later sent back to the
                        // server as orderNo.
                        AlipayHelper.startAlipay(this, orderStr, new AlipayHelper.PayResultCallback() {
                            @Override
                            public void onPaySuccess() {                                
                                // 获取设备唯一ID
                                String deviceId = DeviceIdUtil.getUniqueDeviceId(RemoveAdsActivity.this);
                                try {
                                    JSONObject vipinfo = new JSONObject();
                                    // Unlike productName and price, this reads the selectedOption
                                    // field when the callback runs.
                                    if (selectedOption == 0) {
                                        // 一年会员：当前时间戳 + 31536000秒
                                        long currentTimestamp = System.currentTimeMillis() / 1000;
                                        long expireTimestamp = currentTimestamp + 31536000; // 一年 = 365天 * 24小时 * 60分钟 * 60秒
                                        vipinfo.put("ex_time", expireTimestamp);
                                    } else {
                                        // 永久会员：固定值
                                        vipinfo.put("ex_time", 9999999999L);
                                    }
                                    vipinfo.put("bz", "");    
                                    // 更新VIP信息到用户会话
                                    UserSession.getInstance().updateVipInfo(RemoveAdsActivity.this, vipinfo.toString()); 
                                } catch (Exception e) {
                                    Log.e("RemoveAds", "VIP信息构建失败", e);
                                }
                                // 发送支付结果到服务器
                                Forest.post("http://api.pay-service.example/?op=pay_ok_jinjia")
                                    .addBody("pname", productName)
                                    .addBody("price", price)
                                    .addBody("from", "android")
                                    .addBody("site", "金价网")
                                    .addBody("orderNo", orderStr)
                                    .addBody("device_id", deviceId)
                                    .async()
                                    .onSuccess((resultData, reqq, respp) -> {
                                        Log.e("HTTP", "支付成功通知已发送" + resultData.toString());
                                    })
                                    .execute();

                                Toast.makeText(RemoveAdsActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                                finish();
                            }

                            @Override
                            public void onPayFailed(String reason) {
                                Log.e("HTTP", "支付结果: " + "支付失败 - " + reason);
                                // The failure reason from AlipayHelper is shown as-is and the
                                // screen stays open, so the user can try again.
                                Toast.makeText(RemoveAdsActivity.this, reason, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onPayCancel() {
                                Log.e("HTTP", "支付结果: 支付取消");
                                Toast.makeText(RemoveAdsActivity.this, "支付取消", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        Log.e("HTTP", "获取订单失败: " + msg);
                        // runOnUiThread posts the toast to the main thread from inside the
                        // response callback.
                        runOnUiThread(() -> Toast.makeText(this, "获取订单失败: " + msg, Toast.LENGTH_SHORT).show());
                    }
                } catch (Exception e) {
                    Log.e("HTTP", "订单处理异常: " + e.getMessage(), e);
                    e.printStackTrace();
                    runOnUiThread(() -> Toast.makeText(this, "订单解析失败: " + e.getMessage(), Toast.LENGTH_SHORT).show());
                }
            })
            .onError((error, request, response) -> {
                // Transport failures end here: no order string is obtained, so no payment is
                // started.
                Log.e("HTTP", "网络请求异常: " + error.getMessage(), error);
                error.printStackTrace();
                runOnUiThread(() -> Toast.makeText(this, "获取订单失败: " + error.getMessage(), Toast.LENGTH_SHORT).show());
            })
            .execute();
    }

    /**
     * Converts density-independent pixels to device pixels and truncates the result; for example,
     * dp(25) at density 1.5 gives 37.5, which is returned as 37.
     */
    private int dp(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()
        );
    }

    private void setStatusBarColor() {
        Window window = getWindow();
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor(THEME_COLOR));
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
}
