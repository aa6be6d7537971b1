/* Stand-in for the WeChat share SDK (a sign-in/share service, not rebuilt): only what net.evrivio calls. */
package com.tencent.mm.sdk.modelmsg;

public class WXTextObject implements WXMediaMessage.IMediaObject {
    public WXTextObject(String text) {
    }
}
