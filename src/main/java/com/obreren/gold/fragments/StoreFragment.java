/*
 * Shows brand store quotes as a four-column table built in code. initViews builds a GridLayout
 * whose first four children are the header cells, with no title row, adds it to the container and
 * starts an asynchronous GET. The reply body's "data" string is parsed as JSON, and each element
 * of its "items" array becomes one row of name, gold, platinum and time cells, added on the UI
 * thread after older rows are dropped. refreshData shows a tip, drops the data rows and loads
 * again.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dtflys.forest.Forest;
import com.dtflys.forest.utils.TypeReference;
import com.obreren.gold.R;
import com.obreren.gold.utils.LogUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreFragment extends Fragment {

    private final String THEME_COLOR = "#FFA432";
    private TextView tvTips;
    private FrameLayout gridBrandContainer;
    /**
     * Children 0 to 3 are the headers; every later group of four children is one store row.
     */
    private GridLayout gridBrandList;

    public static StoreFragment newInstance() {
        return new StoreFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initViews runs before the view is returned, so the load starts as soon as the view
        // exists.
        View view = inflater.inflate(R.layout.fragment_store, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        tvTips = view.findViewById(R.id.tv_tips);
        gridBrandContainer = view.findViewById(R.id.grid_brand_container);
        
        // 初始化品牌金店表格
        gridBrandList = createBrandGrid();
        gridBrandContainer.addView(gridBrandList);
        
        loadData("http://prices.example/Cache/brand.json");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the hosting activity's title to "金店" each time this fragment resumes, skipped when
        // there is no activity or no title view.
        if (getActivity() != null && getActivity().findViewById(R.id.title) != null) {
            ((TextView) getActivity().findViewById(R.id.title)).setText("金店");
        }
    }

    /**
     * Must follow onCreateView, because tvTips and gridBrandList are set in initViews.
     */
    public void refreshData() {
        tvTips.setText("刷新中");
        tvTips.setVisibility(View.VISIBLE);
        clearGridData();
        loadData("http://prices.example/Cache/brand.json");
    }

    /**
     * 创建金店表格
     */
    private GridLayout createBrandGrid() {
        GridLayout grid = new GridLayout(requireContext());
        // Four columns match the four headers and the four cells added per store, so each store
        // fills exactly one row.
        grid.setColumnCount(4); // 名称、黄金、铂金、时间
        grid.setBackgroundColor(Color.WHITE); // 设置白色背景
        
        // 添加圆角边框
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dpToPx(4));
        background.setStroke(1, Color.parseColor("#E0E0E0"));
        grid.setBackground(background);
        
        grid.setPadding(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));
        
        // 表头
        String[] headers = {"名称", "黄金价格", "铂金价格", "报价时间"};
        for (int i = 0; i < headers.length; i++) {
            TextView header = new TextView(requireContext());
            header.setText(headers[i]);
            header.setBackgroundColor(Color.parseColor("#EEEEEE"));
            header.setPadding(dpToPx(8), dpToPx(10), dpToPx(8), dpToPx(10));
            header.setTextColor(Color.BLACK);
            header.setTextSize(12);
            header.setGravity(Gravity.CENTER);
            
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // Zero width plus weight shares spare width: weights 1.2, 1, 1 and 1.2 total 4.4, so
            // the name and time columns each get about 27 percent and the price columns about 23.
            params.columnSpec = GridLayout.spec(i, 1, getColumnWeight(i));
            params.width = 0; // Use weight to fill
            header.setLayoutParams(params);
            grid.addView(header);
        }
        
        return grid;
    }

    /**
     * dp 转 px
     */
    private int dpToPx(int dp) {
        // Converts with the display density and truncates: 2 dp at density 1.5 gives 3 px, and at
        // density 2.75 gives 5.5, returned as 5.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private void loadData(String url) {
        // Callbacks may arrive off the main thread, so each one checks for an activity and posts
        // its view changes through runOnUiThread.
        Forest.get(url)
                .async()
                .onSuccess((data, req, response) -> {
                    // A tab left before its answer came has no activity to show it on.
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    try {
                        // A non-string "data" entry, or text that is not a JSON object, throws
                        // here and falls to the Exception handler with the "加载数据出错" toast.
                        Map<String, Object> resp = response.get(new TypeReference<Map<String, Object>>() {});
                        String content = (String) resp.get("data");
                        JSONObject json = new JSONObject(content);

                        activity.runOnUiThread(() -> {
                            try {
                                // Another load in flight may already have filled the grid.
                                clearGridData();
                                // A JSONException thrown partway leaves the rows added so far and
                                // shows the parse-error toast.
                                displayBrandData(json);
                                tvTips.setVisibility(View.GONE);
                            } catch (JSONException e) {
                                Toast.makeText(getContext(), "解析数据出错", Toast.LENGTH_SHORT).show();
                                tvTips.setText("加载失败");
                            }
                        });

                        // This log runs right after the post, without waiting for the posted
                        // display work.
                        LogUtils.d("HTTP", response);
                    } catch (Exception e) {
                        activity.runOnUiThread(() -> {
                            Toast.makeText(getContext(), "加载数据出错", Toast.LENGTH_SHORT).show();
                            tvTips.setText("加载失败");
                        });
                        e.printStackTrace();
                    }
                })
                .onError((ex, req, response) -> {
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(() -> {
                        Toast.makeText(getContext(), "网络请求失败", Toast.LENGTH_SHORT).show();
                        tvTips.setText("加载失败");
                    });
                    // Only the exception message is logged; the toast and tip text were already
                    // posted.
                    LogUtils.d("HTTP ERROR", ex.getMessage());
                })
                .execute();
    }

    /**
     * 清除表格中的数据（保留表头）
     */
    private void clearGridData() {
        // Four is the header count, since this table has no title row; it must track the cells
        // createBrandGrid adds.
        int childCount = gridBrandList.getChildCount();
        if (childCount > 4) {
            gridBrandList.removeViews(4, childCount - 4); // 删除数据行
        }
    }

    /**
     * 显示品牌数据
     */
    private void displayBrandData(JSONObject data) throws JSONException {
        // A missing "items" key throws and is reported as a parse error; an empty array leaves
        // only the headers.
        JSONArray items = data.getJSONArray("items");
        
        for (int i = 0; i < items.length(); i++) {
            JSONObject itemData = items.getJSONObject(i);
            
            // A store without "name" throws; gold, platinum and time fall back to "--" when their
            // keys are absent.
            String name = itemData.getString("name");
            String gold = itemData.optString("gold", "--");
            String platinum = itemData.optString("platinum", "--");
            String time = itemData.optString("time", "--");
            
            // Even-indexed stores get a white row and odd-indexed ones #F9F9F9, so rows alternate.
            int bgColor = i % 2 == 1 ? Color.parseColor("#F9F9F9") : Color.WHITE;
            
            // 名称
            TextView tvName = createGridTextView(name, bgColor, Gravity.START, false);
            // Cells go in column order 0 to 3, filling one row; prices keep the default black text
            // with no sign-based color.
            GridLayout.LayoutParams paramsName = new GridLayout.LayoutParams();
            paramsName.columnSpec = GridLayout.spec(0, 1, getColumnWeight(0));
            paramsName.width = 0;
            tvName.setLayoutParams(paramsName);
            gridBrandList.addView(tvName);
            
            // 黄金价格
            TextView tvGold = createGridTextView(gold, bgColor, Gravity.END, false);
            GridLayout.LayoutParams paramsGold = new GridLayout.LayoutParams();
            paramsGold.columnSpec = GridLayout.spec(1, 1, getColumnWeight(1));
            paramsGold.width = 0;
            tvGold.setLayoutParams(paramsGold);
            gridBrandList.addView(tvGold);
            
            // 铂金价格
            TextView tvPlatinum = createGridTextView(platinum, bgColor, Gravity.END, false);
            GridLayout.LayoutParams paramsPlatinum = new GridLayout.LayoutParams();
            paramsPlatinum.columnSpec = GridLayout.spec(2, 1, getColumnWeight(2));
            paramsPlatinum.width = 0;
            tvPlatinum.setLayoutParams(paramsPlatinum);
            gridBrandList.addView(tvPlatinum);
            
            // 报价时间
            TextView tvTime = createGridTextView(time, bgColor, Gravity.CENTER, false);
            GridLayout.LayoutParams paramsTime = new GridLayout.LayoutParams();
            paramsTime.columnSpec = GridLayout.spec(3, 1, getColumnWeight(3));
            paramsTime.width = 0;
            tvTime.setLayoutParams(paramsTime);
            gridBrandList.addView(tvTime);
        }
    }

    /**
     * 创建格子文本视图
     */
    private TextView createGridTextView(String text, int bgColor, int gravity, boolean isTitle) {
        TextView textView = new TextView(requireContext());
        textView.setText(text);
        textView.setBackgroundColor(bgColor);
        textView.setPadding(dpToPx(8), dpToPx(10), dpToPx(8), dpToPx(10));
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(isTitle ? 14 : 12);
        textView.setGravity(gravity);
        return textView;
    }

    /**
     * 获取列的权重值
     */
    private float getColumnWeight(int column) {
        switch (column) {
            // Name and time both weigh 1.2 and the two price columns 1.0; headers and cells share
            // these weights, so they stay aligned.
            case 0: return 1.2f; // 名称
            case 3: return 1.2f; // 时间
            default: return 1.0f;
        }
    }
}
