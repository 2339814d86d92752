/*
 * Shows a table of brand gold and platinum quotes between a themed top bar and the shared bottom
 * navigation. The table is loaded from a JSON endpoint when the page is created and again when the
 * refresh button is pressed. onCreate builds the whole view tree in code and keeps the grid and
 * tip text in fields, so loadData's callbacks can reach them later. On a successful response,
 * clearGridData on the main thread drops the old data rows, and displayBrandData then appends four
 * cells per item after the four header cells that createBrandGrid put first. Tapping any cell of a
 * row opens StoreDetail for that brand.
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
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dtflys.forest.Forest;
import com.dtflys.forest.utils.TypeReference;
import com.obreren.gold.utils.AdHelper;
import com.obreren.gold.utils.BottomNavHelper;
import com.obreren.gold.utils.LogUtils;
import com.obreren.gold.utils.ShareUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 金店列表：品牌的黄金、铂金报价，点击一行打开该品牌的 StoreDetail。
 */
public class StorePage extends BaseActivity {
    /**
     * Assigned in createTopBar; its click starts refreshData.
     */
    private ImageButton btnRefresh;
    private ImageButton btnShare;
    /**
     * Four-column table whose first four children are always the header cells; clearGridData
     * relies on that order.
     */
    private GridLayout gridBrandList;
    /**
     * Tip line between the top bar and the ad container, shown only while refreshData runs.
     */
    private TextView tvTips;

