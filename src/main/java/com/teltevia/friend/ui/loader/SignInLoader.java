/*
 * Logs in with the given username and password on a background thread and returns the session as a
 * User. If the login throws an AVException, it returns null and keeps the exception in error.
 */
package com.teltevia.friend.ui.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.teltevia.friend.model.User;

public class SignInLoader extends AsyncTaskLoader<User> {
	private String username;
	private String password;

	private AVException error;

	public SignInLoader(Context context, String username, String password) {
		super(context);
		this.username = username;
		this.password = password;
	}

	@Override
	public User loadInBackground() {
		User result = null;
		try {
			AVUser avUser = User.logIn(username, password);
			// AVUser.cast turns the logged-in AVUser into the app's User subclass.
			result = AVUser.cast(avUser, User.class);
		} catch (AVException e) {
			error = e;
		}
		return result;
	}

}
