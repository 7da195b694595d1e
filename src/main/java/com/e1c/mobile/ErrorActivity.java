package com.e1c.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Crash report screen, run in its own process: shows the stack trace passed in the "stack" extra.
 */
public class ErrorActivity extends Activity {
    public TextView stackView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(R.string.app_error_title);
        title.setTextSize(20);
        layout.addView(title);
        stackView = new TextView(this);
        stackView.setTextIsSelectable(true);
        stackView.setText(getIntent().getStringExtra("stack"));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(stackView);
        layout.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        Button close = new Button(this);
        close.setText(R.string.app_error_close);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(close);
        setContentView(layout);
    }
}
