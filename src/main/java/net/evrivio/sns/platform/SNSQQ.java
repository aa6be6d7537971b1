/*
 * Logs in to QQ through the Tencent SDK and reports each outcome to an SNSCallback as a result
 * code plus either an SNSResponse or an SNSException. logIn and logOut share the single Tencent
 * instance held in mTencent, which is built from the app id and the application context. The login
 * listener maps a cancel to RESULT_CANCELED, a completion to RESULT_OK and a UiError to
 * RESULT_FIRST_USER. getDefaultPermissions supplies the one scope "all".
 */
package net.evrivio.sns.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.Arrays;
import java.util.List;

import net.evrivio.sns.SNSCallback;
import net.evrivio.sns.SNSException;
import net.evrivio.sns.SNSFeed;
import net.evrivio.sns.SNSPlatform;
import net.evrivio.sns.SNSResponse;
import net.evrivio.sns.SNSType;

/**
 * Logs in through the Tencent SDK. The SDK instance is created on the first logIn or logOut and
 * reused after that.
 */
public class SNSQQ extends SNSPlatform
{
	private Tencent mTencent;
	
	public SNSQQ(String appId, boolean enableTimeline)
	{
		super(SNSType.SNSQQ, appId, "", "", "", enableTimeline);
	}
	
	@Override
	public List<String> getDefaultPermissions()
	{
		String[] permissions = { "all" };
		return Arrays.asList(permissions);
	}
	
	@Override
	public void logIn(Context context, final SNSCallback callback)
	{
		// The type is set before any outcome, so every done call below carries the QQ type,
		// including the early failure.
		callback.setSnsType(getSNSType());
		
		if(mTencent == null)
		{
			mTencent = Tencent.createInstance(getAppId(), context.getApplicationContext());
			if(mTencent == null)
			{
				// If the SDK cannot be created, the login is reported as failed with no response,
				// and no login is attempted; mTencent stays null, so the next call tries to create
				// it again.
				callback.done(Activity.RESULT_FIRST_USER, null, new SNSException());
				return;
			}
		}
		
		// The context is cast to Activity, so logIn needs an Activity context; any other Context
		// throws ClassCastException here.
		mTencent.login((Activity)context, getScope(), new IUiListener() {
			@Override
			public void onCancel()
			{
				callback.done(Activity.RESULT_CANCELED, new SNSResponse(), null);
			}

			@Override
			public void onComplete(Object response)
			{
				// The SDK's response object is dropped; the callback only gets an empty
				// SNSResponse.
				callback.done(Activity.RESULT_OK, new SNSResponse(), null);
			}

			@Override
			public void onError(UiError uiError)
			{
				callback.done(Activity.RESULT_FIRST_USER, null, new SNSException(uiError));
			}
		});
	}
	
	@Override
	public void logOut(Context context, final SNSCallback callback)
	{
		// Without a logIn in this process, the SDK is created here, as logIn does.
		if(mTencent == null)
		{
			mTencent = Tencent.createInstance(getAppId(), context.getApplicationContext());
		}
		mTencent.logout(context);
		// Logout is reported as done with RESULT_OK right after the SDK call, with no response
		// object.
		callback.done(Activity.RESULT_OK, null, null);
	}
	
	@Override
	public void publish(Context context, SNSFeed feed, SNSCallback callback)
	{
		Bundle params = new Bundle();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}
}
