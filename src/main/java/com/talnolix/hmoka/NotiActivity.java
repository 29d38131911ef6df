package com.talnolix.hmoka;

import android.os.Bundle;
import android.widget.TextView;

import common.BaseActivity;

/**
 * Shows the push message it is handed as "pushMessage" until it is closed.
 */
public class NotiActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noti);

        ((TextView) findViewById(R.id.noti_message)).setText(getIntent().getStringExtra("pushMessage"));
        findViewById(R.id.noti_close).setOnClickListener(v -> finish());
    }
}
