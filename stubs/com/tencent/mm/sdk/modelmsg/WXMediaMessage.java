/* Stand-in for the WeChat share SDK (a sign-in/share service, not rebuilt): only what net.evrivio calls. */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public interface IMediaObject {
    }
}
