/*
 * Fetches, on a background thread, up to 20 say-hi records whose friend_obj is the current user,
 * newest first, with user_obj included. A null lastDate loads the newest page and stores its
 * newest date in AppConfig, while a set lastDate pages back to older records. A query failure is
 * kept in error rather than thrown, and the method still returns a list.
 */
package com.teltevia.friend.ui.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.teltevia.friend.AppConfig;
import com.teltevia.friend.model.User;
import com.teltevia.friend.model.UserSayHi;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageCenterSayHiLoader extends AsyncTaskLoader<List<UserSayHi>> {
	private AVException error;
	private Date lastDate;

	public MessageCenterSayHiLoader(Context context, Date lastDate) {
		super(context);
		this.lastDate = lastDate;
	}

	@Override
	public void onStartLoading() {

		forceLoad();
	}

	@Override
	public List<UserSayHi> loadInBackground() {
		List<UserSayHi> result = new ArrayList<UserSayHi>();
		AVQuery<UserSayHi> usQuery = AVObject.getQuery(UserSayHi.class);
		usQuery.whereEqualTo("friend_obj", User.getCurrentUser());
		if (lastDate != null) {
			// Strictly older than lastDate, so the record at the boundary of the previous page is
			// not repeated.
			usQuery.whereLessThan("createdAt", lastDate);
		}
		usQuery.orderByDescending("createdAt");
		usQuery.include("user_obj");
		usQuery.setLimit(20);
		try {
			result = usQuery.find();
		} catch (AVException e) {
			error = e;
			e.printStackTrace();
		}finally{
			if (result == null) {
				result = new ArrayList<>();
			}
			// Walking backwards keeps the indices still to be visited valid while records with no
			// user are removed.
			for (int i = result.size()-1; i >= 0; i--) {
				if (result.get(i).getUser() == null) {
					result.remove(i);
				}
			}
			// Only the first page writes the stored date. Descending order makes index 0 the
			// newest record, and an empty first page clears the date to null.
			if (lastDate == null) {
				if (result.size() > 0) {
					AppConfig.setLastSayHi(result.get(0).getCreatedAt());
				}else{
					AppConfig.setLastSayHi(null);
				}
			}			
		}
		return result;
	}

	public AVException getError() {
		return error;
	}

	public void setError(AVException error) {
		this.error = error;
	}

	public Date getLastDate() {
		return lastDate;
	}

	public void setLastDate(Date lastDate) {
		this.lastDate = lastDate;
	}

}
