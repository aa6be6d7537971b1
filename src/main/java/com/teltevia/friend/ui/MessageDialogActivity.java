/*
 * Shows a push message in a dialog and routes the user when its button is tapped. onResume reads
 * the push payload from the intent extras, which fills the dialog texts and the type field.
 * onClick closes the dialog and uses that type to choose the next screen. Dismissing the dialog by
 * any path finishes the activity.
 */
package com.teltevia.friend.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.teltevia.friend.R;
import com.teltevia.friend.utils.UI;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDialogActivity extends BaseActivity implements DialogInterface.OnDismissListener, View.OnClickListener {
    private final String TAG = getClass().getSimpleName();
    private TextView title, summary;
    private Button viewNow;
    private AlertDialog dialog;
    private String type;
    private String _title, _summary;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets the next onResume read the newest payload instead of
        // the one that first started the activity.
        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_dialog);

        init();
    }

    private void init() {
        // The layout is set after show(). The title, summary and button are then looked up on the
        // dialog, not on the activity.
        dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        dialog.setContentView(R.layout.dialog_message);
        title = (TextView) dialog.findViewById(R.id.title);
        summary = (TextView) dialog.findViewById(R.id.summary);

        viewNow = (Button) dialog.findViewById(R.id.yes);
        viewNow.setOnClickListener(this);

        dialog.setOnDismissListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (getIntent().getExtras() != null) {
                // The payload is a JSON string in which "type" and "alert" are required. A missing
                // key throws JSONException, which is swallowed and leaves the layout's own text in
                // place.
                if (getIntent().getExtras().getString("com.avos.avoscloud.Data") != null) {
                    AVAnalytics.trackAppOpened(getIntent());
                    JSONObject json = new JSONObject(getIntent().getExtras().getString("com.avos.avoscloud.Data"));
                    type = json.getString("type");
                    _title = json.getString("alert");

                    // Only "comment" reads a "summary" key. It shows the title view with the alert
                    // in it, while every other type puts the alert text in the summary view.
                    if (type.equals("comment")) {
                        _summary = json.getString("summary");
                        viewNow.setText(R.string.ok);
                        title.setVisibility(View.VISIBLE);
                        title.setText(_title);
                        summary.setText(_summary);
                    } else {
                        summary.setText(_title);
                    }
                }
            }
        } catch (NullPointerException | JSONException e) {

        }
    }

    @Override
    public void onClick(View v) {
        if (dialog != null) {
            // Dismissing first triggers onDismiss, which finishes this activity, so any screen
            // started below opens in its place.
            dialog.dismiss();
            // Numbers 0 to 2 select a message-center tab. A "comment" type, any unlisted type, or
            // a payload without one only closes the dialog.
            if (type == null) {
                return;
            }
            if (type.equals("add_friend")) {// 添加好友
                UI.startMessageCenter(this, 0);
            } else if (type.equals("say_hi")) {// 招呼好友
                UI.startMessageCenter(this, 1);
            } else if (type.equals("match")) {// 配对好友
                UI.startMessageCenter(this, 2);
            } else if (type.equals("match_ask")) {// 介绍请求
                // All push extras are forwarded, so the target screen can read the same payload.
                startActivity(new Intent(this, MatchAskActivity.class).putExtras(getIntent().getExtras()));
            } else if (type.equals("comment")) {// 公告

            } else if (type.equals("like_me")) {// 谁喜欢我
                UI.startHome(this, "like_me");
            } else if (type.equals("post_comment")) {// 话题回复通知
                UI.startPostDetail(this, getIntent().getExtras());
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }
}
