/*
 * Binds the SNSLaiWang platform type to an app key, secret, redirect URL and timeline flag through
 * the SNSPlatform constructor, with an empty app id. The logIn, logOut, publish and
 * onActivityResult bodies here are empty, so none of them calls the callback it is given.
 */
package net.evrivio.sns.platform;

import android.content.Context;
import android.content.Intent;

import net.evrivio.sns.SNSCallback;
import net.evrivio.sns.SNSFeed;
import net.evrivio.sns.SNSPlatform;
import net.evrivio.sns.SNSType;

public class SNSLaiWang extends SNSPlatform
{
	public SNSLaiWang(String appKey, String appSec, String redirectUrl, boolean enableTimeline)
	{
		super(SNSType.SNSLaiWang, "", appKey, appSec, redirectUrl, enableTimeline);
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
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}
}
