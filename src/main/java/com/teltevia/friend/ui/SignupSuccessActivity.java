/*
 * Its only way forward is the button, which calls UI.startHome and then finishes this screen so it
 * leaves the back stack.
 */
package com.teltevia.friend.ui;

import android.os.Bundle;
import android.view.View;

import com.teltevia.friend.R;
import com.teltevia.friend.utils.UI;

/**
 * Shown after sign-up in a cleared task; its button goes on to Home.
 */
public class SignupSuccessActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_success);
        // BaseActivity turns the up button on; it is turned off here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        findViewById(R.id.go_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UI.startHome(SignupSuccessActivity.this);
                finish();
            }
        });
    }
}
