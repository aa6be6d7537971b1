/*
 * Shows either a spinner or the sign-in and sign-up buttons, depending on whether both a username
 * and a password are stored. Version.find always runs. Its callback saves the result for the
 * update dialog, and only then starts the automatic sign-in when an account is stored. A failed
 * sign-in swaps the spinner for the buttons.
 */
package com.teltevia.friend.ui;

import android.os.Bundle;
import android.view.View;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.LogInCallback;
import com.teltevia.friend.AppConfig;
import com.teltevia.friend.R;
import com.teltevia.friend.model.User;
import com.teltevia.friend.model.Version;
import com.teltevia.friend.utils.StringUtils;
import com.teltevia.friend.utils.UI;

import java.util.List;

import net.evrivio.annotation.ViewById;

/**
 * Launcher. Looks up the newest version for Home's update dialog first, then signs in again with
 * the stored account (success opens Home); without one, or after a failure, it offers sign in and
 * sign up.
 */
public class StartActivity extends BaseActivity {

    @ViewById(R.id.progress)
    private View progress;

    @ViewById(R.id.buttons)
    private View buttons;

    @ViewById(R.id.signin)
    private View signin;

    @ViewById(R.id.signup)
    private View signup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UI.startSignin(StartActivity.this);
            }
        });
        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UI.startChooseSex(StartActivity.this);
            }
        });

        // Both must be non-empty; an empty password alone shows the buttons, and no sign-in is
        // tried.
        final boolean stored = !StringUtils.isEmpty(AppConfig.getUsername())
                && !StringUtils.isEmpty(AppConfig.getPassword());
        showButtons(!stored);

        // Home reads the updater once in onCreate, so sign-in waits for this answer.
        Version.find(new FindCallback<Version>() {
            @Override
            public void done(List<Version> versions, AVException e) {
                // After a failed lookup the stored updater stays as it was; an empty result clears
                // it, and otherwise the first result is kept.
                if (e == null) {
                    AppConfig.setUpdater(versions.isEmpty() ? null : versions.get(0));
                }
                // Sign-in runs whether or not the version lookup succeeded.
                if (stored) {
                    signIn();
                }
            }
        });
    }

    private void signIn() {
        User.signIn(this, AppConfig.getUsername(), AppConfig.getPassword(), new LogInCallback<User>() {
            @Override
            public void done(User user, AVException e) {
                // Either a true result from UI.error or a null user brings the buttons back in
                // place of the spinner.
                if (UI.error(StartActivity.this, e) || user == null) {
                    showButtons(true);
                } else {
                    // Finished so this launcher screen leaves the back stack.
                    UI.startHome(StartActivity.this);
                    finish();
                }
            }
        });
    }

    /**
     * The buttons and the spinner are never visible at the same time.
     */
    private void showButtons(boolean show) {
        buttons.setVisibility(show ? View.VISIBLE : View.GONE);
        progress.setVisibility(show ? View.GONE : View.VISIBLE);
    }
}
