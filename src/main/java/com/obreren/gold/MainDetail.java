/*
 * Builds a detail screen for one quoted item entirely in code: a colored top bar, a price summary
 * row, a chart page in a WebView, and a five-column table of daily prices. onCreate reads the
 * item's code, name, prices and data type from the launching Intent and builds the views top to
 * bottom. It then starts an asynchronous request, and the JSON array it returns is turned into
 * table rows on the UI thread. The grid field is shared by the grid builder, the clearing step and
 * the row writer, and all three rely on the first six children being the title and the headers.
 */
package com.obreren.gold;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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

public class MainDetail extends BaseActivity{
	/**
	 * Theme color shared by the status bar, the top bar background and the table title text.
	 */
	private final String THEME_COLOR = "#FFA432";
	private WebView webView;
	private GridLayout gridDataList;
	/**
	 * dirParam is the item code placed into both the chart URL and the data URL. dirNameParam is
	 * the name shown in the top bar and the table heading. dataType picks how the change value is
	 * labelled and colored.
	 */
	private String dirParam, dirNameParam, dataType;
	private TextView tvTitle, tvTips, tvCurrentPrice, tvChange, tvMaxPrice, tvMinPrice;
	private ImageButton btnBack, btnShare;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before setContentView, so it is called here, before the layout exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题栏
		setStatusBarColor(); // 设置状态栏颜色

		// 获取传递的参数
		Intent intent = getIntent();
		// These fields are set before createTopBar and createTopDataLayout run, because both read
		// dirNameParam or dataType. A missing extra gives null, which those methods show as a
		// fallback title or a dash.
		dirParam = intent.getStringExtra("dir");
		dirNameParam = intent.getStringExtra("dirname");

		// 获取价格和变化数据
		String currentPrice = intent.getStringExtra("price");
		String change = intent.getStringExtra("change");
		String maxPrice = intent.getStringExtra("maxPrice");
		String minPrice = intent.getStringExtra("minPrice");
		dataType = intent.getStringExtra("dataType");

		// 创建主布局
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setBackgroundColor(Color.parseColor("#F5F5F5"));

		// 添加顶部栏
		layout.addView(createTopBar());

		// 添加提示信息
		tvTips = new TextView(this);
		tvTips.setText("加载中");
		tvTips.setVisibility(View.GONE);
		tvTips.setGravity(Gravity.CENTER);
		tvTips.setPadding(0, 20, 0, 20);
		layout.addView(tvTips);

		// 创建ScrollView
		ScrollView scrollView = new ScrollView(this);
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// 创建内部容器布局
		LinearLayout contentLayout = new LinearLayout(this);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		contentLayout.setPadding(10, 10, 10, 10);

		// 添加顶部数据布局
		contentLayout.addView(createTopDataLayout(currentPrice, change, maxPrice, minPrice));

