/*
 * Settings screen with three check boxes whose states are read from AppConfig on open and written
 * back to AppConfig on each change. initView attaches this activity as the listener, then initData
 * sets the stored states, and onCheckedChanged saves the toggled option and recomputes a combined
 * notification flag.
 */
package com.teltevia.friend.ui;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.teltevia.friend.AppConfig;
import com.teltevia.friend.R;

public class NotificationSettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    private final String TAG = getClass().getSimpleName();

    private CheckBox easemob_sound;
    private CheckBox easemob_vibrate;
    private CheckBox easemob_speaker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification_setting);
        initView();
        initData();
    }

    private void initView() {
        easemob_sound = (CheckBox) findViewById(R.id.easemob_sound);
        easemob_vibrate = (CheckBox) findViewById(R.id.easemob_vibrate);
        easemob_speaker = (CheckBox) findViewById(R.id.easemob_speaker);

        easemob_sound.setOnCheckedChangeListener(this);
        easemob_vibrate.setOnCheckedChangeListener(this);
        easemob_speaker.setOnCheckedChangeListener(this);
    }

    /**
     * The listeners are already attached at this point, so a setChecked that changes a box's state
     * fires onCheckedChanged, which writes the same value back.
     */
    private void initData() {
        easemob_sound.setChecked(AppConfig.getEasemobMsgSound());
        easemob_vibrate.setChecked(AppConfig.getEasemobMsgVibrate());
        easemob_speaker.setChecked(AppConfig.getEasemobMsgSpeaker());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()){
            case R.id.easemob_sound:
                AppConfig.setEasemobMsgSound(isChecked);
                break;
            case R.id.easemob_vibrate:
                AppConfig.setEasemobMsgVibrate(isChecked);
                break;
            case R.id.easemob_speaker:
                AppConfig.setEasemobMsgSpeaker(isChecked);
                break;
        }

        // The combined flag follows sound and vibrate only; speaker has no effect on it. Example:
        // sound off and vibrate on gives true; both off gives false.
        if(!easemob_sound.isChecked() && !easemob_vibrate.isChecked()){
            AppConfig.setEasemobMsgNotification(false);
        }else{
            AppConfig.setEasemobMsgNotification(true);
        }
    }
}
