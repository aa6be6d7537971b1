/* Replacement for the chat SDK's NormalFileMessageBody: a file sent as it is (in-process, see README). */
package com.easemob.chat;

import java.io.File;

public class NormalFileMessageBody extends FileMessageBody {
    public NormalFileMessageBody(File file) {
        super(file);
    }
}
