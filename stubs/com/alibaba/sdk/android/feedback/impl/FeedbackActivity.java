/*
 * Stand-in for the Alibaba Cloud feedback SDK (com.alibaba.sdk.android.feedback), which no registry
 * serves: a plain stand-in with no feedback service behind it.
 */
package com.alibaba.sdk.android.feedback.impl;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

/** The feedback screen: a title in the theme colour, a text field and a send button that closes it. */
public class FeedbackActivity extends Activity {

    public static final String EXTRA_APP_EXT_INFO = "app_ext_info";
    public static final String EXTRA_UI_CUSTOM_INFO = "ui_custom_info";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("意见反馈");
        @SuppressWarnings("unchecked")
        Map<String, String> ui = (Map<String, String>) getIntent().getSerializableExtra(EXTRA_UI_CUSTOM_INFO);
        if (ui != null && ui.get("themeColor") != null) {
            title.setBackgroundColor(Color.parseColor(ui.get("themeColor")));
        }
        page.addView(title);
        page.addView(new EditText(this));
        Button send = new Button(this);
        send.setText("发送");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        page.addView(send);
        setContentView(page);
    }
}
