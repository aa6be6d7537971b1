package com.teltevia.friend.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.LogInCallback;
import com.teltevia.friend.R;
import com.teltevia.friend.model.User;
import com.teltevia.friend.utils.StringUtils;
import com.teltevia.friend.utils.UI;

/**
 * Sign-in screen: checks phone and password locally, then signs in through User.signIn and opens
 * home once a user comes back.
 */
public class SigninActivity extends BaseActivity {
    private final String TAG = getClass().getSimpleName();

    private EditText phone;
    private EditText password;

    private Button signin;
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signin);

        initView();
        initData();
    }

    private void initView() {
        phone = (EditText) findViewById(R.id.phone);
        password = (EditText) findViewById(R.id.password);
        signin = (Button) findViewById(R.id.signin);
        signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signin();
            }
        });
        // Not cancelable, so the dialog stays up until the sign-in callback dismisses it on either
        // path.
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.signin_ing));
        progress.setCancelable(false);
    }

    private void initData() {

    }

    /**
     * Checks run in order and stop at the first failure, which gets focus and an error. The phone
     * must be 11 characters or exactly "10000", and the password 6 to 30 characters. Only when all
     * checks pass is the request sent.
     */
    private void signin() {
        String phone            = this.phone.getText().toString();
        String password         = this.password.getText().toString();

        if(StringUtils.isEmpty(phone)) {
            UI.focus(this.phone);
            this.phone.setError(getString(R.string.phone_required));
        }
        else if(phone.length() != 11 && !phone.equals(User.ASSISTANT_USERNAME)) {
            UI.focus(this.phone);
            this.phone.setError(getString(R.string.phone_invalid));
        }
        else if(StringUtils.isEmpty(password)) {
            UI.focus(this.password);
            this.password.setError(getString(R.string.password_required));
        }
        else if(password.length() < 6 || password.length() > 30) {
            UI.focus(this.password);
            this.password.setError(getString(R.string.password_invalid));
        }
        else {
            UI.hideSoftInput(this);
            progress.show();
            User.signIn(this, phone, password, new LogInCallback<User>() {
                @Override
                public void done(final User user, AVException e) {
                    // When UI.error reports a failure, only the dialog is dismissed and the screen
                    // stays for another try.
                    if(UI.error(SigninActivity.this, e))
                        progress.dismiss();
                    else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The worker thread only posts back, so dismissal and navigation
                                // run on the UI thread. Home opens only for a non-null user.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress.dismiss();
                                        if(user != null)
                                            UI.startHome(SigninActivity.this);
                                    }
                                });
                            }
                        }).start();
                    }
                }
            });
        }
    }
}
