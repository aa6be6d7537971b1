/*
 * Loads, in the background, up to 20 comments left on posts whose post_user is the current user,
 * newest first. Each comment comes with its author's name, sex and thumbnail, and with its post,
 * that post's author fields and topic, and the post_user object. Passing the createdAt of the
 * oldest comment shown as last fetches the next older page. A failed query sets error, which is
 * read through getError.
 */
package com.teltevia.friend.ui.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.teltevia.friend.model.PostComment;
import com.teltevia.friend.model.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PostMessageListLoader extends AsyncTaskLoader<List<PostComment>> {
	private final String TAG = "TopicLoader";

	private Date last;

	private AVException error;

	public PostMessageListLoader(Context context, Date last) {
		super(context);
		this.last = last;
		this.error = null;
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	@Override
	public List<PostComment> loadInBackground() {
		List<PostComment> result = new ArrayList<PostComment>();
		AVQuery<PostComment> postQuery = AVObject.getQuery(PostComment.class);
		postQuery.whereEqualTo("post_user", User.getCurrentUser());
		postQuery.include("user.name");
		postQuery.include("user.sex");
		postQuery.include("user.face_thumbnail_url");
		postQuery.include("post");
		postQuery.include("post.user.name");
		postQuery.include("post.user.sex");
		postQuery.include("post.user.face_thumbnail_url");
		postQuery.include("post.topic");
		postQuery.include("post_user");
		postQuery.orderByDescending("createdAt");
		if (getLast() != null) {
			// Strictly older than last, so the comment at the page boundary is not repeated.
			postQuery.whereLessThan("createdAt", getLast());
		}
		postQuery.limit(20);
		try {
			result = postQuery.find();
		} catch (AVException e) {
			error = e;
		}finally{
			for (PostComment pc : result) {
			}
		}
		return result;
	}

	public Date getLast() {
		return last;
	}

	public void setLast(Date last) {
		this.last = last;
	}

	public AVException getError() {
		return error;
	}

	public void setError(AVException error) {
		this.error = error;
	}

}
