/*
 * Loads up to 20 topics ordered by position, starting after skip entries, and gives each one a
 * count of new posts. A topic's count is the number of its posts created after the date AppConfig
 * holds for it, or zero when no date is stored. A failure in the topic query sets error. A failure
 * in a single count leaves that topic at zero and the remaining topics still get counted.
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
import java.util.List;

public class TopicListLoader extends AsyncTaskLoader<List<Topic>> {
	private final String TAG = "TopicLoader";

	private int skip;
	private AVException error;

	public TopicListLoader(Context context) {
		super(context);
		this.error = null;
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	@Override
	public List<Topic> loadInBackground() {
		List<Topic> result = new ArrayList<Topic>();
		AVQuery<Topic> topicQuery = AVObject.getQuery(Topic.class);
		topicQuery.orderByAscending("position");
		topicQuery.skip(skip);
		topicQuery.limit(20);
		try {
			result = topicQuery.find();
			for (Topic topic : result) {
				// The count is reset first, so a topic with no stored date or a failed count shows
				// zero rather than an old value.
				topic.setNewPostCount(0);
				if (AppConfig.getTopicLastDate(topic.getObjectId()) != null) {
					AVQuery<Post> postCountQuery = AVObject
							.getQuery(Post.class);
					postCountQuery.whereEqualTo("topic", topic);
					postCountQuery.whereGreaterThan("createdAt",
							AppConfig.getTopicLastDate(topic.getObjectId()));
					try {
						topic.setNewPostCount(postCountQuery.count());
					} catch (AVException e) {
					}
				}
			}
		} catch (AVException e) {
			error = e;
		}
		return result;
	}

	public void setSkip(int skip) {
		this.skip = skip;
	}

	public AVException getError() {
		return error;
	}

	public void setError(AVException error) {
		this.error = error;
	}

}
