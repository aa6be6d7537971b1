/*
 * Loads one page of up to 20 posts in a topic, in a mode chosen by flag. In "hot" mode it lists
 * posts with at least one like from the last seven days, most liked first, paged by skip. In any
 * other mode it lists posts newest first, paged by the createdAt of the oldest post already shown.
 * Each constructor sets one paging value and leaves the other at its default. Errors go to error
 * for getError.
 */
package com.teltevia.friend.ui.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.teltevia.friend.AppConfig;
import com.teltevia.friend.model.Post;
import com.teltevia.friend.model.Topic;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.evrivio.util.DateTime;

public class PostListLoader extends AsyncTaskLoader<List<Post>> {
	private final String TAG = "TopicLoader";

	private Date last;
	private String flag;// Hot or New
	private int skip;
	private Topic topic;

	private AVException error;

	public PostListLoader(Context context, Topic topic, Date last, String flag) {
		super(context);
		this.topic = topic;
		this.last = last;
		this.skip = 0;
		this.flag = flag;
		this.error = null;
	}
	
	public PostListLoader(Context context, Topic topic, int skip, String flag) {
		super(context);
		this.topic = topic;
		this.last = null;
		this.skip = skip;
		this.flag = flag;
		this.error = null;
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	@Override
	public List<Post> loadInBackground() {
		List<Post> result = new ArrayList<Post>();
		AVQuery<Post> postQuery = AVObject.getQuery(Post.class);
		postQuery.whereEqualTo("topic", topic);
		postQuery.include("user.name");
		postQuery.include("user.sex");
		postQuery.include("user.face_thumbnail_url");
		// flag must not be null, and any value other than "hot" takes the newest-first branch.
		if (flag.equals("hot")) {
			postQuery.whereGreaterThan("like_count", 0);
			postQuery.whereGreaterThan("createdAt", DateTime.today().addDay(-7)
					.toDate());
			postQuery.orderByDescending("like_count");
			postQuery.skip(skip);
		} else {
			postQuery.orderByDescending("createdAt");
			if (getLast() != null) {
				postQuery.whereLessThan("createdAt", getLast());
			}
		}
		postQuery.limit(20);
		try {
			result = postQuery.find();
		} catch (AVException e) {
			error = e;
		}finally{
			//本地缓存用户数据和图片
			for (Post p : result) {
				p.getUser();
				p.getImageThumbnailUrl();
			}
			// Only a first "new" page (last is null) that returned posts passes its newest post,
			// index 0, to AppConfig.setTopicLastDate. Hot pages and older pages never change it.
			if (flag.equals("new") && result.size() >= 1) {
				if (last == null) {
					AppConfig.setTopicLastDate(result.get(0));
				}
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
