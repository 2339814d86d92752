/*
 * Builds the settings screen from the fragment_setting layout. It then appends either a VIP status
 * line or a remove-ads button, followed by share, customer-service and privacy-policy buttons. The
 * VIP state is read from UserSession once per onCreateView, so it only updates when the view is
 * recreated. The two web buttons open WebViewActivity with a title and a fixed URL, and onResume
 * renames the host activity's title view.
 */
package com.obreren.gold.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obreren.gold.R;
import com.obreren.gold.RemoveAdsActivity;
import com.obreren.gold.WebViewActivity;
import com.obreren.gold.utils.ShareUtils;
import com.obreren.gold.utils.UserSession;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 设置页：会员状态或去除广告、分享、联系客服、隐私政策。没有可刷新的数据。
 */
public class SettingFragment extends Fragment {

    private final String THEME_COLOR = "#FFA432";

    /**
     * Plain factory; the fragment takes no arguments.
     */
    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout's root must be a LinearLayout, since the buttons are appended to it in order
        // below its own children.
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_setting, container, false);

        // 会员有效时显示状态，否则显示去除广告按钮
        String vipStatus = getVipStatus();
        // A null from getVipStatus means no active membership, so the user is offered the
        // RemoveAdsActivity purchase page.
        if (vipStatus == null) {
            view.addView(createSettingButton("去除所有广告",
                    v -> startActivity(new Intent(requireContext(), RemoveAdsActivity.class))));
        } else {
            TextView statusTextView = new TextView(requireContext());
            statusTextView.setGravity(Gravity.CENTER);
            statusTextView.setTextColor(Color.parseColor(THEME_COLOR));
            statusTextView.setText(vipStatus);
            view.addView(statusTextView);
        }

        view.addView(createSettingButton("分享给好友", v -> ShareUtils.shareApp(requireActivity())));
        view.addView(createSettingButton("联系客服",
                v -> openWebPage("联系客服", "https://www.app-site.example/contact.html")));
        view.addView(createSettingButton("隐私政策",
                v -> openWebPage("隐私政策", "https://www.app-site.example/privacy.html")));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host may have no view with id title, so both the activity and the view are checked
        // before the cast.
        if (getActivity() != null && getActivity().findViewById(R.id.title) != null) {
            ((TextView) getActivity().findViewById(R.id.title)).setText("设置");
        }
    }

    /**
     * 与 SettingPage 相同的规则：ex_time 为 9999999999 是永久会员，未过期显示到期时间，其余返回 null。
     */
    private String getVipStatus() {
        String vipstr = UserSession.getInstance().getVipstr();
        // An empty string and "0" both mean no membership; any other value is parsed as JSON.
        if (vipstr.isEmpty() || vipstr.equals("0")) {
            return null;
        }
        try {
            // ex_time is in seconds; a missing field gives 0, which is always in the past, so the
            // method returns null.
            long exTime = new JSONObject(vipstr).optLong("ex_time", 0);
            if (exTime == 9999999999L) {
                return "尊敬的会员，你已获得永久去广告";
            }
            // The comparison is done in seconds: currentTimeMillis is divided by 1000 here, and
            // ex_time is multiplied by 1000 below to build the Date.
            if (System.currentTimeMillis() / 1000 > exTime) {
                return null;
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
            return "已开通一年去广告\n有效时间到：" + sdf.format(new Date(exTime * 1000));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private Button createSettingButton(String text, View.OnClickListener listener) {
        Button btn = new Button(requireContext());
        btn.setText(text);
        btn.setTextColor(Color.WHITE);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#707070"));
        background.setCornerRadius(dp(10));
        btn.setBackground(background);
        btn.setPadding(dp(15), dp(15), dp(15), dp(15));
        // Width is 70% of the screen in pixels, so on a 1080px-wide screen each button is 756px
        // wide and 50dp tall.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                (int) (getResources().getDisplayMetrics().widthPixels * 0.7), dp(50));
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.setMargins(0, dp(10), 0, dp(10));
        btn.setLayoutParams(params);
        btn.setOnClickListener(listener);
        return btn;
    }

    /**
     * WebViewActivity reads these two extras under the same keys.
     */
    private void openWebPage(String title, String url) {
        Intent intent = new Intent(requireContext(), WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    private int dp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
