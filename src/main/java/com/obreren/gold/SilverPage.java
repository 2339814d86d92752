/*
 * Builds the silver price screen entirely in code and fills its table from a JSON price feed.
 * onCreate stacks a top bar with refresh and share buttons, a hidden status text, an ad container,
 * a weighted scroll area holding a WebView chart and a five-column GridLayout, and the bottom
 * navigation. loadData fetches the feed asynchronously through Forest and parses it into a
 * JSONArray. On the UI thread it then clears old rows, reverses the list and hands up to ten
 * entries to displayDataSection. The grid's first six children, one title and five headers, must
 * stay first because clearGridData removes everything after them.
 */
package com.obreren.gold;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dtflys.forest.Forest;
import com.obreren.gold.utils.AdHelper;
import com.obreren.gold.utils.BottomNavHelper;
import com.obreren.gold.utils.LogUtils;
import com.obreren.gold.utils.ShareUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SilverPage extends BaseActivity {
    private WebView webView;
    private ImageButton btnRefresh;
    private ImageButton btnShare;
    /**
     * Child order is fixed: the title cell, five header cells, then five cells per data row in
     * column order; clearGridData depends on the first six staying in place.
     */
    private GridLayout gridDataList;
    private TextView tvTips;
    
    /**
     * Shared by the status bar, the top bar, the table title and the ad container, so changing it
     * recolors all four together.
     */
    private final String THEME_COLOR = "#FFA432";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Set status bar to theme color
        setStatusBarColor();
        
        // Every view is created in code and setContentView runs only at the end of onCreate, which
        // keeps the earlier requestWindowFeature call valid, since window features must be
        // requested before content is set.
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 
            LinearLayout.LayoutParams.MATCH_PARENT));
        mainLayout.setBackgroundColor(Color.parseColor("#F5F5F5"));
        
        // Top navigation bar
        mainLayout.addView(createTopBar());
        
        // 添加刷新提示文本
        tvTips = new TextView(this);
        tvTips.setText("刷新中");
        tvTips.setVisibility(View.GONE); // 默认隐藏
        tvTips.setGravity(Gravity.CENTER);
        tvTips.setPadding(0, 20, 0, 20);
        // Sits between the top bar and the ad container; no id is assigned to it, so the
        // tvTips.getId() passed to AdHelper below is View.NO_ID.
        mainLayout.addView(tvTips);

        // 在ScrollView之前添加广告容器
        mainLayout.addView(AdHelper.createAdContainer(this, THEME_COLOR, tvTips.getId()));
        
        // ScrollView for content
        ScrollView scrollView = new ScrollView(this);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 
            0);
        // Zero height plus weight 1 lets the scroll area take whatever vertical space remains
        // after the top bar, tips text, ad container and bottom navigation are measured.
        scrollParams.weight = 1.0f;
        scrollView.setLayoutParams(scrollParams);
        
        // Content container
        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 
            LinearLayout.LayoutParams.WRAP_CONTENT));
        contentLayout.setPadding(10, 10, 10, 10);
        
        // 银价K线图
        webView = new WebView(this);
        LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dpToPx(300));
        // The chart keeps a fixed 300 dp height inside the scrollable column, so it scrolls
        // together with the table below it.
        webView.setLayoutParams(webParams);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // The chart page needs JavaScript and DOM storage, and a plain WebViewClient keeps link
        // navigation inside this WebView instead of passing it to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("http://api.pricefeed.example/kline/chat.php?s=rmbsilver&t=d");
        
        contentLayout.addView(webView);
        
        // 价格表格
        gridDataList = createPriceGrid("银价数据");
        contentLayout.addView(gridDataList);
        
        // ScrollView accepts a single direct child, which is why the chart and the table share
        // contentLayout.
        scrollView.addView(contentLayout);
        mainLayout.addView(scrollView);
        
        // Bottom navigation bar
        mainLayout.addView(createBottomNav());
        
        setContentView(mainLayout);

        // Initial fill of the table; refreshData requests the same URL through the same method.
        loadData("http://api.pricefeed.example/kline/?s=rmbsilver&t=d");
    }
    
    private void setStatusBarColor() {
        Window window = getWindow();
        
        // setStatusBarColor only has effect while the window draws system bar backgrounds, so this
        // flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor(THEME_COLOR));
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.parseColor(THEME_COLOR));
    }
    
    private LinearLayout createTopBar() {
        LinearLayout topBar = new LinearLayout(this);
        topBar.setBackgroundColor(Color.parseColor(THEME_COLOR));
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 
            dpToPx(56))); // 标准Material Design工具栏高度
        topBar.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        
        // Left refresh button
        btnRefresh = new ImageButton(this);
        btnRefresh.setImageResource(R.drawable.refresh);
        btnRefresh.setBackgroundColor(Color.TRANSPARENT);
        btnRefresh.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        btnRefresh.setOnClickListener(v -> refreshData());
        topBar.addView(btnRefresh);
        
        // Center title
        TextView tvTitle = new TextView(this);
        tvTitle.setText("银价");
        tvTitle.setTextSize(20);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setGravity(Gravity.CENTER);
        // Zero width with weight 1 makes the title absorb all space left between the two buttons,
        // keeping its text centered between them.
        tvTitle.setLayoutParams(new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        topBar.addView(tvTitle);
        
        // Right share button
        btnShare = new ImageButton(this);
        btnShare.setImageResource(R.drawable.share);
        btnShare.setBackgroundColor(Color.TRANSPARENT);
        btnShare.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        btnShare.setOnClickListener(v -> ShareUtils.shareApp(this));
        topBar.addView(btnShare);
        
        return topBar;
    }
    
    /**
     * Converts by the display density and truncates toward zero: at density 1.5, 5 dp gives 7.5
     * and returns 7, while 56 dp gives exactly 84.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            getResources().getDisplayMetrics());
    }
    
    private GridLayout createPriceGrid(String title) {
        GridLayout grid = new GridLayout(this);
        // Five columns match the five header labels and the five cells displayDataSection adds per
        // row.
        grid.setColumnCount(5);
        grid.setBackgroundColor(Color.WHITE);
        
        // Add card-like border and rounded corners
        GradientDrawable gridBg = new GradientDrawable();
        gridBg.setColor(Color.WHITE);
        gridBg.setCornerRadius(dpToPx(4));
        // The stroke width is in raw pixels, unlike the dp-converted radius and padding around it.
        gridBg.setStroke(1, Color.parseColor("#E0E0E0"));
        grid.setBackground(gridBg);
        grid.setPadding(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));
        
        // Add title
        TextView tvTableTitle = new TextView(this);
        tvTableTitle.setText(" | " + title);
        tvTableTitle.setTextColor(Color.parseColor(THEME_COLOR));
        tvTableTitle.setTextSize(14);
        tvTableTitle.setPadding(dpToPx(10), dpToPx(10), 0, dpToPx(10));
        
        GridLayout.LayoutParams titleParams = new GridLayout.LayoutParams();
        // Spanning all five columns fills row 0, so auto-placement puts the header cells on row 1,
        // which displayDataSection's rowSpec of i + 2 builds on.
        titleParams.columnSpec = GridLayout.spec(0, 5);
        tvTableTitle.setLayoutParams(titleParams);
        grid.addView(tvTableTitle);
        
        // Header cells
        String[] headers = {"收盘价", "最高价", "最低价", "开盘价", "时间"};
        for (int i = 0; i < headers.length; i++) {
            TextView tv = new TextView(this);
            tv.setText(headers[i]);
            tv.setBackgroundColor(Color.parseColor("#EEEEEE"));
            tv.setPadding(dpToPx(8), dpToPx(10), dpToPx(8), dpToPx(10));
            tv.setTextColor(Color.BLACK);
            tv.setTextSize(12);
            tv.setGravity(Gravity.CENTER);
            
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.columnSpec = GridLayout.spec(i, 1, getColumnWeight(i));
            // A zero width leaves the column split to the spec weights, so with equal weights each
            // header takes a fifth of the grid width; data cells repeat this so they line up.
            params.width = 0;
            tv.setLayoutParams(params);
            grid.addView(tv);
        }
        
        return grid;
    }
    
    private LinearLayout createBottomNav() {
        return BottomNavHelper.createBottomNav(this, "silver");
    }
    
    /**
     * loadData returns at once because the request is asynchronous, so the success text is shown
     * and hidden after 400 ms whatever the request's outcome; failures still surface as toasts
     * from loadData.
     */
    private void refreshData() {
        // 显示刷新提示
        tvTips.setVisibility(View.VISIBLE);
        
        // 刷新数据
        loadData("http://api.pricefeed.example/kline/?s=rmbsilver&t=d");
        
        // 短暂显示后隐藏提示
        tvTips.setText("刷新成功");
        // The delayed hide runs on the UI thread through the view's handler.
        tvTips.postDelayed(() -> {
            tvTips.setVisibility(View.GONE);
        }, 400);
    }
    
    private void shareApp() {
        Toast.makeText(this, "分享金价网APP", Toast.LENGTH_SHORT).show();
    }
    
    // 清除价格表格中的数据（保留表头行）
    private void clearGridData() {
        // Six is one title cell plus five header cells. After ten data rows the grid holds 6 + 50
        // = 56 children, and removeViews(6, 50) leaves just the headers; a grid with no data rows
        // is left untouched.
        if (gridDataList.getChildCount() > 6) {
            // 保留前6个元素（标题和表头）
            gridDataList.removeViews(6, gridDataList.getChildCount() - 6);
        }
    }

    private void loadData(String apiUrl) {
        LogUtils.d("SilverPage", "正在加载数据: " + apiUrl);
        
        // The success callback does the JSONArray parse, while every view change and toast is
        // posted through runOnUiThread.
        Forest.get(apiUrl)
            .async()
            .onSuccess((data, request, response) -> {
                try {
                    // A body that is not a JSON array, or a null data object whose toString
                    // throws, is caught below and shown as a format-error toast without touching
                    // the table.
                    JSONArray jsonArray = new JSONArray(data.toString());
                    runOnUiThread(() -> {
                        try {
                            // 清除数据
                            clearGridData();
                            
                            // 处理数据（在主线程中执行UI操作）
                            List<JSONObject> allData = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                allData.add(jsonArray.getJSONObject(i));
                            }
                            
                            // 反转数据顺序
                            Collections.reverse(allData);
                            
                            // 显示数据
                            displayDataSection(allData);
                            
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(this, "数据解析错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(() -> 
                        Toast.makeText(this, "数据格式错误", Toast.LENGTH_SHORT).show()
                    );
                }
            })
            .onError((ex, request, response) -> {
                // Request failures only produce a toast; existing rows stay as they were.
                runOnUiThread(() -> 
                    Toast.makeText(this, "加载失败", Toast.LENGTH_SHORT).show()
                );
            })
            .execute();
    }

    private void displayDataSection(List<JSONObject> data) throws JSONException {
        // At most ten rows are shown; a shorter list is shown in full and an empty list adds
        // nothing.
        int itemCount = Math.min(data.size(), 10);
        
        for (int i = 0; i < itemCount; i++) {
            JSONObject item = data.get(i);
            // optDouble falls back to 0 for a missing or non-numeric field, and String.valueOf
            // renders doubles with a decimal point, so a missing close shows as 0.0 and 25 shows
            // as 25.0.
            String close = String.valueOf(item.optDouble("close", 0));
            String high = String.valueOf(item.optDouble("high", 0));
            String low = String.valueOf(item.optDouble("low", 0));
            String open = String.valueOf(item.optDouble("open", 0));
            // The id field is passed on as a UNIX timestamp in seconds; a missing id becomes 0.
            String time = formatTimeStamp(item.optLong("id", 0));
            
            // Alternate row colors
            int rowColor = (i + 2) % 2 == 0 ? Color.parseColor("#F0F0F0") : Color.WHITE;
            
            // Close price - red text for emphasis
            TextView closeTv = createGridTextView(close, rowColor, Gravity.CENTER, false);
            // Close is the only column recolored after creation; the others keep the black text
            // createGridTextView sets.
            closeTv.setTextColor(Color.RED);
            gridDataList.addView(closeTv);
            // addView gave the cell default GridLayout.LayoutParams, which makes this cast valid,
            // and the fields edited in place are picked up by the layout pass that addView
            // requested. A rowSpec of i + 2 skips the title row and the header row.
            GridLayout.LayoutParams closeParams = (GridLayout.LayoutParams) closeTv.getLayoutParams();
            closeParams.rowSpec = GridLayout.spec(i + 2);
            closeParams.columnSpec = GridLayout.spec(0, 1, getColumnWeight(0));
            closeParams.width = 0;
            
            // High price - regular text
            TextView highTv = createGridTextView(high, rowColor, Gravity.CENTER, false);
            gridDataList.addView(highTv);
            GridLayout.LayoutParams highParams = (GridLayout.LayoutParams) highTv.getLayoutParams();
            highParams.rowSpec = GridLayout.spec(i + 2);
            highParams.columnSpec = GridLayout.spec(1, 1, getColumnWeight(1));
            highParams.width = 0;
             
            // Low price - regular text
            TextView lowTv = createGridTextView(low, rowColor, Gravity.CENTER, false);
            gridDataList.addView(lowTv);
            GridLayout.LayoutParams lowParams = (GridLayout.LayoutParams) lowTv.getLayoutParams();
            lowParams.rowSpec = GridLayout.spec(i + 2);
            lowParams.columnSpec = GridLayout.spec(2, 1, getColumnWeight(2));
            lowParams.width = 0;
            
            // Open price - regular text
            TextView openTv = createGridTextView(open, rowColor, Gravity.CENTER,false);
            gridDataList.addView(openTv);
            GridLayout.LayoutParams openParams = (GridLayout.LayoutParams) openTv.getLayoutParams();
            openParams.rowSpec = GridLayout.spec(i + 2);
            openParams.columnSpec = GridLayout.spec(3, 1, getColumnWeight(3));
            openParams.width = 0;
            
            // Time - regular text
            TextView timeTv = createGridTextView(time, rowColor, Gravity.CENTER, false);
            gridDataList.addView(timeTv);
            GridLayout.LayoutParams timeParams = (GridLayout.LayoutParams) timeTv.getLayoutParams();
            timeParams.rowSpec = GridLayout.spec(i + 2);
            timeParams.columnSpec = GridLayout.spec(4, 1, getColumnWeight(4));
            timeParams.width = 0;
        }
    }
    
    /**
     * Multiplies seconds by 1000 to get milliseconds and formats the result as month-day in the
     * device's default locale and time zone, so the same timestamp can show a different day on
     * devices in different zones; values above Long.MAX_VALUE / 1000 overflow in the
     * multiplication.
     */
    private String formatTimeStamp(long timeStamp) {
        try {
            // 将 UNIX 时间戳转换为 Date 对象
            Date date = new Date(timeStamp * 1000L); // 转换为毫秒
            
            // 格式化为 MM-dd 格式
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd", Locale.getDefault());
            return sdf.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            // Falls back to the raw number if formatting throws.
            return String.valueOf(timeStamp);
        }
    }
    
    /**
     * Text color is set to black before the isNameColumn check so that a true flag can override
     * it; callers can still recolor the view afterwards, as the close cell does.
     */
    private TextView createGridTextView(String text, int backgroundColor, int gravity, boolean isNameColumn) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setBackgroundColor(backgroundColor);
        tv.setPadding(dpToPx(5), dpToPx(10), dpToPx(5), dpToPx(10));
        tv.setGravity(gravity);
        tv.setTextSize(12);
        tv.setTextColor(Color.BLACK);
        if (isNameColumn) {
            tv.setTextColor(Color.BLUE);
        }
        return tv;
    }
    
    /**
     * Every case returns 1.0, so all five columns share the grid width equally; header and data
     * cells both read their weight here, so one edit keeps them aligned.
     */
    private float getColumnWeight(int columnIndex) {
        switch (columnIndex) {
            case 0: return 1.0f; // 收盘价 - take up 1 part width
            case 1: return 1.0f; // 最高价 - take up 1 part width
            case 2: return 1.0f; // 最低价 - take up 1 part width
            case 3: return 1.0f; // 开盘价 - take up 1 part width
            case 4: return 1.0f; // 时间 - take up 1 part width
            default: return 1.0f;
        }
    }
}
