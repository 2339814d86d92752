/*
 * Shows four gold-price tables: domestic, international, Hong Kong and bank prices. Each table is
 * a five-column GridLayout built in code with a title row and a header row. A single asynchronous
 * Forest GET fetches a JSON document whose "data" field holds a JSON string with the sections
 * gnjj, gjjj, hkjj and yhjj. On success, the main thread clears the old data rows and appends one
 * row per item to each grid. Any failure shows a toast and puts a failure message in the tips
 * view. refreshData repeats the clear-and-load cycle, and it relies on the grids that initViews
 * builds when the view is created.
 */
package com.obreren.gold.fragments;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dtflys.forest.Forest;
import com.dtflys.forest.exceptions.ForestRuntimeException;
import com.dtflys.forest.http.ForestRequest;
import com.dtflys.forest.http.ForestResponse;
import com.dtflys.forest.utils.TypeReference;
import com.obreren.gold.R;
import com.obreren.gold.utils.LogUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends Fragment {

    /**
     * Used only for the title text of each table.
     */
    private final String THEME_COLOR = "#FFA432";

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    /**
     * Built in code, not inflated from layout. In each grid the first six children are the title
     * and the five headers, and clearGridData depends on that count.
     */
    private GridLayout gridGnjj, gridGjjj, gridHkjj, gridYhjj;
    private FrameLayout gridGnjjContainer, gridGjjjContainer, gridHkjjContainer, gridYhjjContainer;
    /**
     * Status line that shows refreshing or failure text; it is hidden only after all four sections
     * display successfully.
     */
    private TextView tvTips;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        // Building the grids also starts the first network load, so data is requested as soon as
        // the view exists.
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        tvTips = view.findViewById(R.id.tv_tips);
        gridGnjjContainer = view.findViewById(R.id.grid_gnjj_container);
        gridGjjjContainer = view.findViewById(R.id.grid_gjjj_container);
        gridHkjjContainer = view.findViewById(R.id.grid_hkjj_container);
        gridYhjjContainer = view.findViewById(R.id.grid_yhjj_container);

        // 创建并初始化GridLayout
        gridGnjj = createPriceGrid("国内金价");
        // These titles also choose each grid's header set inside createPriceGrid, so they must
        // match the strings compared there.
        gridGjjj = createPriceGrid("国际金价");
        gridHkjj = createPriceGrid("香港金价");
        gridYhjj = createPriceGrid("银行金价");

        // 添加到容器中
        gridGnjjContainer.addView(gridGnjj);
        gridGjjjContainer.addView(gridGjjj);
        gridHkjjContainer.addView(gridHkjj);
        gridYhjjContainer.addView(gridYhjj);

        // 加载数据
        loadData("http://jj.api.example/Cache/home.json");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title view belongs to the hosting activity, so both the activity and the view are
        // null-checked before setting the page title.
        if (getActivity() != null && getActivity().findViewById(R.id.title) != null) {
            ((TextView) getActivity().findViewById(R.id.title)).setText("金价网");
        }
    }

    /**
     * Must be called only after onCreateView, because tvTips and the grids are assigned in
     * initViews. Rows are cleared here so the tables empty right away, and cleared again when the
     * response arrives.
     */
    public void refreshData() {
        // 显示刷新提示
        tvTips.setText("刷新中");
        tvTips.setVisibility(View.VISIBLE);
        // 清除旧数据
        clearGridData();
        // 重新加载数据
        loadData("http://jj.api.example/Cache/home.json");
    }

    /**
     * The title view is always added first, then exactly five headers, giving six fixed children.
     * The header set depends on the title: the Hong Kong and bank tables get high and low columns,
     * and any other title gets the price, change, percent and time columns.
     */
    private GridLayout createPriceGrid(String title) {
        GridLayout grid = new GridLayout(requireContext());
        grid.setColumnCount(5);
        grid.setBackgroundColor(Color.WHITE);

        // 设置圆角和边框
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.WHITE);
        gd.setCornerRadius(dpToPx(4));
        // The stroke width is 1 raw pixel, not converted from dp, so the border stays a hairline
        // on any density.
        gd.setStroke(1, Color.parseColor("#E0E0E0"));
        grid.setBackground(gd);
        grid.setPadding(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));

        // 创建标题
        TextView titleView = new TextView(requireContext());
        titleView.setText(" | " + title);
        titleView.setTextColor(Color.parseColor(THEME_COLOR));
        titleView.setTextSize(14);
        titleView.setPadding(dpToPx(10), dpToPx(10), dpToPx(0), dpToPx(10));

        GridLayout.LayoutParams titleParams = new GridLayout.LayoutParams();
        // Spanning all five columns puts the title on its own row, so the headers start on the
        // next row.
        titleParams.columnSpec = GridLayout.spec(0, 5);
        titleView.setLayoutParams(titleParams);
        grid.addView(titleView);

        // 添加表头
        String[] headers;
        if ("香港金价".equals(title)) {
            headers = new String[]{"名称", "现价", "最高价", "最低价", "开盘价"};
        } else if ("银行金价".equals(title)) {
            headers = new String[]{"名称", "现价", "最高价", "最低价", "卖出价"};
        } else {
            headers = new String[]{"名称", "价格", "涨跌", "涨幅", "时间"};
        }

        for (int i = 0; i < headers.length; i++) {
            TextView headerView = new TextView(requireContext());
            headerView.setText(headers[i]);
            headerView.setBackgroundColor(Color.parseColor("#EEEEEE"));
            headerView.setPadding(dpToPx(8), dpToPx(10), dpToPx(8), dpToPx(10));
            headerView.setTextColor(Color.BLACK);
            headerView.setTextSize(12);
            headerView.setGravity(Gravity.CENTER);

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.columnSpec = GridLayout.spec(i, 1, getColumnWeight(i));
            // A width of 0 with a column weight lets the columns share the spare width by weight.
            // The weights are 1.5, 1, 1, 1 and 1.2, totalling 5.7, so the name column gets about
            // 26% of the width.
            params.width = 0;
            headerView.setLayoutParams(params);
            grid.addView(headerView);
        }

        return grid;
    }

    private int dpToPx(int dp) {
        // applyDimension multiplies by the screen density and the cast truncates. For example, 2dp
        // at density 2.75 is 5.5, which becomes 5 px. Calling getResources needs the fragment to
        // be attached.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }


    private void loadData(String path) {

        // The callbacks may run off the main thread, so each view change is posted through
        // runOnUiThread. Parsing stays on the callback thread.
        Forest.get(path)
                .async()
                .onSuccess((data, req, resp) -> {
                    // A tab left before its answer came has no activity to show it on.
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    try {
                        // The body is read as a map, and its "data" value must be a string
                        // containing JSON. A non-string value fails the cast, and the catch below
                        // reports it as a load error.
                        String jsonStr = (String) resp.get(new TypeReference<Map<String,Object>>() {}).get("data");
                        JSONObject json = new JSONObject(jsonStr);

                        activity.runOnUiThread(() -> {
                            try {
                                // Another load in flight may already have filled the grid.
                                clearGridData();

                                // The sections fill in this order. If a later section is missing
                                // or malformed, the earlier grids keep their new rows, and the
                                // catch shows the failure text instead of hiding the tips view.
                                displayDataSection(json, "gnjj", gridGnjj);
                                displayDataSection(json, "gjjj", gridGjjj);
                                displayDataSectionHk(json, "hkjj", gridHkjj);
                                displayDataSectionYh(json, "yhjj", gridYhjj);
                                tvTips.setVisibility(View.GONE);
                            } catch (JSONException e) {
                                Toast.makeText(getContext(), "解析数据出错", Toast.LENGTH_SHORT).show();
                                tvTips.setText("加载失败");
                            }
                        });

                        LogUtils.d("HTTP", resp);
                    } catch (Exception e) {
                        // Reached on a failed cast or unparseable JSON. The toast and text change
                        // are posted to the main thread because this runs in the network callback.
                        activity.runOnUiThread(() -> {
                            Toast.makeText(getContext(), "加载数据出错", Toast.LENGTH_SHORT).show();
                            tvTips.setText("加载失败");
                        });
                        e.printStackTrace();
                    }
                })
                .onError((ForestRuntimeException ex, ForestRequest req, ForestResponse res) -> {
                    // Same guard as on success: if the fragment has been detached, there is no
                    // activity to post the error to.
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(() -> {
                        Toast.makeText(getContext(), "网络请求失败", Toast.LENGTH_SHORT).show();
                        tvTips.setText("加载失败");
                    });
                    LogUtils.d("HTTP ERROR", ex.getMessage());
                })
                .execute();
                

    }

    /**
     * Removes every child from index 6 onward, keeping the title and header row built by
     * createPriceGrid. For example, a grid with 3 data rows has 6 + 3×5 = 21 children, so 15 are
     * removed. A grid with only its six fixed children is left as it is.
     */
    private void clearGridData() {
        // 清除gridGnjj中的数据，保留标题和表头
        int childCount = gridGnjj.getChildCount();
        if (childCount > 6) { // 6 = 1(标题) + 5(表头)
            gridGnjj.removeViews(6, childCount - 6);
        }

        // 清除gridGjjj中的数据，保留标题和表头
        childCount = gridGjjj.getChildCount();
        if (childCount > 6) { // 6 = 1(标题) + 5(表头)
            gridGjjj.removeViews(6, childCount - 6);
        }
        
        // 清除gridHkjj中的数据，保留标题和表头
        childCount = gridHkjj.getChildCount();
        if (childCount > 6) { // 6 = 1(标题) + 5(表头)
            gridHkjj.removeViews(6, childCount - 6);
        }

        // 清除gridYhjj中的数据，保留标题和表头
        childCount = gridYhjj.getChildCount();
        if (childCount > 6) { // 6 = 1(标题) + 5(表头)
            gridYhjj.removeViews(6, childCount - 6);
        }
    }

    /**
     * Each item adds five cells. Every cell names only its column, so GridLayout's automatic
     * placement puts the five cells of one item on a single row. A missing name throws
     * JSONException and stops the remaining sections. Every other field falls back to "--".
     */
    private void displayDataSection(JSONObject data, String key, GridLayout grid) throws JSONException {
        JSONArray items = data.getJSONObject(key).getJSONArray("items");

        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);

            String name = item.getString("name");
            String price = item.optString("price", "--");
            String change = item.optString("ud", "--");
            String percent = item.optString("udp", "--");
            String time = item.optString("time", "--");

            // Alternating backgrounds: index 0 is white, index 1 is light grey, index 2 is white
            // again, and so on.
            int bg = i % 2 == 1 ? Color.parseColor("#F9F9F9") : Color.WHITE;

            // 名称
            TextView tvName = createGridTextView(name, bg, Gravity.START, false);
            GridLayout.LayoutParams paramName = new GridLayout.LayoutParams();
            paramName.columnSpec = GridLayout.spec(0, 1, getColumnWeight(0));
            paramName.width = 0;
            tvName.setLayoutParams(paramName);
            grid.addView(tvName);

            // 价格
            TextView tvPrice = createGridTextView(price, bg, Gravity.END, false);
            GridLayout.LayoutParams paramPrice = new GridLayout.LayoutParams();
            paramPrice.columnSpec = GridLayout.spec(1, 1, getColumnWeight(1));
            paramPrice.width = 0;
            tvPrice.setLayoutParams(paramPrice);
            grid.addView(tvPrice);

            // 涨跌
            TextView tvChange = createGridTextView(change, bg, Gravity.END, false);
            // A change starting with "+" is red and one starting with "-" is green; any other
            // value keeps the default black.
            if (change.startsWith("+")) tvChange.setTextColor(Color.RED);
            else if (change.startsWith("-")) tvChange.setTextColor(Color.GREEN);
            GridLayout.LayoutParams paramChange = new GridLayout.LayoutParams();
            paramChange.columnSpec = GridLayout.spec(2, 1, getColumnWeight(2));
            paramChange.width = 0;
            tvChange.setLayoutParams(paramChange);
            grid.addView(tvChange);

            // 百分比
            TextView tvPercent = createGridTextView(percent, bg, Gravity.END, false);
            if (percent.startsWith("+")) tvPercent.setTextColor(Color.RED);
            else if (percent.startsWith("-")) tvPercent.setTextColor(Color.GREEN);
            GridLayout.LayoutParams paramPercent = new GridLayout.LayoutParams();
            paramPercent.columnSpec = GridLayout.spec(3, 1, getColumnWeight(3));
            paramPercent.width = 0;
            tvPercent.setLayoutParams(paramPercent);
            grid.addView(tvPercent);

            // 时间
            TextView tvTime = createGridTextView(time, bg, Gravity.CENTER, false);
            GridLayout.LayoutParams paramTime = new GridLayout.LayoutParams();
            paramTime.columnSpec = GridLayout.spec(4, 1, getColumnWeight(4));
            paramTime.width = 0;
            tvTime.setLayoutParams(paramTime);
            grid.addView(tvTime);
        }
    }

    /**
     * Same row layout as displayDataSection, but it shows the current, high, low and opening
     * prices, all right-aligned, with no sign colouring.
     */
    private void displayDataSectionHk(JSONObject data, String key, GridLayout grid) throws JSONException {
        JSONArray items = data.getJSONObject(key).getJSONArray("items");

        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);

            String name = item.getString("name");
            String price = item.optString("price", "--"); // 当前价格
            String high = item.optString("high", "--"); // 最高价
            String low = item.optString("low", "--"); // 最低价
            String open = item.optString("open", "--"); // 开盘

            int bg = i % 2 == 1 ? Color.parseColor("#F9F9F9") : Color.WHITE;

            // 名称
            TextView tvName = createGridTextView(name, bg, Gravity.START, false);
            GridLayout.LayoutParams paramName = new GridLayout.LayoutParams();
            paramName.columnSpec = GridLayout.spec(0, 1, getColumnWeight(0));
            paramName.width = 0;
            tvName.setLayoutParams(paramName);
            grid.addView(tvName);

            // 当前价格
            TextView tvPrice = createGridTextView(price, bg, Gravity.END, false);
            GridLayout.LayoutParams paramPrice = new GridLayout.LayoutParams();
            paramPrice.columnSpec = GridLayout.spec(1, 1, getColumnWeight(1));
            paramPrice.width = 0;
            tvPrice.setLayoutParams(paramPrice);
            grid.addView(tvPrice);

            // 最高价
            TextView tvHigh = createGridTextView(high, bg, Gravity.END, false);
            GridLayout.LayoutParams paramHigh = new GridLayout.LayoutParams();
            paramHigh.columnSpec = GridLayout.spec(2, 1, getColumnWeight(2));
            paramHigh.width = 0;
            tvHigh.setLayoutParams(paramHigh);
            grid.addView(tvHigh);

            // 最低价
            TextView tvLow = createGridTextView(low, bg, Gravity.END, false);
            GridLayout.LayoutParams paramLow = new GridLayout.LayoutParams();
            paramLow.columnSpec = GridLayout.spec(3, 1, getColumnWeight(3));
            paramLow.width = 0;
            tvLow.setLayoutParams(paramLow);
            grid.addView(tvLow);

            // 开盘价
            TextView tvOpen = createGridTextView(open, bg, Gravity.END, false);
            GridLayout.LayoutParams paramOpen = new GridLayout.LayoutParams();
            paramOpen.columnSpec = GridLayout.spec(4, 1, getColumnWeight(4));
            paramOpen.width = 0;
            tvOpen.setLayoutParams(paramOpen);
            grid.addView(tvOpen);
        }
    }

    /**
     * Same as the Hong Kong variant, except the last column shows the sell price read from the
     * "sell" field.
     */
    private void displayDataSectionYh(JSONObject data, String key, GridLayout grid) throws JSONException {
        JSONArray items = data.getJSONObject(key).getJSONArray("items");

        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);

            String name = item.getString("name");
            String price = item.optString("price", "--"); // 当前价格
            String high = item.optString("high", "--"); // 最高价
            String low = item.optString("low", "--"); // 最低价
            String sell = item.optString("sell", "--"); // 卖出

            int bg = i % 2 == 1 ? Color.parseColor("#F9F9F9") : Color.WHITE;

            // 名称
            TextView tvName = createGridTextView(name, bg, Gravity.START, false);
            GridLayout.LayoutParams paramName = new GridLayout.LayoutParams();
            paramName.columnSpec = GridLayout.spec(0, 1, getColumnWeight(0));
            paramName.width = 0;
            tvName.setLayoutParams(paramName);
            grid.addView(tvName);

            // 当前价格
            TextView tvPrice = createGridTextView(price, bg, Gravity.END, false);
            GridLayout.LayoutParams paramPrice = new GridLayout.LayoutParams();
            paramPrice.columnSpec = GridLayout.spec(1, 1, getColumnWeight(1));
            paramPrice.width = 0;
            tvPrice.setLayoutParams(paramPrice);
            grid.addView(tvPrice);

            // 最高价
            TextView tvHigh = createGridTextView(high, bg, Gravity.END, false);
            GridLayout.LayoutParams paramHigh = new GridLayout.LayoutParams();
            paramHigh.columnSpec = GridLayout.spec(2, 1, getColumnWeight(2));
            paramHigh.width = 0;
            tvHigh.setLayoutParams(paramHigh);
            grid.addView(tvHigh);

            // 最低价
            TextView tvLow = createGridTextView(low, bg, Gravity.END, false);
            GridLayout.LayoutParams paramLow = new GridLayout.LayoutParams();
            paramLow.columnSpec = GridLayout.spec(3, 1, getColumnWeight(3));
            paramLow.width = 0;
            tvLow.setLayoutParams(paramLow);
            grid.addView(tvLow);

            // 卖出价
            TextView tvSell = createGridTextView(sell, bg, Gravity.END, false);
            GridLayout.LayoutParams paramSell = new GridLayout.LayoutParams();
            paramSell.columnSpec = GridLayout.spec(4, 1, getColumnWeight(4));
            paramSell.width = 0;
            tvSell.setLayoutParams(paramSell);
            grid.addView(tvSell);
        }
    }

    /**
     * isHeader chooses 14sp instead of 12sp text; padding and text colour are the same for every
     * cell.
     */
    private TextView createGridTextView(String text, int bgColor, int gravity, boolean isHeader) {
        TextView textView = new TextView(requireContext());
        textView.setText(text);
        textView.setBackgroundColor(bgColor);
        textView.setPadding(dpToPx(8), dpToPx(10), dpToPx(8), dpToPx(10));
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(isHeader ? 14 : 12);
        textView.setGravity(gravity);

        return textView;
    }

    /**
     * Any column outside 0 and 4 gets weight 1.0. The header and data cells call this with the
     * same index, so their widths line up.
     */
    private float getColumnWeight(int column) {
        switch (column) {
            case 0: return 1.5f; // name
            case 4: return 1.2f; // time
            default: return 1.0f;
        }
    }
}
