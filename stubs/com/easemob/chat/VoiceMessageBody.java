/* Replacement for the chat SDK's VoiceMessageBody: a voice file and its length in seconds (in-process, see README). */
package com.easemob.chat;

import java.io.File;

public class VoiceMessageBody extends FileMessageBody {
    private final int length;

    public VoiceMessageBody(File voice, int length) {
        super(voice);
        this.length = length;
    }

    public int getLength() {
        return length;
    }
}
