/*
 * Loads up to 100 users of the chosen sex who have PERFECT status and are single, ranked by score
 * from highest to lowest. Calling setLastTime with a date switches the loader to the empty-page
 * case. If the query fails, the empty list made at the start is returned and the exception is kept
 * for getError.
 */
package com.teltevia.friend.ui.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.teltevia.friend.model.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PopularLoader extends AsyncTaskLoader<List<User>> {
	private final String TAG = "PopularLoader";
	private Date lastTime;
	private User.Sex sex;

	private AVException error;

	public PopularLoader(Context context, User.Sex sex) {
		super(context);
		this.sex = sex;
		this.error = null;
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	@Override
	public List<User> loadInBackground() {
		List<User> result = new ArrayList<User>();
		// The first page holds the whole ranking, so a page after it (lastTime set) is empty.
		if (lastTime != null) {
			return result;
		}
		AVQuery<User> personQuery = User.getQuery(User.class);
		// sex must be set before loading, since value() is called on it here.
		personQuery.whereEqualTo("sex", sex.value());
		personQuery.whereEqualTo("status", User.Status.PERFECT.value());
		personQuery.whereEqualTo("is_single", User.Single.YES.value());
		personQuery.orderByDescending("score");
		personQuery.limit(100);
		try {
			result = personQuery.find();
		} catch (AVException e) {
			// The exception is stored but not logged, so getError is the only way a caller learns
			// of the failure.
			error = e;
		}
		return result;
	}

	public Date getLastTime() {
		return lastTime;
	}

	public void setLastTime(Date lastTime) {
		this.lastTime = lastTime;
	}

	public User.Sex getSex() {
		return sex;
	}

	public void setSex(User.Sex sex) {
		this.sex = sex;
	}

	public AVException getError() {
		return error;
	}

	public void setError(AVException error) {
		this.error = error;
	}

}
