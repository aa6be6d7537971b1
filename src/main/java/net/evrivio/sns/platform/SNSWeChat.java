/*
 * Shares a feed to WeChat, either to a chat or to the timeline, by turning it into a
 * WXMediaMessage and sending it through an IWXAPI that is registered once. The result does not
 * come back to this class: publish keeps the callback in snsCallback, and WXEntryActivity later
 * reads getIWXAPI and getSNSCallback to pass WeChat's reply to it. publish therefore has to run
 * before that activity is created, because getIWXAPI returns null until then.
 */
package net.evrivio.sns.platform;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import net.evrivio.sns.SNSCallback;
import net.evrivio.sns.SNSFeed;
import net.evrivio.sns.SNSPlatform;
import net.evrivio.sns.SNSType;
import net.evrivio.sns.util.ImageUtils;

public class SNSWeChat extends SNSPlatform
{
	private IWXAPI iwxapi = null;
	private SNSCallback snsCallback = null;
	
	public SNSWeChat(String appKey, String appSec, String redirectUrl, boolean enableTimeline)
	{
		super(SNSType.SNSWeChat, "", appKey, appSec, redirectUrl, enableTimeline);
	}

	@Override
	public void logIn(Context context, final SNSCallback callback)
	{
	}
	
	@Override
	public void logOut(Context context, final SNSCallback callback)
	{
	}

	@Override
	public void publish(Context context, SNSFeed feed, final SNSCallback callback)
	{
		// The three-argument form always sends to a chat session, never to the timeline.
		publish(context, feed, callback, false);
	}
	
	@Override
	public void publish(Context context, SNSFeed feed, final SNSCallback callback, boolean toTimeline)
	{
		if(callback != null && feed != null)
		{
			// Timeline shares report the SNSWeChatCircle type instead of SNSWeChat.
			callback.setSnsType(toTimeline? SNSType.SNSWeChatCircle: SNSType.SNSWeChat);
			callback.start(feed);
		}
		
		// Stored even when it is null. A later publish replaces it, so only the latest call's
		// callback receives WeChat's reply through WXEntryActivity.
		snsCallback = callback;
		
		if(iwxapi == null)
		{
			// Created and registered with the app key on the first publish, then reused by later
			// publishes and by WXEntryActivity.
			iwxapi = WXAPIFactory.createWXAPI(context, getAppKey(), false);
			iwxapi.registerApp(getAppKey());
		}
		
		WXMediaMessage wxMediaMessage = new WXMediaMessage();
		wxMediaMessage.title = feed.getTitle();
		wxMediaMessage.description = feed.getDescription();
		if(feed.getThumbImage() != null)
		{
			// thumbData is set only when the feed has a thumbnail; otherwise it stays unset.
			wxMediaMessage.thumbData = ImageUtils.bmpToByteArray(feed.getThumbImage(), true);
		}
		
		switch(feed.getFeedType())
		{
		
		case Text:
			WXTextObject wxTextObject = new WXTextObject(feed.getContent());
			wxMediaMessage.mediaObject = wxTextObject;
			break;
		
		case Image:
			WXImageObject wxImageObject = new WXImageObject(feed.getImage());
			wxMediaMessage.mediaObject = wxImageObject;
			break;
		
		case Link:
			WXWebpageObject wxWebpageObject = new WXWebpageObject(feed.getLink());
			wxMediaMessage.mediaObject = wxWebpageObject;
			break;
		
		// Any other feed type leaves mediaObject unset, and the message is still sent.
		default:
			break;
		
		}
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current millisecond count serves as the transaction id, so two sends within the same
		// millisecond share one id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = wxMediaMessage;
		if(toTimeline)
		{
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}
		else
		{
			req.scene = SendMessageToWX.Req.WXSceneSession;
		}
		
		iwxapi.sendReq(req);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}
	
	public IWXAPI getIWXAPI()
	{
		return iwxapi;
	}
	
	public SNSCallback getSNSCallback()
	{
		return snsCallback;
	}
}
