/* Replacement for the chat SDK's VoiceRecorder: records AMR voice with Android's MediaRecorder and reports the volume 0..15 as Message.what to a Handler (in-process, see README). */
package com.easemob.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;

import java.io.File;
import java.io.IOException;

public class VoiceRecorder {
    private final Handler handler;
    private MediaRecorder recorder;
    private boolean recording;
    private File file;
    private long startTime;

    public VoiceRecorder(Handler handler) {
        this.handler = handler;
    }

    /** Records into the app's files dir as toUsername + start time + ".amr" (path ignored) and returns the file's path. */
    public String startRecording(String path, String toUsername, Context context) throws IOException {
        File dir = new File(context.getFilesDir(), "voice");
        dir.mkdirs();
        startTime = System.currentTimeMillis();
        file = new File(dir, getVoiceFileName(toUsername));
        file.createNewFile();
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setAudioChannels(1);
        recorder.setAudioSamplingRate(8000);
        recorder.setOutputFile(file.getPath());
        recorder.prepare();
        recorder.start();
        synchronized (this) {
            recording = true;
        }
        final MediaRecorder current = recorder;
        new Thread(new Runnable() {
            public void run() {
                while (true) {
                    synchronized (VoiceRecorder.this) {
                        if (!recording || current != recorder) {
                            return;
                        }
                        handler.sendEmptyMessage(Math.min(15, current.getMaxAmplitude() * 16 / 32768));
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }).start();
        return file.getPath();
    }

    /** Stops and deletes the recording. */
    public void discardRecording() {
        if (recording) {
            try {
                stop();
            } catch (RuntimeException e) {
                // nothing usable was recorded
            }
            file.delete();
        }
    }

    /** Stops the recording and returns its length in whole seconds. */
    public int stopRecoding() {
        stop();
        return (int) ((System.currentTimeMillis() - startTime) / 1000);
    }

    private synchronized void stop() {
        recording = false;
        try {
            recorder.stop();
        } finally {
            recorder.release();
        }
    }

    public String getVoiceFilePath() {
        return file.getPath();
    }

    public String getVoiceFileName(String toUsername) {
        return toUsername + startTime + ".amr";
    }
}
