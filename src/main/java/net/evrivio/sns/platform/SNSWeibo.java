/*
 * Logs in to Weibo by single sign-on through the Weibo SDK's SsoHandler and reports the result to
 * an SNSCallback. logIn builds a WeiboAuth and an SsoHandler once, from the app key, redirect URL
 * and scope, and then reuses them. onActivityResult forwards activity results to that same
 * handler, which is how the sign-on flow finishes, so the hosting activity has to pass its results
 * through. logOut and publish have empty bodies.
 */
package net.evrivio.sns.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import net.evrivio.sns.SNSCallback;
import net.evrivio.sns.SNSException;
import net.evrivio.sns.SNSFeed;
import net.evrivio.sns.SNSPlatform;
import net.evrivio.sns.SNSResponse;
import net.evrivio.sns.SNSType;

public class SNSWeibo extends SNSPlatform
{
	private SsoHandler ssoHandler;
	private WeiboAuth weiboAuth;
	
	public SNSWeibo(String appKey, String appSec, String redirectUrl)
	{
		super(SNSType.SNSWeibo, "", appKey, appSec, redirectUrl, false);
	}
	
	@Override
	public void logIn(Context context, final SNSCallback callback)
	{
		callback.setSnsType(getSNSType());
		
		if(weiboAuth == null || ssoHandler == null)
		{
			// The context must be an Activity; the cast throws ClassCastException otherwise.
			Activity activity = (Activity)context;
			weiboAuth = new WeiboAuth(activity, getAppKey(), getRedirectUrl(), getScope());
			ssoHandler = new SsoHandler(activity, weiboAuth);
		}
		
		ssoHandler.authorize(new WeiboAuthListener() {
			@Override
			public void onCancel()
			{
				callback.done(Activity.RESULT_CANCELED, null, null);
			}

			@Override
			public void onComplete(Bundle bundle)
			{
				// The bundle from the SDK is dropped; only an empty SNSResponse reaches the
				// callback.
				callback.done(Activity.RESULT_OK, new SNSResponse(), null);
			}

			@Override
			public void onWeiboException(WeiboException e)
			{
				callback.done(Activity.RESULT_FIRST_USER, null, new SNSException(e));
			}
		});
	}
	
	@Override
	public void logOut(Context context, final SNSCallback callback)
	{
	}

	@Override
	public void publish(Context context, SNSFeed feed, final SNSCallback callback)
	{
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Before the first logIn there is no handler, so results that arrive earlier are ignored.
		if(ssoHandler != null)
		{
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