    private final String THEME_COLOR = "#FFA432";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window features are set before setContentView runs, which Android requires for
        // requestWindowFeature.
        setStatusBarColor();

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT));
        mainLayout.setBackgroundColor(Color.parseColor("#F5F5F5"));

        // 顶部导航栏
        mainLayout.addView(createTopBar());

        // 添加刷新提示文本
        tvTips = new TextView(this);
        // refreshData replaces this text; the view is GONE until then, so it takes no space.
        tvTips.setText("刷新中");
        tvTips.setVisibility(View.GONE);
        tvTips.setGravity(Gravity.CENTER);
        tvTips.setPadding(0, 20, 0, 20);
        mainLayout.addView(tvTips);

        // 广告容器
        mainLayout.addView(AdHelper.createAdContainer(this, THEME_COLOR, tvTips.getId()));

        // Height 0 with weight 1 lets the scroll area take whatever height the top bar, tip, ad
        // container and bottom bar leave, keeping the bottom bar at the screen bottom.
        ScrollView scrollView = new ScrollView(this);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0);
        scrollParams.weight = 1.0f;
        scrollView.setLayoutParams(scrollParams);

        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        // This padding is in raw pixels, unlike the dp values used elsewhere.
        contentLayout.setPadding(10, 10, 10, 10);

        // 品牌金店表格
        gridBrandList = createBrandGrid();
        contentLayout.addView(gridBrandList);

        scrollView.addView(contentLayout);
        mainLayout.addView(scrollView);

        // 底部导航栏
        mainLayout.addView(BottomNavHelper.createBottomNav(this, "store"));

        setContentView(mainLayout);

        // First load; later loads come only from the refresh button.
        loadData("http://prices.example/Cache/brand.json");
    }

    /**
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take effect, so the
     * flag is added first.
     */
    private void setStatusBarColor() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor(THEME_COLOR));
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * Lays out the refresh button, title and share button in a 56dp row; the title's width 0 and
     * weight 1 make it fill the space between the two buttons.
     */
    private LinearLayout createTopBar() {
        LinearLayout topBar = new LinearLayout(this);
        topBar.setBackgroundColor(Color.parseColor(THEME_COLOR));
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dpToPx(56)));
        topBar.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));

        // 刷新按钮
        btnRefresh = new ImageButton(this);
        btnRefresh.setImageResource(R.drawable.refresh);
        btnRefresh.setBackgroundColor(Color.TRANSPARENT);
        btnRefresh.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        btnRefresh.setOnClickListener(v -> refreshData());
        topBar.addView(btnRefresh);

        // 标题
        TextView tvTitle = new TextView(this);
        tvTitle.setText("金店");
        tvTitle.setTextSize(20);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setGravity(Gravity.CENTER);
        tvTitle.setLayoutParams(new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        topBar.addView(tvTitle);

        // 分享按钮
        btnShare = new ImageButton(this);
        btnShare.setImageResource(R.drawable.share);
        btnShare.setBackgroundColor(Color.TRANSPARENT);
        btnShare.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        btnShare.setOnClickListener(v -> ShareUtils.shareApp(this));
        topBar.addView(btnShare);

        return topBar;
    }

    /**
     * Converts dp to pixels with the screen density and truncates the result; at density 2.75,
     * 56dp becomes 154px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Only the header row is added here; displayBrandData appends the data rows later, and
     * GridLayout wraps every four children into a new row.
     */
    private GridLayout createBrandGrid() {
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(4);
        GradientDrawable gridBg = new GradientDrawable();
        gridBg.setColor(Color.WHITE);
        gridBg.setCornerRadius(dpToPx(4));
        gridBg.setStroke(1, Color.parseColor("#E0E0E0"));
        grid.setBackground(gridBg);
        grid.setPadding(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));

        // 表头
        String[] headers = {"名称", "黄金价格", "铂金价格", "报价时间"};
        for (int i = 0; i < headers.length; i++) {
            TextView header = new TextView(this);
            header.setText(headers[i]);
            header.setBackgroundColor(Color.parseColor("#EEEEEE"));
            header.setPadding(dpToPx(8), dpToPx(10), dpToPx(8), dpToPx(10));
            header.setTextColor(Color.BLACK);
            header.setTextSize(12);
            header.setGravity(Gravity.CENTER);
            header.setLayoutParams(createCellParams(i));
            grid.addView(header);
        }
        return grid;
    }

    /**
     * Width 0 with a column weight splits the grid width by weight: columns 0 and 3 weigh 1.2 and
     * the others 1.0, so out of a total of 4.4 the name column gets about 27% and each price
     * column about 23%.
     */
    private GridLayout.LayoutParams createCellParams(int column) {
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        // 名称和时间列宽一些
        params.columnSpec = GridLayout.spec(column, 1, column == 0 || column == 3 ? 1.2f : 1.0f);
        params.width = 0;
        return params;
    }

    /**
     * loadData returns as soon as the request is queued, so the text change and the 400 ms hide
     * are scheduled right away.
     */
    private void refreshData() {
        tvTips.setVisibility(View.VISIBLE);
        loadData("http://prices.example/Cache/brand.json");
        tvTips.setText("刷新成功");
        tvTips.postDelayed(() -> tvTips.setVisibility(View.GONE), 400);
    }

    /**
     * Requests the url asynchronously with Forest; its callbacks can run off the main thread, so
     * every view change and toast goes through runOnUiThread.
     */
    private void loadData(String url) {
        LogUtils.d("StorePage", "正在加载数据: " + url);
        Forest.get(url)
            .async()
            .onSuccess((data, request, response) -> {
                try {
                    // data 字段是一段 JSON 文本
                    Map<String, Object> resp = response.get(new TypeReference<Map<String, Object>>() {});
                    // Throws if "data" is missing, is not a String or is not valid JSON; those
                    // failures land in the outer catch and show the format-error toast without
                    // touching the grid.
                    JSONObject json = new JSONObject((String) resp.get("data"));
                    runOnUiThread(() -> {
                        try {
                            // Clearing just before displaying, inside the same UI task, replaces
                            // the old rows in one step, and a failed request leaves the previous
                            // table in place.
                            clearGridData();
                            displayBrandData(json);
                        } catch (JSONException e) {
                            // A missing or non-array "items" value throws here; any rows already
                            // added before the exception stay in the grid.
                            e.printStackTrace();
                            Toast.makeText(this, "数据解析错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(() -> Toast.makeText(this, "数据格式错误", Toast.LENGTH_SHORT).show());
                }
            })
            .onError((ex, request, response) -> runOnUiThread(() ->
                Toast.makeText(this, "网络连接失败", Toast.LENGTH_SHORT).show()))
            .execute();
    }

    // 保留表头（前4个子视图），移除旧的数据行
    private void clearGridData() {
        // With the 4 headers plus 3 brands of 4 cells each there are 16 children, so
        // removeViews(4, 12) leaves only the headers; with 4 or fewer children nothing is removed.
        if (gridBrandList.getChildCount() > 4) {
            gridBrandList.removeViews(4, gridBrandList.getChildCount() - 4);
        }
    }

    private void displayBrandData(JSONObject data) throws JSONException {
        // "items" is required and throws JSONException when absent, but every field of an item is
        // optional: name and dir default to empty and the three quote cells to "--".
        JSONArray items = data.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String dir = item.optString("dir", "");
            String name = item.optString("name", "");
            // Odd indexes (the second, fourth and so on) get a light grey background to stripe the
            // rows.
            int bgColor = i % 2 == 1 ? Color.parseColor("#F9F9F9") : Color.WHITE;
            String[] cells = {name, item.optString("gold", "--"), item.optString("platinum", "--"),
                item.optString("time", "--")};

            // 点击一行打开该品牌的金店详情
            View.OnClickListener clickListener = v -> {
                // dir and name are fresh locals for each item, so each row's listener carries its
                // own brand; StoreDetail receives them as "dir" and "dirname".
                Intent intent = new Intent(StorePage.this, StoreDetail.class);
                intent.putExtra("dir", dir);
                intent.putExtra("dirname", name);
                startActivity(intent);
            };

            // All four cells share the row listener, so a tap anywhere on the row opens the same
            // detail page; the name is blue and left-aligned, the prices red and the time black.
            for (int column = 0; column < cells.length; column++) {
                TextView tv = new TextView(this);
                tv.setText(cells[column]);
                tv.setBackgroundColor(bgColor);
                tv.setPadding(dpToPx(5), dpToPx(10), dpToPx(5), dpToPx(10));
                tv.setGravity(column == 0 ? Gravity.START : Gravity.CENTER);
                tv.setTextSize(12);
                tv.setTextColor(column == 0 ? Color.BLUE : (column == 3 ? Color.BLACK : Color.RED));
                tv.setLayoutParams(createCellParams(column));
                tv.setOnClickListener(clickListener);
                gridBrandList.addView(tv);
            }
        }
    }
}
