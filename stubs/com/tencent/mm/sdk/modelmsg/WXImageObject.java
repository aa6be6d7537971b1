/* Stand-in for the WeChat share SDK (a sign-in/share service, not rebuilt): only what net.evrivio calls. */
package com.tencent.mm.sdk.modelmsg;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public WXImageObject(android.graphics.Bitmap bmp) {
    }
}
