/*
 * Lets the user link a Weibo or QQ account through the SNS library and shows the result next to
 * the tapped button. A click picks the platform and its status label, then starts the login with a
 * callback that writes the status. The platform is kept in a field so that onActivityResult can
 * pass the returned login result back to SNS for that same platform.
 */
package com.teltevia.friend.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.teltevia.friend.R;
import com.teltevia.friend.model.User;

import net.evrivio.sns.SNS;
import net.evrivio.sns.SNSCallback;
import net.evrivio.sns.SNSException;
import net.evrivio.sns.SNSResponse;
import net.evrivio.sns.SNSType;

public class AuthorizeSNSActivity extends BaseActivity implements View.OnClickListener {

	private TextView weibo_status;
	private TextView tencent_status;
	private Button weibo;
	private Button tencent;
	private SNSType snsType;

	private final String TAG = AuthorizeSNSActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authorize_sns);
		initView();
		initData();
	}

	private void initView() {
		weibo = (Button) findViewById(R.id.weibo);
		weibo_status = (TextView) findViewById(R.id.weibo_status);
		tencent = (Button) findViewById(R.id.tencent);
		tencent_status = (TextView) findViewById(R.id.tencent_status);
		weibo.setOnClickListener(this);
		tencent.setOnClickListener(this);
	}

	private void initData() {
		User.getCurrentUser();
	}

	@Override
	public void onClick(View v) {
		// Only the two buttons carry this listener, so any view that is not weibo is the tencent
		// button.
		final TextView status = v == weibo ? weibo_status : tencent_status;
		snsType = v == weibo ? SNSType.SNSWeibo : SNSType.SNSQQ;
		SNS.loginWithCallback(this, snsType, new SNSCallback() {
			@Override
			public void done(int resultCode, SNSResponse response, SNSException e) {
				// RESULT_OK maps to authorized, RESULT_CANCELED to unauthorized, and every other
				// code to failed.
				status.setText(resultCode == SNS.RESULT_OK ? R.string.sns_authorized
						: resultCode == SNS.RESULT_CANCELED ? R.string.sns_unauthorized : R.string.sns_authorize_failed);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SNS.onActivityResult(requestCode, resultCode, data, snsType);
	}
}
