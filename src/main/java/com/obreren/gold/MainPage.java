/*
 * Builds the home screen in code: a themed top bar with refresh and share buttons, a content area
 * holding a status tip, an ad container and a scrolling stack of four price tables, and a shared
 * bottom navigation bar. After the views exist, onCreate starts two asynchronous Forest GETs. One
 * returns JSON whose "data" field is decrypted and parsed into four arrays that fill the tables.
 * The other checks for a newer version. Network callbacks parse off the UI thread and pass every
 * view change through runOnUiThread. Each table keeps its title and five header cells as its first
 * six children, and clearGridData relies on that to drop old rows before a refill. Tapping a row
 * opens MainDetail with that row's values, paired with an interstitial ad, while the isAdShowing
 * flag ignores further taps.
 */
package com.obreren.gold;

import android.app.AlertDialog;
import android.content.Intent;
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
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dtflys.forest.Forest;
import com.obreren.gold.dialog.PrivacyPolicyDialog;
import com.obreren.gold.utils.AdHelper;
import com.obreren.gold.utils.AesEncryptionUtil;
import com.obreren.gold.utils.BottomNavHelper;
import com.obreren.gold.utils.LogUtils;
import com.obreren.gold.utils.ShareUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainPage extends BaseActivity {

    /**
     * Shared accent colour for the status bar, top bar, table titles and ad container, and for the
     * price column in the Hong Kong and bank tables.
     */
    private static final String THEME_COLOR = "#FFA432";
    /**
     * Set true by a row tap and set false only inside the completion callback handed to
     * AdHelper.showInterstitialAd. While it is true, taps on every row of all four tables are
     * ignored.
     */
    private boolean isAdShowing = false;

    /**
     * Kept as fields so that clearGridData and the display methods can refill the same tables on
     * each load. The order is domestic, international, Hong Kong, then bank, matching the "gn",
     * "gj", "hk" and "yh" keys in the decrypted data.
     */
    private GridLayout gridGnjj,gridGjjj,gridHkjj,gridYhjj;
    private ImageButton btnRefresh,btnShare;
    /**
     * Hidden until refreshData shows it. Its generated id is also the anchor that places the ad
     * container below it.
     */
    private TextView tvTips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 标记已同意隐私政策
        GoldApplication.getInstance().setPrivacyAgreed(true);


        // requestWindowFeature must run before setContentView further down; called after content
        // is added, the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setStatusBarColor();

        // 主布局
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The root stacks three children vertically: the top bar at a fixed height, the weighted
        // content area, and the bottom navigation bar.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);
        layout.setBackgroundColor(Color.parseColor("#F5F5F5"));

        // 顶部导航栏
        layout.addView(createTopBar());

        // 内容区域
        RelativeLayout contentContainer = new RelativeLayout(this);
        // A height of 0 with weight 1.0 makes the content area take exactly the vertical space
        // left between the top bar and the bottom navigation bar.
        contentContainer.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1.0f));

        tvTips = new TextView(this);
        // A generated id lets views in this RelativeLayout refer to the tip, since it has no XML
        // id.
        tvTips.setId(View.generateViewId());
        tvTips.setText("刷新中");
        tvTips.setVisibility(View.GONE);
        tvTips.setGravity(Gravity.CENTER);
        tvTips.setPadding(0, 20, 0, 20);
        RelativeLayout.LayoutParams tipsParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tvTips.setLayoutParams(tipsParams);
        contentContainer.addView(tvTips);


        // 广告容器（位于提示文字下方）
        FrameLayout adContainer = AdHelper.createAdContainer(this, THEME_COLOR, tvTips.getId());
        contentContainer.addView(adContainer);

        // 分类列表
        ScrollView scrollView = new ScrollView(this);
        RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Without this rule the scroll view would sit at the top of the RelativeLayout and overlap
        // the tip and the ad.
        scrollParams.addRule(RelativeLayout.BELOW, adContainer.getId());
        scrollView.setLayoutParams(scrollParams);

        LinearLayout gridLayout = new LinearLayout(this);
        gridLayout.setOrientation(LinearLayout.VERTICAL);
        gridLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        gridLayout.setPadding(10, 10, 10, 10);

        // 创建各个表格并设置边距
        gridGnjj = createPriceGrid("国内金价");
        gridGjjj = createPriceGrid("国际金价");
        gridHkjj = createPriceGrid("香港金价");
        gridYhjj = createPriceGrid("银行金价");

        // 为前三个网格添加下边距
        int marginBottom = 15;
        // This has an effect only because createPriceGrid already attached
        // LinearLayout.LayoutParams, which are MarginLayoutParams. Otherwise addMarginToView does
        // nothing.
        addMarginToView(gridGnjj, 0, 0, 0, marginBottom);
        addMarginToView(gridGjjj, 0, 0, 0, marginBottom);
        addMarginToView(gridHkjj, 0, 0, 0, marginBottom);

        // 将所有网格添加到布局中
        gridLayout.addView(gridGnjj);
        gridLayout.addView(gridGjjj);
        gridLayout.addView(gridHkjj);
        gridLayout.addView(gridYhjj);

        // A ScrollView takes a single direct child, so the four tables are wrapped in one vertical
        // LinearLayout.
        scrollView.addView(gridLayout);
        contentContainer.addView(scrollView);

        layout.addView(contentContainer);
        // 底部导航栏（调用共享工具类）
        layout.addView(createBottomNav());


        setContentView(layout);

        // The first load uses the cached home endpoint. refreshData later uses a different
        // endpoint for the same parsing path.
        loadData("http://api.goldprice.example/Cache/home.json");
        // Runs concurrently with the data load, because both only queue asynchronous requests and
        // return.
        checkUpdate();

        // 预加载插屏广告
        AdHelper.preloadInterstitialAd(this);

    }

    /**
     * 显示隐私政策对话框
     */
    private void showPrivacyPolicyDialog() {
        // Accepting leaves the screen unchanged. Only a refusal acts, by finishing the activity.
        new PrivacyPolicyDialog(this, new PrivacyPolicyDialog.OnPrivacyResponseListener() {
            @Override
            public void onAgree() {
            }

            @Override
            public void onDisagree() {
                finish(); // 不同意隐私政策则退出
            }
        }).show();
    }

    /**
     * 设置状态栏颜色与顶部导航栏一致
     */
    private void setStatusBarColor() {
        Window window = getWindow();

        // 允许Window绘制状态栏背景
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor(THEME_COLOR));

        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // 使状态栏背景色生效
        window.setStatusBarColor(Color.parseColor(THEME_COLOR));
    }

    /**
     * 为视图添加边距的辅助方法
     */
    private void addMarginToView(View view, int left, int top, int right, int bottom) {
        // instanceof is false for null too, so a view with no layout params yet, or with params
        // lacking margins, is left unchanged. Params must be set before this call.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.setMargins(left, top, right, bottom);
            // Requests a new layout so the new margins apply even if the view has already been
            // measured.
            view.requestLayout();
        }
    }

    /**
     * A fixed 56dp horizontal bar: refresh button, a title stretched by weight, then the share
     * button.
     */
    private LinearLayout createTopBar() {
        LinearLayout topBar = new LinearLayout(this);
        topBar.setBackgroundColor(Color.parseColor(THEME_COLOR));
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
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
        TextView title = new TextView(this);
        title.setText("金价网");
        title.setTextSize(20);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        // Width 0 with weight 1.0 gives the title all space between the two buttons, so the
        // centred text sits between them.
        title.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1.0f));
        topBar.addView(title);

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
     * applyDimension multiplies by the screen density and the cast truncates. For example, 56dp at
     * density 2.75 gives 154px, and 4dp at density 1.5 gives 6px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Returns a five-column table with exactly six children: a title spanning row 0 and five
     * header cells in row 1. clearGridData and the data rows, which start at row 2, depend on that
     * count and those rows.
     */
    private GridLayout createPriceGrid(String title) {
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(5);
        // Layout params before the grid is added, so that addMarginToView can set its margin.
        grid.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // 设置白色背景和圆角半径
        grid.setBackgroundColor(Color.WHITE);
        // This drawable replaces the plain white colour set just above, adding 4dp rounded corners
        // and a 1px grey border.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.WHITE);
        drawable.setCornerRadius(dpToPx(4)); // 圆角半径4dp
        drawable.setStroke(1, Color.parseColor("#E0E0E0")); // 边框
        grid.setBackground(drawable);

        grid.setPadding(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));

        TextView tvTitle = new TextView(this);
        tvTitle.setText(" | " + title);
        tvTitle.setTextColor(Color.parseColor(THEME_COLOR));
        tvTitle.setTextSize(14);
        tvTitle.setPadding(dpToPx(10), dpToPx(10), 0, dpToPx(10));
        GridLayout.LayoutParams titleParams = new GridLayout.LayoutParams();
        // Spanning all five columns fills row 0 completely, so GridLayout's automatic placement
        // puts the headers on row 1.
        titleParams.columnSpec = GridLayout.spec(0, 5);
        tvTitle.setLayoutParams(titleParams);
        grid.addView(tvTitle);

        String[] headers;
        // The header set must match the column order used by the matching display method: Hong
        // Kong ends with the opening price, bank ends with the sell price, and the other two put
        // the change percentage in column 2.
        if ("香港金价".equals(title)) {
            headers = new String[]{"名称", "现价", "最高价", "最低价", "开盘价"};
        } else if ("银行金价".equals(title)) {
            headers = new String[]{"名称", "现价", "最高价", "最低价", "卖出价"};
        } else {
            headers = new String[]{"名称", "现价", "涨跌", "最高价", "最低价"};
        }

        for (int i = 0; i < headers.length; i++) {
            TextView header = new TextView(this);
            header.setText(headers[i]);
            header.setBackgroundColor(Color.parseColor("#EEEEEE"));
            header.setPadding(dpToPx(8), dpToPx(10), dpToPx(8), dpToPx(10));
            header.setTextColor(Color.BLACK);
            header.setTextSize(12);
            header.setGravity(Gravity.CENTER);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // Width 0 plus a column weight makes the columns share the width by weight. Weights
            // 1.4, 1.2, 1, 1, 1 sum to 5.6, so the name column gets 1.4/5.6 = 25%.
            params.columnSpec = GridLayout.spec(i, 1, getColumnWeight(i));
            params.width = 0;
            header.setLayoutParams(params);
            grid.addView(header);
        }

        return grid;
    }

    private LinearLayout createBottomNav() {
        // The "main" argument is passed to the shared helper that builds the bar.
        return BottomNavHelper.createBottomNav(this, "main");
    }


    /**
     * loadData and checkUpdate only queue asynchronous requests and return. The tip is therefore
     * relabelled at once and hidden 400 ms later, whatever the request outcome.
     */
    private void refreshData() {
        tvTips.setVisibility(View.VISIBLE);
        // Uses a different endpoint from onCreate, but the reply goes through the same status
        // check, decryption and table refill.
        loadData("http://api.goldprice.example/index.php?m=app&mi=2&cache=2");
        checkUpdate();
        tvTips.setText("刷新成功");
        tvTips.postDelayed(() -> tvTips.setVisibility(View.GONE), 400);

    }

    private void shareApp() {
        Toast.makeText(this, "分享金价网APP", Toast.LENGTH_SHORT).show();
    }

    /**
     * Success path: parse the body, require status "1", decrypt the "data" string, parse it as
     * JSON, then clear and refill all four tables on the UI thread. Any other status shows the
     * server's msg. A parse failure shows a format-error toast, and a transport error shows a
     * connection-failure toast.
     */
    private void loadData(String url) {
        LogUtils.d("MainPage", "正在加载数据: " + url);
        Forest.get(url)
                .async()
                .onSuccess((body, req, res) -> {
                    try {
                        JSONObject root = new JSONObject(body.toString());
                        // getString throws JSONException when a key is absent, so a reply without
                        // status or msg ends in the outer catch and its format-error toast.
                        String status = root.getString("status");
                        String msg = root.getString("msg");

                        if ("1".equals(status)) {
                            String dataStr = root.getString("data");
                            // A null result is treated as a decryption failure in the else branch
                            // below.
                            String decrypted = AesEncryptionUtil.decrypt(dataStr, "AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER");

                            if (decrypted != null) {
                                JSONObject data = new JSONObject(decrypted);
                                // Views may only be changed on the main thread, and this callback
                                // is not assumed to run there, so all table updates are posted to
                                // it.
                                runOnUiThread(() -> {
                                    try {
                                        // Clearing first keeps rows from piling up across
                                        // refreshes. If a later section throws, the sections
                                        // already filled stay visible and the toast below is
                                        // shown.
                                        clearGridData();
                                        // Domestic and international share one layout and
                                        // colouring. The Hong Kong and bank tables have their own
                                        // methods because their columns differ.
                                        displayDataSection(data, "gn", gridGnjj);
                                        displayDataSection(data, "gj", gridGjjj);
                                        displayDataSectionHk(data, "hk", gridHkjj);
                                        displayDataSectionYh(data, "yh", gridYhjj);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(this, "数据解析错误", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                runOnUiThread(() -> Toast.makeText(this, "数据解密失败", Toast.LENGTH_SHORT).show());
                            }
                        } else {
                            // status and msg are read before the status check, so msg is already
                            // available for this branch.
                            runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(() -> Toast.makeText(this, "数据格式错误", Toast.LENGTH_SHORT).show());
                    }
                })
                .onError((ex, req, res) -> {
                    ex.printStackTrace();
                    runOnUiThread(() -> Toast.makeText(this, "网络连接失败", Toast.LENGTH_SHORT).show());
                })
                .execute();
    }

    /**
     * Reads "up" and "down" from the version reply. Any "up" other than the literal string "1.0"
     * counts as newer: "1.1" and "1.0.0" both trigger the dialog, and the https prefix test must
     * pass as well.
     */
    private void checkUpdate() {
        Forest.get("http://api.goldprice.example/Cache/up.json")
                .async()
                .onSuccess((body, req, res) -> {
                    try {
                        JSONObject json = new JSONObject(body.toString());
                        // getString throws if either key is missing. The catch below then only
                        // prints the stack trace and no dialog appears.
                        String up = json.getString("up");
                        String down = json.getString("down");

                        // The reply comes over cleartext, so only an https download is offered.
                        if (!"1.0".equals(up) && !down.isEmpty() && down.startsWith("https://")) {
                            // Once shown, the dialog closes this screen in every case: confirm
                            // opens the link and finishes, cancel finishes, and any dismissal also
                            // triggers finish through the dismiss listener.
                            runOnUiThread(() -> new AlertDialog.Builder(this)
                                    .setTitle("有更新")
                                    .setMessage("有更新，请前往下载页面下载最新版本")
                                    .setPositiveButton("确定", (dialog, which) -> {
                                        // ACTION_VIEW with the https URI hands the link to
                                        // whichever app handles web links. finish then closes this
                                        // activity.
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(down)));
                                        finish();
                                    })
                                    .setNegativeButton("取消", (dialog, which) -> finish())
                                    .setOnDismissListener(dialog -> finish())
                                    .show());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                })
                .execute();
    }

    // 保留标题和表头（前6个子视图），移除旧的数据行
    private void clearGridData() {
        // Six is one title plus five headers. For example, a table with three data rows has 6 +
        // 3×5 = 21 children, and removeViews(6, 15) leaves only the title and headers.
        if (gridGnjj.getChildCount() > 6) {
            gridGnjj.removeViews(6, gridGnjj.getChildCount() - 6);
        }
        if (gridGjjj.getChildCount() > 6) {
            gridGjjj.removeViews(6, gridGjjj.getChildCount() - 6);
        }
        if (gridHkjj.getChildCount() > 6) {
            gridHkjj.removeViews(6, gridHkjj.getChildCount() - 6);
        }
        if (gridYhjj.getChildCount() > 6) {
            gridYhjj.removeViews(6, gridYhjj.getChildCount() - 6);
        }
    }

    /**
     * Fills the domestic and international tables. A missing section key leaves the table with
     * headers only. Item i goes to grid row i + 2, since rows 0 and 1 hold the title and headers.
     * Each row gets five cells that share one click listener.
     */
    private void displayDataSection(JSONObject data, String sectionKey, GridLayout grid) throws JSONException {
        if (!data.has(sectionKey)) return;

        // getJSONArray and getJSONObject throw when the value has the wrong type. The exception
        // reaches the caller's catch inside runOnUiThread in loadData.
        JSONArray items = data.getJSONArray(sectionKey);
        int itemCount = items.length();

        for (int i = 0; i < itemCount; i++) {
            final JSONObject item = items.getJSONObject(i);
            // optString returns the given default, so a missing field shows an empty cell instead
            // of aborting the row.
            final String dir = item.optString("dir", "");
            final String dirname = item.optString("title", "");
            final String price = item.optString("price", "");
            final String changepercent = item.optString("changepercent", "");
            final String maxprice = item.optString("maxprice", "");
            final String minprice = item.optString("minprice", "");
            // Item 0 goes to row 2 and is white; item 1 goes to row 3 and gets the grey
            // background, because odd row numbers are grey.
            final int rowIndex = i + 2;
            final int bgColor = rowIndex % 2 != 0 ? Color.parseColor("#F0F0F0") : Color.WHITE;

            TextView tvTitle = createGridTextView(dirname, bgColor, Gravity.START, true);
            grid.addView(tvTitle);
            // addView without explicit params attaches GridLayout's default LayoutParams, so the
            // cast holds. The fields are then changed in place on that same attached object.
            GridLayout.LayoutParams titleParams = (GridLayout.LayoutParams) tvTitle.getLayoutParams();
            titleParams.rowSpec = GridLayout.spec(rowIndex);
            titleParams.columnSpec = GridLayout.spec(0, 1, getColumnWeight(0));
            // Width 0 lets the column weight alone decide the cell width, keeping data cells
            // aligned with the header cells.
            titleParams.width = 0;

            TextView tvPrice = createGridTextView(price, bgColor, Gravity.CENTER, false);
            grid.addView(tvPrice);
            GridLayout.LayoutParams priceParams = (GridLayout.LayoutParams) tvPrice.getLayoutParams();
            priceParams.rowSpec = GridLayout.spec(rowIndex);
            priceParams.columnSpec = GridLayout.spec(1, 1, getColumnWeight(1));
            priceParams.width = 0;

            TextView tvChange = createGridTextView(changepercent, bgColor, Gravity.CENTER, false);
            grid.addView(tvChange);
            GridLayout.LayoutParams changeParams = (GridLayout.LayoutParams) tvChange.getLayoutParams();
            changeParams.rowSpec = GridLayout.spec(rowIndex);
            changeParams.columnSpec = GridLayout.spec(2, 1, getColumnWeight(2));
            changeParams.width = 0;

            // Any "-" anywhere in the text selects green for both the change and price cells.
            // Everything else is red, including "0" and an empty string.
            if (changepercent.contains("-")) {
                tvChange.setTextColor(Color.parseColor("#45952D")); // Its green for decline
                tvPrice.setTextColor(Color.parseColor("#45952D"));
            } else {
                tvChange.setTextColor(Color.RED); // Its red for increase
                tvPrice.setTextColor(Color.RED);

            }

            // Add percentage sign and positive sign if not already present
            if (!tvChange.getText().toString().contains("%")) {
                // For example, "0.35" becomes "0.35%". An empty value becomes "%", and because it
                // is red it becomes "+%" below.
                tvChange.setText(tvChange.getText() + "%");
            }
            // The red colour chosen above serves as the non-negative marker. The "%" step runs
            // first, so "0.35" ends as "+0.35%".
            if (tvChange.getCurrentTextColor() == Color.RED && !tvChange.getText().toString().contains("+")) {
                tvChange.setText("+" + tvChange.getText());
            }

            TextView tvMax = createGridTextView(maxprice, bgColor, Gravity.CENTER, false);
            grid.addView(tvMax);
            GridLayout.LayoutParams maxParams = (GridLayout.LayoutParams) tvMax.getLayoutParams();
            maxParams.rowSpec = GridLayout.spec(rowIndex);
            maxParams.columnSpec = GridLayout.spec(3, 1, getColumnWeight(3));
            maxParams.width = 0;

            TextView tvMin = createGridTextView(minprice, bgColor, Gravity.CENTER, false);
            grid.addView(tvMin);
            GridLayout.LayoutParams minParams = (GridLayout.LayoutParams) tvMin.getLayoutParams();
            minParams.rowSpec = GridLayout.spec(rowIndex);
            minParams.columnSpec = GridLayout.spec(4, 1, getColumnWeight(4));
            minParams.width = 0;

            // 设置点击监听（带防重复点击机制）
            View.OnClickListener clickListener = v -> {
                if (!isAdShowing) {
                    isAdShowing = true;

                    // 先跳转详情页
                    Intent intent = new Intent(MainPage.this, MainDetail.class);
                    intent.putExtra("dir", dir);
                    intent.putExtra("dirname", dirname);
                    intent.putExtra("price", price);
                    intent.putExtra("change", changepercent);
                    intent.putExtra("maxPrice", maxprice);
                    intent.putExtra("minPrice", minprice);
                    // "gn_gj" marks the row as coming from one of the first two tables. MainDetail
                    // receives the raw cell strings, without the "%" or "+" added to the change
                    // cell.
                    intent.putExtra("dataType", "gn_gj");
                    // CLEAR_TOP with SINGLE_TOP reuses an existing MainDetail instance in the
                    // task, clearing any activities above it, instead of stacking a new copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);

                    // 显示插屏广告（使用共享工具类）
                    AdHelper.showInterstitialAd(MainPage.this, () -> isAdShowing = false);
                }
            };

            // 为所有列添加相同的点击事件
            tvTitle.setOnClickListener(clickListener);
            tvPrice.setOnClickListener(clickListener);
            tvChange.setOnClickListener(clickListener);
            tvMax.setOnClickListener(clickListener);
            tvMin.setOnClickListener(clickListener);
        }
    }

    /**
     * Fills the Hong Kong table with columns name, price, high, low and opening price, matching
     * its headers. The price uses the theme colour and gets no sign or percent formatting.
     */
    private void displayDataSectionHk(JSONObject data, String sectionKey, GridLayout grid) throws JSONException {
        if (!data.has(sectionKey)) return;

        JSONArray items = data.getJSONArray(sectionKey);
        int itemCount = items.length();

        for (int i = 0; i < itemCount; i++) {
            final JSONObject item = items.getJSONObject(i);
            final String dir = item.optString("dir", "");
            final String dirname = item.optString("title", "");
            final String price = item.optString("price", "");
            final String maxprice = item.optString("maxprice", "");
            final String minprice = item.optString("minprice", "");
            final String openingprice = item.optString("openingprice", "");
            final int rowIndex = i + 2;
            final int bgColor = rowIndex % 2 != 0 ? Color.parseColor("#F0F0F0") : Color.WHITE;

            TextView tvTitle = createGridTextView(dirname, bgColor, Gravity.START, true);
            grid.addView(tvTitle);
            GridLayout.LayoutParams titleParams = (GridLayout.LayoutParams) tvTitle.getLayoutParams();
            titleParams.rowSpec = GridLayout.spec(rowIndex);
            titleParams.columnSpec = GridLayout.spec(0, 1, getColumnWeight(0));
            titleParams.width = 0;

            TextView tvPrice = createGridTextView(price, bgColor, Gravity.CENTER, false);
            tvPrice.setTextColor(Color.parseColor(THEME_COLOR));
            grid.addView(tvPrice);
            GridLayout.LayoutParams priceParams = (GridLayout.LayoutParams) tvPrice.getLayoutParams();
            priceParams.rowSpec = GridLayout.spec(rowIndex);
            priceParams.columnSpec = GridLayout.spec(1, 1, getColumnWeight(1));
            priceParams.width = 0;

            TextView tvMax = createGridTextView(maxprice, bgColor, Gravity.CENTER, false);
            grid.addView(tvMax);
            GridLayout.LayoutParams maxParams = (GridLayout.LayoutParams) tvMax.getLayoutParams();
            maxParams.rowSpec = GridLayout.spec(rowIndex);
            maxParams.columnSpec = GridLayout.spec(2, 1, getColumnWeight(2));
            maxParams.width = 0;

            TextView tvMin = createGridTextView(minprice, bgColor, Gravity.CENTER, false);
            grid.addView(tvMin);
            GridLayout.LayoutParams minParams = (GridLayout.LayoutParams) tvMin.getLayoutParams();
            minParams.rowSpec = GridLayout.spec(rowIndex);
            minParams.columnSpec = GridLayout.spec(3, 1, getColumnWeight(3));
            minParams.width = 0;

            TextView tvOpening = createGridTextView(openingprice, bgColor, Gravity.CENTER, false);
            grid.addView(tvOpening);
            GridLayout.LayoutParams openingParams = (GridLayout.LayoutParams) tvOpening.getLayoutParams();
            openingParams.rowSpec = GridLayout.spec(rowIndex);
            openingParams.columnSpec = GridLayout.spec(4, 1, getColumnWeight(4));
            openingParams.width = 0;

            // 设置点击监听（带防重复点击机制）
            View.OnClickListener clickListener = v -> {
                if (!isAdShowing) {
                    isAdShowing = true;

                    // 显示插屏广告
                    AdHelper.showInterstitialAd(MainPage.this, () -> {
                        isAdShowing = false;

                        // 广告关闭后跳转MainDetail
                        Intent intent = new Intent(MainPage.this, MainDetail.class);
                        intent.putExtra("dir", dir);
                        intent.putExtra("dirname", dirname);
                        intent.putExtra("price", price);
                        intent.putExtra("maxPrice", maxprice);
                        intent.putExtra("minPrice", minprice);
                        // The opening price travels under the "change" key. dataType "hk" marks
                        // the row as a Hong Kong entry.
                        intent.putExtra("change", openingprice);
                        intent.putExtra("dataType", "hk");
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        isAdShowing = false;
                    });
                }
            };
            // 为所有列添加相同的点击事件
            tvTitle.setOnClickListener(clickListener);
            tvPrice.setOnClickListener(clickListener);
            tvMax.setOnClickListener(clickListener);
            tvMin.setOnClickListener(clickListener);
            tvOpening.setOnClickListener(clickListener); // 添加开盘价的点击事件
        }
    }

    /**
     * Fills the bank table. The price column shows "midprice" and the fifth column shows
     * "sellprice". Otherwise the layout and tap flow match the Hong Kong table.
     */
    private void displayDataSectionYh(JSONObject data, String sectionKey, GridLayout grid) throws JSONException {
        if (!data.has(sectionKey)) return;

        JSONArray items = data.getJSONArray(sectionKey);
        int itemCount = items.length();

        for (int i = 0; i < itemCount; i++) {
            final JSONObject item = items.getJSONObject(i);
            final String dir = item.optString("dir", "");
            final String dirname = item.optString("title", "");
            final String price = item.optString("midprice", ""); // 使用midprice作为现价
            final String maxprice = item.optString("maxprice", "");
            final String minprice = item.optString("minprice", "");
            final String sellprice = item.optString("sellprice", ""); // 使用sellprice作为第五列
            final int rowIndex = i + 2;
            final int bgColor = rowIndex % 2 != 0 ? Color.parseColor("#F0F0F0") : Color.WHITE;

            TextView tvTitle = createGridTextView(dirname, bgColor, Gravity.START, true);
            grid.addView(tvTitle);
            GridLayout.LayoutParams titleParams = (GridLayout.LayoutParams) tvTitle.getLayoutParams();
            titleParams.rowSpec = GridLayout.spec(rowIndex);
            titleParams.columnSpec = GridLayout.spec(0, 1, getColumnWeight(0));
            titleParams.width = 0;

            TextView tvPrice = createGridTextView(price, bgColor, Gravity.CENTER, false);
            tvPrice.setTextColor(Color.parseColor(THEME_COLOR));
            grid.addView(tvPrice);
            GridLayout.LayoutParams priceParams = (GridLayout.LayoutParams) tvPrice.getLayoutParams();
            priceParams.rowSpec = GridLayout.spec(rowIndex);
            priceParams.columnSpec = GridLayout.spec(1, 1, getColumnWeight(1));
            priceParams.width = 0;

            TextView tvMax = createGridTextView(maxprice, bgColor, Gravity.CENTER, false);
            grid.addView(tvMax);
            GridLayout.LayoutParams maxParams = (GridLayout.LayoutParams) tvMax.getLayoutParams();
            maxParams.rowSpec = GridLayout.spec(rowIndex);
            maxParams.columnSpec = GridLayout.spec(2, 1, getColumnWeight(2));
            maxParams.width = 0;

            TextView tvMin = createGridTextView(minprice, bgColor, Gravity.CENTER, false);
            grid.addView(tvMin);
            GridLayout.LayoutParams minParams = (GridLayout.LayoutParams) tvMin.getLayoutParams();
            minParams.rowSpec = GridLayout.spec(rowIndex);
            minParams.columnSpec = GridLayout.spec(3, 1, getColumnWeight(3));
            minParams.width = 0;

            TextView tvSell = createGridTextView(sellprice, bgColor, Gravity.CENTER, false);
            grid.addView(tvSell);
            GridLayout.LayoutParams sellParams = (GridLayout.LayoutParams) tvSell.getLayoutParams();
            sellParams.rowSpec = GridLayout.spec(rowIndex);
            sellParams.columnSpec = GridLayout.spec(4, 1, getColumnWeight(4));
            sellParams.width = 0;

            // 设置点击监听（带防重复点击机制）
            View.OnClickListener clickListener = v -> {
                if (!isAdShowing) {
                    isAdShowing = true;

                    // 显示插屏广告
                    AdHelper.showInterstitialAd(MainPage.this, () -> {
                        isAdShowing = false;

                        // 广告关闭后跳转MainDetail
                        Intent intent = new Intent(MainPage.this, MainDetail.class);
                        intent.putExtra("dir", dir);
                        intent.putExtra("dirname", dirname);
                        intent.putExtra("price", price);
                        intent.putExtra("maxPrice", maxprice);
                        intent.putExtra("minPrice", minprice);
                        // The sell price is sent under the "change" key, with dataType "yh"
                        // marking the row as a bank entry.
                        intent.putExtra("change", sellprice);
                        intent.putExtra("dataType", "yh");
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        isAdShowing = false;
                    });
                }
            };

            // 为所有列添加相同的点击事件
            tvTitle.setOnClickListener(clickListener);
            tvPrice.setOnClickListener(clickListener);
            tvMax.setOnClickListener(clickListener);
            tvMin.setOnClickListener(clickListener);
            tvSell.setOnClickListener(clickListener); // 添加卖出价的点击事件
        }
    }


    /**
     * Builds one data cell with shared padding and size. Text is black, or blue for the name
     * column, and callers may override the colour afterwards, as the price cells do.
     */
    private TextView createGridTextView(String text, int backgroundColor, int gravity, boolean isNameColumn) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setBackgroundColor(backgroundColor);
        textView.setPadding(dpToPx(5), dpToPx(10), dpToPx(5), dpToPx(10));
        textView.setGravity(gravity);
        textView.setTextSize(12);
        textView.setTextColor(Color.BLACK);
        if (isNameColumn) {
            textView.setTextColor(Color.BLUE); // 名称列使用蓝色
        }
        return textView;
    }

    /**
     * Weights shared by header and data cells, so both line up. Index 0 is the widest at 1.4, and
     * any index outside 0–4 falls back to 1.0, the same as columns 2 to 4.
     */
    private float getColumnWeight(int columnIndex) {
        switch (columnIndex) {
            case 0: return 1.4f;
            case 1: return 1.2f;
            case 2:
            case 3:
            case 4: return 1.0f;
            default: return 1.0f;
        }
    }

}
