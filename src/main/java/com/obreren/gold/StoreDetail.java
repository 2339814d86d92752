/*
 * Builds, in code and without an XML layout, a detail screen for one gold store: a top bar, a 200
 * dp store image, a four-column price table and a bottom navigation row. The store's directory key
 * and display name arrive as Intent extras and are kept in fields. onCreate builds every view,
 * sets the content view, and then starts two independent background loads. One load fetches the
 * store image over HttpURLConnection on a plain thread. The other fetches a JSON price list with
 * Forest, decrypts its AES payload and refills the grid. Both loads touch views only through
 * runOnUiThread.
 */
package com.obreren.gold;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dtflys.forest.Forest;
import com.obreren.gold.utils.AesEncryptionUtil;
import com.obreren.gold.utils.LogUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose fields hold the views that later callbacks update: storeImage for the image
 * thread and gridDataList for the data callback.
 */
public class StoreDetail extends BaseActivity {

    private ImageButton btnBack;//返回按钮
    private TextView tvTitle;//标题
    private ImageButton btnShare;//分享按钮

    private LinearLayout btnMain; // 主界面按钮
    private LinearLayout btnStore; // 金店按钮
    private LinearLayout btnSilver; // 银价按钮
    private LinearLayout btnSetting; // 设置按钮

    private ImageView storeImage;// 金店图片

    // 常量定义
    private final String THEME_COLOR = "#FFA432";

    /**
     * The first four children are always the header cells added in createPriceGrid; clearGridData
     * and the row specs in displayStoreData both rely on this.
     */
    private GridLayout gridDataList; // 用于显示金店价格列表的网格布局

    private TextView tvTips;

    /**
     * dirParam is placed in the price-data URL, and dirNameParam is used as the title and as the
     * store query for the image request; either is null when the extra is missing.
     */
    private String dirParam ;//保存dir参数
    private  String dirNameParam ;//保存dirname参数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because window features cannot be requested after the
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 设置状态栏颜色
        setStatusBarColor();

        //获取传递过来的参数
        Intent intent = getIntent();
        // getStringExtra returns null for an absent key, so both fields can be null from here on.
        dirParam = intent.getStringExtra("dir");
        dirNameParam = intent.getStringExtra("dirname");

        // 创建主容器
        LinearLayout mainContainer = new LinearLayout(this);
        mainContainer.setOrientation(LinearLayout.VERTICAL);
        mainContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        mainContainer.setBackgroundColor(Color.parseColor("#F5F5F5"));

        // 添加顶部标题栏
        mainContainer.addView(createTopBar());

        // The hint sits between the top bar and the scroll area. It starts GONE, so it takes no
        // space until something makes it visible.
        tvTips = new TextView(this);
        tvTips.setText("加载中");
        tvTips.setVisibility(View.GONE);
        tvTips.setGravity(Gravity.CENTER);
        tvTips.setPadding(0, 20, 0, 20);
        mainContainer.addView(tvTips);

        // 添加主要内容区域
        ScrollView scrollView = new ScrollView(this);
        // Height 0 with weight 1 lets the scroll view take all vertical space left after the top
        // bar, the hint and the 56 dp bottom bar.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1.0f));
        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        contentLayout.setPadding(10, 10, 10, 10);

