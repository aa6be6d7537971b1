/*
 * Asks whether the user is single, using a sex code passed as the first extra. It then starts
 * signup with that sex and a YES or NO single choice.
 */
package com.teltevia.friend.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.teltevia.friend.R;
import com.teltevia.friend.model.User;
import com.teltevia.friend.utils.UI;

public class ChooseSingleActivity extends BaseActivity {

	private final String TAG = getClass().getSimpleName();
	private Button single, not_single;
	private User.Sex sex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_single);
		initView();
		initData();
	}

	private void initView() {
		single = (Button) findViewById(R.id.single);
		not_single = (Button) findViewById(R.id.not_single);

		single.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons pass the sex read in initData, which runs after these listeners are
				// set but before any click can happen.
				UI.startSignup(ChooseSingleActivity.this, sex, User.Single.YES);
			}
		});
		not_single.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UI.startSignup(ChooseSingleActivity.this, sex, User.Single.NO);
			}
		});
	}

	private void initData() {
		try {
			sex = User.Sex.valueOf(getExtraObj1(Integer.class).intValue());
		} catch (NullPointerException e) {
			UI.makeToast(this, "性别选择错误，请重选！");
			onBackPressed();
		}
	}
}
