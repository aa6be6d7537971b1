/* Replacement for the chat SDK's ImageMessageBody (in-process, see README). */
package com.easemob.chat;

import java.io.File;

public class ImageMessageBody extends FileMessageBody {
    public ImageMessageBody(File image) {
        super(image);
    }
}
