/*
 * Offers a male and a female choice; either click calls UI.startChooseSingle with the matching
 * User.Sex. This screen does not finish itself, so it stays on the back stack under whatever that
 * call starts.
 */
package com.teltevia.friend.ui;

import android.os.Bundle;
import android.view.View;

import com.teltevia.friend.R;
import com.teltevia.friend.model.User;
import com.teltevia.friend.utils.UI;

/**
 * First sign-up step: the sex goes on to ChooseSingleActivity.
 */
public class ChooseSexActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_sex);

        findViewById(R.id.male).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UI.startChooseSingle(ChooseSexActivity.this, User.Sex.Male);
            }
        });
        findViewById(R.id.female).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UI.startChooseSingle(ChooseSexActivity.this, User.Sex.Female);
            }
        });
    }
}
