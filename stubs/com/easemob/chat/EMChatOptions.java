/* Replacement for the chat SDK's EMChatOptions: how new-message notifications are posted (in-process, see README). */
package com.easemob.chat;

public class EMChatOptions {
    boolean noticeBySound = true;
    boolean noticedByVibrate = true;
    boolean notificationEnable = true;
    OnNotificationClickListener clickListener;
    OnMessageNotifyListener notifyListener;

    public void setNoticeBySound(boolean noticeBySound) {
        this.noticeBySound = noticeBySound;
    }

    public void setNoticedByVibrate(boolean noticedByVibrate) {
        this.noticedByVibrate = noticedByVibrate;
    }

    /** Voice playback is the app's own; it reads its speaker setting itself. */
    public void setUseSpeaker(boolean useSpeaker) {
    }

    public void setNotificationEnable(boolean notificationEnable) {
        this.notificationEnable = notificationEnable;
    }

    public void setOnNotificationClickListener(OnNotificationClickListener listener) {
        this.clickListener = listener;
    }

    public void setNotifyText(OnMessageNotifyListener listener) {
        this.notifyListener = listener;
    }
}
