/*
 * Each voice message row gets its own listener, and the two static fields hold the one playback
 * shared by all of them, so starting any message first stops whatever another listener is playing.
 * Playback goes to the speaker or the earpiece according to the stored speaker setting. When the
 * file ends, playback stops the same way a second tap stops it.
 */
package com.teltevia.friend.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chat.EMMessage;
import com.easemob.chat.VoiceMessageBody;
import com.teltevia.friend.AppConfig;
import com.teltevia.friend.R;

/**
 * Plays a voice message's local file, one message at a time, animating its icon while it plays.
 * A tap on the message that is playing stops it; a tap on another stops the current one first.
 */
public class VoicePlayClickListener implements View.OnClickListener {

    /**
     * Set only after a file has prepared and started, and cleared in stopPlayVoice; while it is
     * true, currentPlayListener is the listener that is playing.
     */
    public static boolean isPlaying = false;
    public static VoicePlayClickListener currentPlayListener = null;

    private final EMMessage message;
    private final ImageView voiceIcon;
    private final AudioManager audioManager;
    private MediaPlayer mediaPlayer;
    private Drawable idleIcon;

    public VoicePlayClickListener(EMMessage message, ImageView voiceIcon, TextView voiceLen, BaseAdapter adapter, Activity activity, String username) {
        this.message = message;
        this.voiceIcon = voiceIcon;
        this.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onClick(View v) {
        if (isPlaying) {
            // Message ids decide whether this tap hits the playing message: the same id stops
            // playback and returns, while a different id stops the old message and falls through
            // to play this one.
            boolean same = currentPlayListener.message.getMsgId().equals(message.getMsgId());
            currentPlayListener.stopPlayVoice();
            if (same) {
                return;
            }
        }
        playVoice(((VoiceMessageBody) message.getBody()).getLocalUrl());
    }

    private void playVoice(String path) {
        boolean speaker = AppConfig.getEasemobMsgSpeaker();
        audioManager.setSpeakerphoneOn(speaker);
        // Speaker on uses normal mode on the music stream; speaker off uses communication mode on
        // the voice-call stream, which plays through the earpiece.
        audioManager.setMode(speaker ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_COMMUNICATION);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(speaker ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL);
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
        } catch (Exception e) {
            mediaPlayer.release();
            mediaPlayer = null;
            audioManager.setMode(AudioManager.MODE_NORMAL);
            return;
        }
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopPlayVoice();
            }
        });
        isPlaying = true;
        currentPlayListener = this;
        mediaPlayer.start();

        // Keeps the row's current icon so stopPlayVoice can restore it; the playing drawable must
        // be an animation list for the cast below.
        idleIcon = voiceIcon.getDrawable();
        voiceIcon.setImageResource(message.direct == EMMessage.Direct.RECEIVE
                ? R.drawable.voice_from_playing : R.drawable.voice_to_playing);
        ((AnimationDrawable) voiceIcon.getDrawable()).start();
    }

    /**
     * Needs a live player, so it may only run while this listener is playing; it resets the audio
     * mode and clears the shared state.
     */
    public void stopPlayVoice() {
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
        audioManager.setMode(AudioManager.MODE_NORMAL);
        voiceIcon.setImageDrawable(idleIcon);
        isPlaying = false;
        currentPlayListener = null;
    }
}
