package com.teltevia.friend.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.teltevia.friend.R;
import com.teltevia.friend.model.User;

public class AuthorizeSNSActivity extends BaseActivity implements View.OnClickListener {

	private TextView weibo_status;
	private TextView tencent_status;
	private Button weibo;
	private Button tencent;

	private final String TAG = AuthorizeSNSActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authorize_sns);
		initView();
		initData();
	}

	/**
	 * Binds the Weibo and Tencent buttons and their status labels by id. setContentView must run
	 * first, or every findViewById returns null.
	 */
	private void initView() {
		weibo = (Button) findViewById(R.id.weibo);
		weibo_status = (TextView) findViewById(R.id.weibo_status);
		tencent = (Button) findViewById(R.id.tencent);
		tencent_status = (TextView) findViewById(R.id.tencent_status);
	}

	private void initData() {
		User.getCurrentUser();
	}

	@Override
	public void onClick(View v) {
	}
}
