/*
 * Receives WeChat's reply to a share. On create it fetches the SNSWeChat platform from SNS and
 * hands the launching intent to that platform's IWXAPI, which then calls onReq or onResp on this
 * activity. onResp turns the response code into a done call on the callback stored by the last
 * SNSWeChat.publish, then closes the activity.
 */
package net.evrivio.sns.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import net.evrivio.sns.SNS;
import net.evrivio.sns.SNSException;
import net.evrivio.sns.SNSResponse;
import net.evrivio.sns.SNSType;
import net.evrivio.sns.platform.SNSWeChat;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler
{
	private SNSWeChat snsWeChat;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Depends on SNSWeChat.publish having already created the IWXAPI in this process; before
		// that, getIWXAPI returns null.
		snsWeChat = (SNSWeChat)SNS.get(SNSType.SNSWeChat);
		
		snsWeChat.getIWXAPI().handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req)
	{
	}

	@Override
	public void onResp(BaseResp resp)
	{
		// Any other error code, or a share published without a callback, calls no callback, but
		// the activity still finishes.
		if(snsWeChat.getSNSCallback() != null)
		switch(resp.errCode)
		{
		case BaseResp.ErrCode.ERR_OK:
			snsWeChat.getSNSCallback().done(Activity.RESULT_OK, new SNSResponse(), null);
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			snsWeChat.getSNSCallback().done(Activity.RESULT_CANCELED, null, null);
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			// A denied authorization is reported as a failure with an empty SNSException and no
			// response.
			snsWeChat.getSNSCallback().done(Activity.RESULT_FIRST_USER, null, new SNSException());
			break;
		}
		
		finish();
	}
}