        // 添加金店图片
        storeImage = new ImageView(this);
        // The height is fixed at 200 dp and the width fills the parent. With FIT_CENTER the whole
        // bitmap is scaled to fit inside this box.
        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(200)); // 固定高度
        imgParams.setMargins(0, 0, 0, dpToPx(5)); // 上边距为0，最小下边距
        storeImage.setLayoutParams(imgParams);
        storeImage.setScaleType(ImageView.ScaleType.FIT_CENTER); // 使用fitCenter保持完整图片显示
        storeImage.setAdjustViewBounds(true); // 保持图片原始比例
        contentLayout.addView(storeImage);


        // The grid starts with only its header row; data rows are appended later by
        // displayStoreData on the UI thread.
        gridDataList = createPriceGrid();
        contentLayout.addView(gridDataList);
        scrollView.addView(contentLayout);
        mainContainer.addView(scrollView);

        // 添加底部导航栏
        mainContainer.addView(createBottomNav());

        // 设置内容视图
        setContentView(mainContainer);

        // Both loads run only after setContentView, so the views they update already exist. They
        // are independent and may finish in either order.
        loadStoreImage();
        // The data URL is the directory key followed by "_1.json"; the response is handled
        // asynchronously in loadData.
        loadData("http://api.example/Cache/brand/"+dirParam+"_1.json");
    }
    /**
     * 设置状态栏颜色
     */
    private void setStatusBarColor() {
        Window window = getWindow();
        // setStatusBarColor only has an effect when the window draws the system bar backgrounds,
        // which is why this flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor(THEME_COLOR));
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.parseColor(THEME_COLOR));
    }
    /**
     * 创建顶部标题栏
     */
    private LinearLayout createTopBar(){
        LinearLayout topBar = new LinearLayout(this);
        topBar.setBackgroundColor(Color.parseColor(THEME_COLOR));
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(56))); // 标准高度
        topBar.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));

        // 返回按钮
        btnBack = new ImageButton(this);
        btnBack.setImageResource(R.drawable.ic_back_button);
        btnBack.setBackgroundResource(R.drawable.ripple_effect); // 添加水波纹效果
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(
                dpToPx(48), dpToPx(48)); // 更大的触摸目标
        btnBack.setLayoutParams(backParams);
        // Back simply finishes this activity and returns to whatever started it.
        btnBack.setOnClickListener(v -> finish());
        topBar.addView(btnBack);

        // 标题
        tvTitle = new TextView(this);
        // The title falls back to a fixed label when no dirname extra was passed.
        tvTitle.setText(dirNameParam!=null?dirNameParam:"金店详情");
        tvTitle.setTextSize(20);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        tvTitle.setLayoutParams(titleParams);
        topBar.addView(tvTitle);

        // 分享按钮
        btnShare = new ImageButton(this);
        btnShare.setBackgroundColor(Color.TRANSPARENT);
        btnShare.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        topBar.addView(btnShare);

        return topBar;
    }

    // dp转px辅助方法
    private int dpToPx(int dp) {
        // Converts using the screen density and truncates toward zero; for example, on a density
        // of 2.0, 56 dp becomes 112 px.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * 创建金价网格
     */
    private GridLayout createPriceGrid() {
        GridLayout grid = new GridLayout(this);
        // Four columns, so the four headers fill row 0 and each store later fills exactly one row.
        grid.setColumnCount(4);
        grid.setBackgroundColor(Color.WHITE);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.WHITE); // 设置背景颜色
        gradientDrawable.setCornerRadius(dpToPx(4)); // 设置圆角
        gradientDrawable.setStroke(1, Color.parseColor("#E0E0E0")); // 设置边框
        grid.setBackground(gradientDrawable);
        grid.setPadding(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2)); // 设置内边距

        // 表头
        String[] headers = {"名称", "黄金价格", "铂金价格", "报价时间"};

        for (int i = 0; i < headers.length; i++) {
            TextView header = new TextView(this);
            header.setText(headers[i]);
            header.setBackgroundColor(Color.parseColor("#EEEEEE"));
            header.setPadding(dpToPx(8), dpToPx(10), dpToPx(8), dpToPx(10));
            header.setTextColor(Color.BLACK);
            header.setTextSize(12);
            header.setGravity(Gravity.CENTER); // 所有表头文字居中

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // Width 0 plus a column weight lets GridLayout share the spare width by weight. The
            // weights 1.2, 1, 1 and 1.2 total 4.4, so the name and time columns each get about 27%
            // and each price column about 23%.
            params.columnSpec = GridLayout.spec(i, 1, getColumnWeight(i));
            params.width = 0;
            header.setLayoutParams(params);

            grid.addView(header);
        }



        return grid;
    }

    // 根据列索引返回不同的权重
    private float getColumnWeight(int columnIndex) {
        // Cases fall through: columns 0 and 3 are wider, and 1, 2 and any other index use weight
        // 1.
        switch (columnIndex) {
            case 0: // 品牌名称
            case 3: // 报价时间
                return 1.2f;
            case 1: // 黄金价格
            case 2: // 铂金价格
            default:
                return 1.0f;
        }
    }

    /**
     * 创建底部导航栏
     */
    private LinearLayout createBottomNav() {
        LinearLayout nav = new LinearLayout(this);
        nav.setOrientation(LinearLayout.HORIZONTAL);
        nav.setBackgroundColor(Color.WHITE);
        nav.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(56))); // 更规范的底部导航高度

        // 添加分隔线
        View divider = new View(this);
        divider.setBackgroundColor(Color.parseColor("#E0E0E0"));
        divider.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(1))); // 1dp高的分割线

        // 创建导航按钮
        btnMain = createNavButton(R.drawable.main, "金价", false);
        btnStore = createNavButton(R.drawable.store_on , "金店", true);
        btnSilver = createNavButton(R.drawable.silver, "银价", false);
        btnSetting = createNavButton(R.drawable.setting, "设置", false);

        // 垂直布局容器
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // The 1 dp divider is added before the button row, so it draws as a line along the top
        // edge of the bar.
        container.addView(divider);

        // 按钮行容器
        LinearLayout buttonRow = new LinearLayout(this);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        buttonRow.addView(btnMain);
        buttonRow.addView(btnStore);
        buttonRow.addView(btnSilver);
        buttonRow.addView(btnSetting);

        container.addView(buttonRow);
        return container;
    }

    /**
     * 创建导航按钮
     */
    private LinearLayout createNavButton(int iconRes, String text, boolean isActive) {
        LinearLayout button = new LinearLayout(this);
        button.setOrientation(LinearLayout.VERTICAL);
        button.setGravity(Gravity.CENTER);
        // Zero width with weight 1 gives each of the four tabs an equal quarter of the bar.
        button.setLayoutParams(new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        button.setPadding(0, dpToPx(6), 0, dpToPx(6)); // 上下内边距6dp

        ImageButton btnImage = new ImageButton(this);
        btnImage.setImageResource(iconRes);
        btnImage.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                dpToPx(24), dpToPx(24)); // 24dp图标
        btnImage.setLayoutParams(btnParams);
        // The icon gets the same dispatch as the surrounding container, because an ImageButton
        // handles its own clicks rather than passing them to the parent. Each branch finishes this
        // activity after starting the target, so Back does not return here. The store tab opens
        // StorePage and does not reload this screen.
        btnImage.setOnClickListener(v -> {
            if("金价".equals(text)){
                startActivity(new Intent(StoreDetail.this,MainPage.class));
                finish();
            }else if("银价".equals(text)){
                startActivity(new Intent(StoreDetail.this,SilverPage.class));
                finish();
            }else if ("设置".equals(text)){
                startActivity(new Intent(StoreDetail.this,SettingPage.class));
                finish();
            }else if("金店".equals(text)){
                startActivity(new Intent(StoreDetail.this,StorePage.class));
                finish();
            }
        });

        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(10);

        if (isActive) {
            tv.setTextColor(Color.parseColor(THEME_COLOR));
        } else {
            tv.setTextColor(Color.parseColor("#666666"));
        }

        button.addView(btnImage);
        button.addView(tv);
        // Handles taps on the label or padding area of the tab, with the same text-based dispatch
        // as the icon.
        button.setOnClickListener(v -> {
            if("金价".equals(text)){
                startActivity(new Intent(StoreDetail.this,MainPage.class));
                finish();
            }else if("银价".equals(text)){
                startActivity(new Intent(StoreDetail.this,SilverPage.class));
                finish();
            }else if ("设置".equals(text)){
                startActivity(new Intent(StoreDetail.this,SettingPage.class));
                finish();
            }else if("金店".equals(text)){
                startActivity(new Intent(StoreDetail.this,StorePage.class));
                finish();
            }
        });
        return button;
    }

    /**
     * 加载金店图片
     */
    private void loadStoreImage() {
        // 创建新线程加载图片
        new Thread(() -> {
            try {
                URL url = new URL("https://www.jinjia.com.cn/api/?op=storepic&store="+Uri.encode(dirNameParam));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream returns null when the bytes are not a decodable image; in that case
                // setImageBitmap(null) leaves the view empty and no toast is shown.
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();

                // 更新UI必须在主线程
                runOnUiThread(() -> storeImage.setImageBitmap(bitmap));
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(StoreDetail.this, "图片加载失败", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * 从API加载数据
     */
    private void loadData(String url) {
        LogUtils.d("StoreDetail", "正在加载数据: " + url);

        // The request is asynchronous, and both callbacks post their view work through
        // runOnUiThread so it runs on the main thread whatever thread delivers the response.
        Forest.get(url)
                // 异步执行请求
                .async()
                // 成功回调
                .onSuccess((data, req, response) -> {
                    try {
                        JSONObject json = new JSONObject(data.toString());
                        // getString throws when status or msg is missing; the outer catch then
                        // shows the format-error toast.
                        String status = json.getString("status");
                        String msg = json.getString("msg");

                        // Only status "1" counts as success; any other value shows the server's
                        // msg text as the toast.
                        if ("1".equals(status)) {
                            // 解密 AES 数据
                            String encryptedData = json.getString("data");
                            // The data field is decrypted with a key and IV fixed as string
                            // literals here. A null return is treated as decryption failure below.
                            String decryptedData = AesEncryptionUtil.decrypt(encryptedData,"PLACEHOLDER_KEY_","PLACEHOLDER_IV__");

                            if (decryptedData != null) {
                                JSONObject dataObj = new JSONObject(decryptedData);
                                runOnUiThread(() -> {
                                    try {
                                        // Clearing first lets the method be called again without
                                        // stacking a second copy of the rows under the headers.
                                        clearGridData();
                                        displayStoreData(dataObj);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(StoreDetail.this, "数据解析错误", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                runOnUiThread(() ->
                                        Toast.makeText(StoreDetail.this, "数据解密失败", Toast.LENGTH_SHORT).show());
                            }
                        } else {
                            runOnUiThread(() ->
                                    Toast.makeText(StoreDetail.this, msg, Toast.LENGTH_SHORT).show());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(() ->
                                Toast.makeText(StoreDetail.this, "数据格式错误", Toast.LENGTH_SHORT).show());
                    }
                })
                // 失败回调
                .onError((ex, req, response) -> {
                    ex.printStackTrace();
                    runOnUiThread(() ->
                            Toast.makeText(StoreDetail.this, "网络连接失败", Toast.LENGTH_SHORT).show());
                })
                // 执行请求
                .execute();

    }

    /**
     * 清除网格中的旧数据，保留表头
     */
    private void clearGridData() {
        int childCount = gridDataList.getChildCount();
        // The guard keeps the four headers. For example, with two stores loaded there are 4 + 8 =
        // 12 children, and removeViews(4, 8) leaves only row 0.
        if (childCount > 4) {
            gridDataList.removeViews(4, childCount - 4);
        }
    }

    /**
     * 显示金店数据
     */
    private void displayStoreData(JSONObject dataObj) throws JSONException {
        // Without a store array the grid keeps only its headers and no message is shown.
        if (!dataObj.has("store")) return;

        JSONArray stores = dataObj.getJSONArray("store");
        int storeCount = stores.length();

        for (int i = 0; i < storeCount; i++) {
            JSONObject store = stores.getJSONObject(i);

            // optString falls back to "" for missing fields. A missing gold price therefore still
            // shows the unit suffix, as " 元/克".
            String storeName = store.optString("store_name", "");
            String gold = store.optString("gold", "") + " 元/克";
            String platinum = store.optString("platinum", "") + " 元/克";
            String date = store.optString("date", "");

            // Zebra striping: the first store (i = 0) gives 1 % 2 = 1, so it is white; the second
            // gives 2 % 2 = 0, so it is light grey, and so on.
            int rowBackgroundColor = (i + 1) % 2 == 0
                    ? Color.parseColor("#F0F0F0") : Color.WHITE;

            // 添加行数据
            TextView nameTv = createGridTextView(storeName, rowBackgroundColor, Gravity.START, true);
            // addView gives the child default GridLayout params, which are then edited in place.
            // Row spec i + 1 places stores below header row 0, and the weights match the header
            // columns.
            gridDataList.addView(nameTv);
            GridLayout.LayoutParams storeParams = (GridLayout.LayoutParams) nameTv.getLayoutParams();
            storeParams.rowSpec = GridLayout.spec(i + 1);
            storeParams.columnSpec = GridLayout.spec(0, 1, getColumnWeight(0));
            storeParams.width = 0;

            // Price cells are centred and red, overriding the black set in createGridTextView.
            TextView goldTv = createGridTextView(gold, rowBackgroundColor, Gravity.CENTER, false);
            goldTv.setTextColor(Color.RED);
            gridDataList.addView(goldTv);
            GridLayout.LayoutParams goldParams = (GridLayout.LayoutParams) goldTv.getLayoutParams();
            goldParams.rowSpec = GridLayout.spec(i + 1);
            goldParams.columnSpec = GridLayout.spec(1, 1, getColumnWeight(1));
            goldParams.width = 0;

            TextView platinumTv = createGridTextView(platinum, rowBackgroundColor, Gravity.CENTER, false);
            platinumTv.setTextColor(Color.RED);
            gridDataList.addView(platinumTv);
            GridLayout.LayoutParams platinumParams = (GridLayout.LayoutParams) platinumTv.getLayoutParams();
            platinumParams.rowSpec = GridLayout.spec(i + 1);
            platinumParams.columnSpec = GridLayout.spec(2, 1, getColumnWeight(2));
            platinumParams.width = 0;

            TextView dateTv = createGridTextView(date, rowBackgroundColor, Gravity.CENTER, false);
            gridDataList.addView(dateTv);
            GridLayout.LayoutParams dateParams = (GridLayout.LayoutParams) dateTv.getLayoutParams();
            dateParams.rowSpec = GridLayout.spec(i + 1);
            dateParams.columnSpec = GridLayout.spec(3, 1, getColumnWeight(3));
            dateParams.width = 0;
        }
    }

    /**
     * 创建网格文本视图的辅助方法
     */
    private TextView createGridTextView(String text, int backgroundColor,int gravity ,boolean isNameColumn){
        // Shared style for data cells: the same padding and text size as the headers' body, black
        // text, and a background colour chosen by the caller.
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setBackgroundColor(backgroundColor);
        tv.setPadding(dpToPx(5), dpToPx(10), dpToPx(5), dpToPx(10));
        tv.setGravity(gravity);
        tv.setTextSize(12);
        tv.setTextColor(Color.BLACK);
        // 名称列使用蓝色
        if (isNameColumn){
            tv.setTextColor(Color.BLUE);
        }
        return tv;
    }
}