		// 创建WebView
		webView = new WebView(this);
		// The chart gets a fixed height of 300 dp so it can sit inside the ScrollView above the
		// table; at a density of 2.0 this is 600 px.
		LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				dpToPx(300)
		);
		webView.setLayoutParams(webViewParams);
		// JavaScript and DOM storage are turned on for the chart page. The plain WebViewClient
		// keeps link navigation inside this WebView instead of handing it to another app.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		Log.e("MainDetail", "http://quotes.example/kline/chat.php?s="+dirParam+"&t=d");
		// The chart and the table both put dirParam into the query with t=d; a null code becomes
		// the text "null" in the URL.
		webView.loadUrl("http://quotes.example/kline/chat.php?s="+dirParam+"&t=d");
		contentLayout.addView(webView);

		// 创建价格表格
		gridDataList = createPriceGrid(dirNameParam);
		contentLayout.addView(gridDataList);

		scrollView.addView(contentLayout);
		layout.addView(scrollView);

		// The table is filled only after the request below answers, so the screen first shows the
		// title and the headers alone.
		setContentView(layout);

		// 加载数据
		loadData("http://quotes.example/kline/?s="+dirParam+"&t=d");
	}

	// 添加顶部数据布局方法
	private LinearLayout createTopDataLayout(String currentPrice, String change, String maxPrice, String minPrice) {
		// Builds the summary from the Intent values: current price, change, high and low in one
		// horizontal row, followed by a thin divider. Null values appear as "-".
		LinearLayout topDataLayout = new LinearLayout(this);
		topDataLayout.setOrientation(LinearLayout.VERTICAL);
		topDataLayout.setBackgroundColor(Color.WHITE);
		topDataLayout.setPadding(dpToPx(10), dpToPx(5), dpToPx(10), dpToPx(5));

		// 第一行：当前价格和涨跌
		LinearLayout priceRow = new LinearLayout(this);
		priceRow.setOrientation(LinearLayout.HORIZONTAL);
		priceRow.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		priceRow.setGravity(Gravity.CENTER_VERTICAL);

		// 当前价格
		tvCurrentPrice = new TextView(this);
		tvCurrentPrice.setText(currentPrice != null ? currentPrice : "-");
		tvCurrentPrice.setTextSize(24);
		tvCurrentPrice.setTextColor(Color.RED); // 红色
		LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		priceParams.setMarginEnd(dpToPx(10));
		tvCurrentPrice.setLayoutParams(priceParams);
		priceRow.addView(tvCurrentPrice);

		// 涨跌幅度
		tvChange = new TextView(this);
		tvChange.setTextSize(16);
		tvChange.setTextColor(Color.RED); // 红色
		LinearLayout.LayoutParams changeParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		changeParams.setMarginEnd(dpToPx(15));
		tvChange.setLayoutParams(changeParams);
		priceRow.addView(tvChange);

		// For gn_gj the change is a percentage. Any '-' turns both texts green. Otherwise both are
		// red and a '+' is added, unless the value already starts with one or is "0", "0.0" or
		// "0.00". A '%' is appended if it is absent. For example, "1.25" becomes "+1.25%" and
		// "-0.4" becomes "-0.4%".
		if (change != null) {
			if ("gn_gj".equals(dataType)) {
				if(change.contains("-")){
					tvCurrentPrice.setTextColor(Color.parseColor("#45952D")); // 绿色
					tvChange.setTextColor(Color.parseColor("#45952D")); // 绿色
				}else{
					tvCurrentPrice.setTextColor(Color.RED); // 红色
					tvChange.setTextColor(Color.RED); // 红色
					if(!(change.startsWith("+") || change.equals("0") || change.equals("0.0") || change.equals("0.00"))){
						change = "+"+change;
					}
				}
				if(change.contains("%")){
					tvChange.setText(change);
				}else{
					tvChange.setText(change+"%");
				}
			} else if ("hk".equals(dataType)) {
				tvChange.setText("开:" + change);
				tvChange.setTextColor(Color.BLACK);
				tvCurrentPrice.setTextColor(Color.RED); // 红色
			} else if ("yh".equals(dataType)) {
				tvChange.setText("卖:" + change);
				tvChange.setTextColor(Color.BLACK);
				tvCurrentPrice.setTextColor(Color.RED); // 红色
			} else {
				tvChange.setText(change);
				tvChange.setTextColor(Color.BLACK);
			}
		} else {
			tvChange.setText("-");
			tvChange.setTextColor(Color.BLACK);
		}

		// 最高价格
		tvMaxPrice = new TextView(this);
		tvMaxPrice.setText("最高:" + (maxPrice != null ? maxPrice : "-"));
		tvMaxPrice.setTextSize(12);
		tvMaxPrice.setTextColor(Color.GRAY);
		LinearLayout.LayoutParams maxParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		maxParams.setMarginEnd(dpToPx(10));
		tvMaxPrice.setLayoutParams(maxParams);
		priceRow.addView(tvMaxPrice);

		// 最低价格
		tvMinPrice = new TextView(this);
		tvMinPrice.setText("最低:" + (minPrice != null ? minPrice : "-"));
		tvMinPrice.setTextSize(12);
		tvMinPrice.setTextColor(Color.GRAY);
		priceRow.addView(tvMinPrice);

		topDataLayout.addView(priceRow);

		// 添加分隔线
		View divider = new View(this);
		LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1));
		dividerParams.setMargins(0, dpToPx(5), 0, dpToPx(5));
		divider.setLayoutParams(dividerParams);
		divider.setBackgroundColor(Color.parseColor("#F0F0F0"));
		topDataLayout.addView(divider);
		return topDataLayout;
	}
	// 设置状态栏颜色
	private void setStatusBarColor() {
		// The draws-system-bar-backgrounds flag lets the window paint the status bar background
		// itself, which setStatusBarColor needs to have any visible effect.
		Window window = getWindow();
		// 设置为可绘制系统栏
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		// 设置状态栏颜色
		window.setStatusBarColor(Color.parseColor(THEME_COLOR));
		View decorView = window.getDecorView();
		// LAYOUT_STABLE keeps the content insets steady when the system bars change visibility.
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		window.setStatusBarColor(Color.parseColor(THEME_COLOR));
	}


	/**
	 * The top bar is a fixed 56 dp row. The back button closes this activity, the title takes the
	 * remaining width, and the share button passes this activity to ShareUtils.
	 */
	private LinearLayout createTopBar() {
		LinearLayout topBar = new LinearLayout(this);
		topBar.setBackgroundColor(Color.parseColor(THEME_COLOR));
		topBar.setOrientation(LinearLayout.HORIZONTAL);
		topBar.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				dpToPx(56)
		));
		topBar.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
		// 返回按钮
		btnBack = new ImageButton(this);
		btnBack.setImageResource(R.drawable.ic_back_button);
		btnBack.setBackgroundResource(R.drawable.ripple_effect);
		LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(
				dpToPx(48),
				dpToPx(48)
		);
		btnBack.setLayoutParams(backParams);
		btnBack.setOnClickListener(v -> {
			finish();
		});
		topBar.addView(btnBack);
		// 标题
		tvTitle = new TextView(this);
		tvTitle.setText(dirNameParam != null ? dirNameParam : "详情");
		tvTitle.setTextSize(20);
		tvTitle.setTextColor(Color.WHITE);
		tvTitle.setGravity(Gravity.CENTER);
		// Width 0 with weight 1 makes the title take all the space between the two buttons, so its
		// centered text sits between them.
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
				0,
				ViewGroup.LayoutParams.MATCH_PARENT,
				1.0f
		);
		tvTitle.setLayoutParams(titleParams);
		topBar.addView(tvTitle);

		// 分享按钮
		btnShare = new ImageButton(this);
		btnShare.setImageResource(R.drawable.share);
		btnShare.setBackgroundColor(Color.TRANSPARENT);
		btnShare.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
		btnShare.setOnClickListener(v -> {
			ShareUtils.shareApp(this);
		});
		topBar.addView(btnShare);

		return topBar;
	}

	// 添加dp转px的工具方法
	private int dpToPx(int dp) {
		// Converts using the display density and truncates the result; 10 dp at density 1.5 gives
		// 15 px, and 1 dp at density 1.5 gives 1 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	/**
	 * Builds the grid with exactly six children: a title spanning all five columns, then five
	 * header cells. clearGridData and displayDataSection depend on this count and on the row
	 * layout, so adding a view here means changing both.
	 */
	private GridLayout createPriceGrid(String title) {
		GridLayout grid = new GridLayout(this);
		String[] headers = {"收盘价", "最高价", "最低价", "开盘价", "时间"};
		grid.setColumnCount(5);
		grid.setBackgroundColor(Color.WHITE);
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(Color.WHITE);
		shape.setCornerRadius(dpToPx(4));
		shape.setStroke(1, Color.parseColor("#E0E0E0"));
		grid.setBackground(shape);
		grid.setPadding(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));


		// 添加标题头
		TextView titleTxt = new TextView(this);
		titleTxt.setText(" | " + title);
		titleTxt.setTextColor(Color.parseColor(THEME_COLOR));
		titleTxt.setTextSize(14);
		titleTxt.setPadding(dpToPx(10), dpToPx(10), 0, dpToPx(10));
		GridLayout.LayoutParams titleParams = new GridLayout.LayoutParams();
		// Spanning all five columns puts the title alone on row 0, which pushes the headers to row
		// 1.
		titleParams.columnSpec = GridLayout.spec(0, 5);
		titleTxt.setLayoutParams(titleParams);
		grid.addView(titleTxt);


		// 表头
		for (int i = 0; i < headers.length; i++) {
			TextView tv = new TextView(this);
			tv.setText(headers[i]);
			tv.setBackgroundColor(Color.parseColor("#EEEEEE"));
			tv.setPadding(dpToPx(8), dpToPx(10), dpToPx(8), dpToPx(10));
			tv.setTextColor(Color.BLACK);
			tv.setTextSize(12);
			tv.setGravity(Gravity.CENTER);
			GridLayout.LayoutParams params = new GridLayout.LayoutParams();
			// Width 0 plus a column weight lets GridLayout divide the spare width by weight. Every
			// weight is 1, so the five columns come out equal.
			params.columnSpec = GridLayout.spec(i, 1, getColumnWeight(i));
			params.width = 0;
			tv.setLayoutParams(params);
			grid.addView(tv);
		}

		return grid;
	}
	
	// 分享应用的提示
	private void shareApp() {
		Toast.makeText(this, "分享金价网APP", Toast.LENGTH_SHORT).show();
	}

	private void clearGridData() {
		int childCount = gridDataList.getChildCount();
		// Removes only the data cells. With six or fewer children there is nothing past the
		// headers to remove. Clearing first means a repeated load replaces the rows instead of
		// stacking new ones below the old ones.
		if (childCount > 6) { // 保留前6个元素（标题和表头）
			gridDataList.removeViews(6, childCount - 6);
		}
	}

	/**
	 * Sends a GET through Forest asynchronously. The body is parsed as a JSON array in the
	 * callback. The grid is then cleared and refilled inside runOnUiThread, because views may only
	 * be changed on the main thread.
	 */
	private void loadData(String url) {
		LogUtils.d("MainDetail", "正在加载数据: " + url);
		Forest.get(url)
				.async()
				.onSuccess((data, req, res) -> {
					try {
						// A body that is not a JSON array throws here and leads to the data-format
						// toast. Errors while building rows are caught separately inside the UI
						// task and show the data-parse toast instead.
						JSONArray jsonArray = new JSONArray(data.toString());
						runOnUiThread(() -> {
							try {
								clearGridData();

								List<JSONObject> dataList = new ArrayList<>();
								for (int i = 0; i < jsonArray.length(); i++) {
									dataList.add(jsonArray.getJSONObject(i));
								}
								// Reversing puts the last element of the response in the top data
								// row; an array [a, b, c] is displayed as c, b, a.
								Collections.reverse(dataList);

								displayDataSection(dataList);
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(this, "数据解析错误", Toast.LENGTH_SHORT).show();
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						runOnUiThread(() -> Toast.makeText(this, "数据格式错误", Toast.LENGTH_SHORT).show());
					}
				})
				.onError((ex, req, res) -> {
					// Network or HTTP failures only show a toast, and the grid keeps whatever rows
					// it already had.
					runOnUiThread(() -> Toast.makeText(this, "加载失败", Toast.LENGTH_SHORT).show());
				})
				.execute();
	}

	/**
	 * Writes up to 100 rows of five cells each, starting at grid row 2, below the title and header
	 * rows. Each cell is added first and then gets its row and column set on the layout params the
	 * grid attached to it.
	 */
	private void displayDataSection(List<JSONObject> dataList) throws JSONException {
		int count = Math.min(dataList.size(), 100);
		int startRow = 2;

		for (int i = 0; i < count; i++) {
			JSONObject item = dataList.get(i);

			// A missing or non-numeric field becomes 0 and prints as "0.0". A whole number such as
			// 2345 prints as "2345.0", because String.valueOf formats a double.
			String close = String.valueOf(item.optDouble("close", 0));
			String high = String.valueOf(item.optDouble("high", 0));
			String low = String.valueOf(item.optDouble("low", 0));
			String open = String.valueOf(item.optDouble("open", 0));
			// The id field is read as the row's timestamp in seconds; a missing id gives 0.
			String time = formatTimeStamp(item.optLong("id", 0));

			int rowIndex = startRow + i;

			// Even row indexes are shaded. The first data row is row 2, so the data rows alternate
			// gray, white, gray.
			int bgColor = (rowIndex % 2 == 0) ? Color.parseColor("#F0F0F0") : Color.WHITE;

			TextView closeTv = createGridTextView(close, bgColor, Gravity.CENTER, false);
			// Only the close column is drawn red; the other cells keep the black text set in
			// createGridTextView.
			closeTv.setTextColor(Color.RED);
			gridDataList.addView(closeTv);
			GridLayout.LayoutParams closeParams = (GridLayout.LayoutParams) closeTv.getLayoutParams();
			closeParams.rowSpec = GridLayout.spec(rowIndex);
			closeParams.columnSpec = GridLayout.spec(0, 1, getColumnWeight(0));
			closeParams.width = 0;

			TextView highTv = createGridTextView(high, bgColor, Gravity.CENTER, false);
			gridDataList.addView(highTv);
			GridLayout.LayoutParams highParams = (GridLayout.LayoutParams) highTv.getLayoutParams();
			highParams.rowSpec = GridLayout.spec(rowIndex);
			highParams.columnSpec = GridLayout.spec(1, 1, getColumnWeight(1));
			highParams.width = 0;

			TextView lowTv = createGridTextView(low, bgColor, Gravity.CENTER, false);
			gridDataList.addView(lowTv);
			GridLayout.LayoutParams lowParams = (GridLayout.LayoutParams) lowTv.getLayoutParams();
			lowParams.rowSpec = GridLayout.spec(rowIndex);
			lowParams.columnSpec = GridLayout.spec(2, 1, getColumnWeight(2));
			lowParams.width = 0;

			TextView openTv = createGridTextView(open, bgColor, Gravity.CENTER, false);
			gridDataList.addView(openTv);
			GridLayout.LayoutParams openParams = (GridLayout.LayoutParams) openTv.getLayoutParams();
			openParams.rowSpec = GridLayout.spec(rowIndex);
			openParams.columnSpec = GridLayout.spec(3, 1, getColumnWeight(3));
			openParams.width = 0;

			TextView timeTv = createGridTextView(time, bgColor, Gravity.CENTER, false);
			gridDataList.addView(timeTv);
			GridLayout.LayoutParams timeParams = (GridLayout.LayoutParams) timeTv.getLayoutParams();
			timeParams.rowSpec = GridLayout.spec(rowIndex);
			timeParams.columnSpec = GridLayout.spec(4, 1, getColumnWeight(4));
			timeParams.width = 0;
		}
	}

	/**
	 * Multiplies seconds by 1000 to get milliseconds for Date, then formats month and day only, in
	 * the default locale and time zone, so the year is dropped. For example, 86400 becomes
	 * 86400000 ms, one day after the epoch.
	 */
	private String formatTimeStamp(long timestamp) {
		try {
			Date date = new Date(timestamp * 1000);
			SimpleDateFormat format = new SimpleDateFormat("MM-dd", Locale.getDefault());
			return format.format(date);
		} catch (Exception e) {
			e.printStackTrace();
			return String.valueOf(timestamp);
		}
	}

	/**
	 * Every cell gets the same padding, 12 sp text and black text color; the flag switches the
	 * text to blue.
	 */
	private TextView createGridTextView(String text, int backgroundColor, int gravity, boolean isNameColumn) {
		TextView textView = new TextView(this);
		textView.setText(text);
		textView.setBackgroundColor(backgroundColor);
		textView.setPadding(dpToPx(5), dpToPx(10), dpToPx(5), dpToPx(10));
		textView.setGravity(gravity);
		textView.setTextSize(12);
		textView.setTextColor(Color.BLACK);

		// 名称列使用蓝色
		if (isNameColumn) {
			textView.setTextColor(Color.BLUE);
		}

		return textView;
	}

	/**
	 * Returns 1 for every index, so headers and data cells share the width equally.
	 */
	private float getColumnWeight(int columnIndex) {
		return 1f;
	}
}
