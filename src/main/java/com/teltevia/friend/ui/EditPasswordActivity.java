/*
 * Changes the current user's password. A tap on the button checks the three fields in order and
 * stops at the first problem, focusing that field and showing an error on it. When every check
 * passes, a non-cancelable progress dialog covers the server call. On success the new password is
 * stored in the app config, a toast is shown and the screen closes.
 */
package com.teltevia.friend.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.UpdatePasswordCallback;
import com.teltevia.friend.AppConfig;
import com.teltevia.friend.R;
import com.teltevia.friend.model.User;
import com.teltevia.friend.utils.StringUtils;
import com.teltevia.friend.utils.UI;

public class EditPasswordActivity extends BaseActivity {

	private final String TAG = getClass().getSimpleName();

	private EditText old_password, new_password, confirm_password;
	private Button sure;
	private ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_password);
		initView();
		initData();
	}

	private void initView() {
		old_password = (EditText) findViewById(R.id.old_password);
		new_password = (EditText) findViewById(R.id.new_password);
		confirm_password = (EditText) findViewById(R.id.confirm_password);
		sure = (Button) findViewById(R.id.sure);
		UI.focus(old_password);

		sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editPassword();
			}
		});

		progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.edit_password_ing));
		// Non-cancelable, so the user cannot dismiss it while the update runs. The callback
		// dismisses it whatever the result.
		progress.setCancelable(false);
	}

	private void initData() {
	}

	private void editPassword() {
		String oldPassword = old_password.getText().toString();
		String newPassword = new_password.getText().toString();
		String confirmPassword = confirm_password.getText().toString();
		if (StringUtils.isEmpty(oldPassword)) {
			UI.focus(old_password);
			old_password.setError(getString(R.string.old_password_required));
			return;
		} else {
			// Lengths from 6 to 30 inclusive pass. For example, a 5-character password fails here,
			// while one of 6 or 30 characters goes on to the next field.
			if (oldPassword.length() < 6 || oldPassword.length() > 30) {
				UI.focus(old_password);
				old_password.setError(getString(R.string.password_invalid));
				return;
			}
		}
		if (StringUtils.isEmpty(newPassword)) {
			UI.focus(new_password);
			new_password.setError(getString(R.string.new_password_required));
			return;
		} else {
			if (newPassword.length() < 6 || newPassword.length() > 30) {
				UI.focus(new_password);
				new_password.setError(getString(R.string.password_invalid));
				return;
			}
		}
		if (StringUtils.isEmpty(confirmPassword)) {
			UI.focus(confirm_password);
			confirm_password.setError(getString(R.string.confirm_password_required));
			return;
		} else {
			if (confirmPassword.length() < 6 || confirmPassword.length() > 30) {
				UI.focus(confirm_password);
				confirm_password.setError(getString(R.string.password_invalid));
				return;
			}
		}
		// The two fields are compared only after each has passed its own checks. A mismatch is
		// reported on the new-password field, not the confirm field.
		if (!newPassword.equals(confirmPassword)) {
			UI.focus(new_password);
			new_password.setError(getString(R.string.password_invalid));
			return;
		}
		progress.show();
		User.getCurrentUser().updatePasswordInBackground(oldPassword, newPassword, new UpdatePasswordCallback() {
			@Override
			public void done(AVException e) {
				progress.dismiss();
				if (!UI.error(EditPasswordActivity.this, e)) {
					// The stored password changes only when UI.error reports no failure, so a
					// failed update leaves it as it was.
					AppConfig.setPassword(newPassword);
					UI.makeToast(EditPasswordActivity.this, R.string.edit_password_success);
					finish();
				}

			}
		});
	}
}
