/*
 * Settings menu whose buttons each open another screen through UI helpers, sign the user out, or
 * confirm and close the app. It also shows the installed version name. On the check_version click
 * it queries Version records and offers a download dialog when the first record reports a newer
 * version. The dialog is kept in verDialog so its cancel button can close it.
 */
package com.teltevia.friend.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FindCallback;
import com.teltevia.friend.AppConfig;
import com.teltevia.friend.R;
import com.teltevia.friend.model.User;
import com.teltevia.friend.model.Version;
import com.teltevia.friend.utils.MsgBox;
import com.teltevia.friend.utils.UI;

import java.util.List;

import net.evrivio.annotation.OnClick;
import net.evrivio.annotation.ViewById;

public class SettingActivity extends BaseActivity {

    private final String TAG = getClass().getSimpleName();


    @ViewById(R.id.password)
    private Button editPassword;

    @ViewById(R.id.authorize_sns)
    private Button authorizeSNS;

    @ViewById(R.id.notification)
    private Button notification;

    @ViewById(R.id.feedback)
    private Button feedback;

    @ViewById(R.id.share)
    private Button share;

    @ViewById(R.id.signout)
    private Button signout;

    @ViewById(R.id.about)
    private Button about;

    @ViewById(R.id.app_exit)
    private Button appExit;

    @ViewById(R.id.version_name)
    private TextView versionName;

    /**
     * Set just before the update dialog is shown; the cancel button's listener reads it, so it
     * must be assigned before that button can be pressed.
     */
    private AlertDialog verDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);
        initView();
        initData();

    }

    private void initView(){
        editPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UI.startEditPassword(SettingActivity.this);
            }
        });
        authorizeSNS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UI.startAuthorizeSNS(SettingActivity.this);
            }
        });
        notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UI.startNotificationSetting(SettingActivity.this);
            }
        });
        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UI.startFeedback(SettingActivity.this);
            }
        });
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UI.startShareFriend(SettingActivity.this);
            }
        });
        signout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signs out first, then opens the start screen; this activity is not finished
                // here.
                User.signOut(SettingActivity.this);
                UI.startStart(SettingActivity.this);
            }
        });
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UI.startAbout(SettingActivity.this);
            }
        });

        appExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MsgBox.show(SettingActivity.this, getString(R.string.app_exit_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // finishAffinity closes this activity and those below it in the task that
                        // share its affinity; it runs only from the dialog's confirm listener.
                        ActivityCompat.finishAffinity(SettingActivity.this);
                    }
                }, null);
            }
        });

        // Read from AppConfig's package info, so it shows the installed build's versionName.
        versionName.setText(AppConfig.getPackageInfo().versionName);
    }

    private void initData(){

    }

    /**
     * Bound to the check_version view by the annotation rather than by a listener set in initView.
     */
    @OnClick(R.id.check_version)
    public void checkVersion(){
        Version.find(new FindCallback<Version>() {
            @Override
            public void done(List<Version> versions, AVException e) {
                // The result is used only when UI.error reports no error.
                if (!UI.error(SettingActivity.this, e)) {
                    // Only the first record is checked. An empty list, or a first record that is
                    // not new, falls through to the up-to-date toast.
                    if (versions.size() > 0 && versions.get(0).isNewVersion()) {
                        final Version ver = versions.get(0);

                        DialogInterface.OnClickListener download = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the record's URL with a VIEW intent, leaving the download
                                // to whichever app handles that link.
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                intent.setData(Uri.parse(ver.getUrl()));
                                startActivity(intent);
                            }
                        };

                        // Built fresh on every check; any previous verDialog reference is
                        // overwritten.
                        AlertDialog.Builder b = new AlertDialog.Builder(SettingActivity.this);
                        b.setTitle(getString(R.string.new_version));
                        b.setMessage(ver.getContent());
                        b.setPositiveButton(R.string.update, download);
                        // A forced update gets no cancel button, so update is the only way out of
                        // the dialog.
                        if(!ver.isForce()){
                            b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    verDialog.cancel();
                                }
                            });
                        }
                        verDialog = b.create();
                        // Touching outside never closes this dialog, forced or not.
                        verDialog.setCanceledOnTouchOutside(false);
                        // A forced update cannot be closed with the back key either.
                        verDialog.setCancelable(!ver.isForce());
                        verDialog.show();
                    } else {
                        UI.makeToast(SettingActivity.this, R.string.is_the_latest_version);
                        // No newer version: the stored updater is cleared to null.
                        AppConfig.setUpdater(null);
                    }

                }

            }
        });
    }

}
