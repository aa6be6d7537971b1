/*
 * Image-loader downloader that adds the chat SDK access token as a bearer Authorization header, an
 * optional share-secret header and an octet-stream Accept header to each HTTP connection it opens.
 */
package com.teltevia.friend.utils;

import android.content.Context;

import com.easemob.chat.EMChatManager;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

public class EMImageDownloader extends BaseImageDownloader {
	
	private String secret;

	public EMImageDownloader(Context context, String secret) {
		super(context);
		this.secret = secret;
	}

	/**
	 * Leaves secret null, so share-secret is sent only when a String is passed with the load.
	 */
	public EMImageDownloader(Context context, int connectTimeout,
			int readTimeout) {
		super(context, connectTimeout, readTimeout);
	}
	
	@Override
	public HttpURLConnection createConnection(String url, Object extra)
			throws IOException {
		HttpURLConnection httpURLConnection = super.createConnection(url, extra);
		httpURLConnection.addRequestProperty("Authorization", "Bearer "
				+ EMChatManager.getInstance().getAccessToken());
		// A secret passed with the load (extraForDownloader) comes before the one given here.
		String shareSecret = extra instanceof String ? (String) extra : secret;
		// isEmpty treats null and whitespace-only values as absent, so no header is added for
		// them.
		if (!StringUtils.isEmpty(shareSecret))
			httpURLConnection.addRequestProperty("share-secret", shareSecret);

		httpURLConnection.addRequestProperty("Accept",
				"application/octet-stream");
		return httpURLConnection;
	}
}
