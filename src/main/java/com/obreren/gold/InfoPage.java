/*
 * Builds a plain vertical info screen entirely in code, with no XML layout: a 24sp title with a
 * fixed label above an 18sp body TextView.
 */
package com.obreren.gold;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InfoPage extends Activity {
    private TextView tvTitle, tvContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 创建布局
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        
        // 标题
        tvTitle = new TextView(this);
        tvTitle.setText("应用信息");
        tvTitle.setTextSize(24);
        layout.addView(tvTitle);
        
        // 内容
        tvContent = new TextView(this);
        tvContent.setTextSize(18);
        layout.addView(tvContent);
        
        // Called last, so the layout is attached with both children already added.
        setContentView(layout);
    }
}
