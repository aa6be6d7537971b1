/*
 * Loads, in the background, up to 20 comments on one post, oldest first, with the user's name, sex
 * and thumbnail and the reply target's name included. Passing the date of the newest comment
 * already shown as last fetches only later comments, so a list grows at its end. Query errors are
 * stored in error for getError instead of being thrown.
 */
package com.teltevia.friend.ui.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.teltevia.friend.model.Post;
import com.teltevia.friend.model.PostComment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PostCommentListLoader extends AsyncTaskLoader<List<PostComment>> {
	private final String TAG = "TopicLoader";

	private Date last;
	private Post post;

	private AVException error;

	public PostCommentListLoader(Context context, Post post, Date last) {
		super(context);
		this.post = post;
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
		postQuery.whereEqualTo("post", post);
		postQuery.orderByAscending("createdAt");
		postQuery.include("user.name");
		postQuery.include("user.sex");
		postQuery.include("user.face_thumbnail_url");
		postQuery.include("reply.name");
		if (getLast() != null) {
			// Strictly newer than last, so the comment at that exact date is not fetched a second
			// time.
			postQuery.whereGreaterThan("createdAt", getLast());
		}
		postQuery.limit(20);
		try {
			result = postQuery.find();
		} catch (AVException e) {
			error = e;
		}finally{
			//本地缓存用户数据
			for (PostComment pc : result) {
				pc.getUser();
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
