/*
 * Registers the SMS platform type with SNSPlatform, using no app id, key, secret or redirect URL.
 * Its logIn, logOut, publish and onActivityResult bodies are empty, so calling them does nothing
 * and never reaches the callback.
 */
package net.evrivio.sns.platform;

import android.content.Context;
import android.content.Intent;

import net.evrivio.sns.SNSCallback;
import net.evrivio.sns.SNSFeed;
import net.evrivio.sns.SNSPlatform;
import net.evrivio.sns.SNSType;

public class SNSSms extends SNSPlatform
{
	/**
	 * Takes no credentials: every key slot is empty and enableTimeline is always false.
	 */
	public SNSSms()
	{
		super(SNSType.SNSSms, "", "", "", "", false);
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
