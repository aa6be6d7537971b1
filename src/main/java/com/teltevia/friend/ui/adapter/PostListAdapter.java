/*
 * Fills a list with posts, one row per Post in the caller's list, and reuses inflated rows through
 * a ViewHolder kept in each row's tag. getView gets or creates that holder, which binds the
 * author, relative time, text, comment and like counts and an optional thumbnail. The row position
 * is stored in the tags of the face, name, comment and like views so that click handlers can find
 * the post. The adapter's own clickFace opens the author's profile for non-anonymous posts; the
 * comment and like listeners come from the caller.
 */
package com.teltevia.friend.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltevia.friend.R;
import com.teltevia.friend.model.Post;
import com.teltevia.friend.model.User;
import com.teltevia.friend.utils.StringUtils;
import com.teltevia.friend.utils.UI;
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rockerhieu.emojicon.EmojiconTextView;

import java.util.List;

import net.evrivio.util.DateTime;

public class PostListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Held by reference, not copied: getCount, getItem and clickFace all read the caller's list
	 * directly.
	 */
	private List<Post> mData;
	private OnClickListener clickComment;
	private OnClickListener clickLike;
	/**
	 * Either listener may be null; that view then gets a null click listener and no position tag.
	 */
	public PostListAdapter(Context context, List<Post> data,
			OnClickListener clickComment, OnClickListener clickLike) {
		mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(
				Activity.LAYOUT_INFLATER_SERVICE);
		mData = data;
		this.clickComment = clickComment;
		this.clickLike = clickLike;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Post getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, whatever its position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A null convertView means there is no row to recycle, so one is inflated and given a new
		// holder; otherwise the holder saved in its tag is reused and only rebound.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.activity_topicpost_list_listitem, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (holder != null) {
			holder.bindView(position);
			// The tag carries the row position for the caller's listener, and is set only when
			// that listener exists.
			if (clickComment != null) {
				holder.postComment.setTag(position);
			}
			if (clickLike != null) {
				holder.postLike.setTag(position);
			}
		}
		return convertView;
	}


	/**
	 * Looks up the row's child views once per inflated row and attaches their click listeners, so
	 * each rebind only updates content and tags.
	 */
	class ViewHolder {

		RoundedImageView face;
		TextView name;
		ImageView sex;
		TextView date;
		EmojiconTextView content;
		ImageView image;
		LinearLayout postComment;
		LinearLayout postLike;
		TextView postCommentCount;
		TextView postLikeCount;
		ImageView postLikeIcon;

		public ViewHolder(View view) {
			face = (RoundedImageView) view.findViewById(R.id.face);
			name = (TextView) view.findViewById(R.id.name);
			sex = (ImageView) view.findViewById(R.id.sex);
			date = (TextView) view.findViewById(R.id.date);
			content = (EmojiconTextView) view.findViewById(R.id.content);
			image = (ImageView) view.findViewById(R.id.image);
			postComment = (LinearLayout) view.findViewById(R.id.post_comment);
			postLike = (LinearLayout) view.findViewById(R.id.post_like);
			postCommentCount = (TextView) view.findViewById(R.id.post_comment_count);
			postLikeCount = (TextView) view.findViewById(R.id.post_like_count);
			postLikeIcon = (ImageView) view.findViewById(R.id.post_like_icon);
			postComment.setOnClickListener(clickComment);
			postLike.setOnClickListener(clickLike);
			// clickFace is an adapter field set when the adapter is built, so it is already
			// non-null when getView first creates a holder.
			face.setOnClickListener(clickFace);
			name.setOnClickListener(clickFace);
		}

		public void bindView(int position) {
			final Post post = getItem(position);
            // Tags are rewritten on every bind because a recycled row may now stand for another
            // position.
            face.setTag(position);
            name.setTag(position);
			// Both branches set the name, sex icon and avatar, so a recycled row never keeps the
			// previous post's author.
			if (!post.isAnonymity()) {
				name.setText(post.getUser().getName());
				sex.setImageResource(post.getUser().getSexResourceId());
				User.displayFace(post.getUser(), face);
			} else {
				name.setText(R.string.anonymity_user);
				sex.setImageDrawable(null);
				face.setImageResource(post.getUser().getAnonymousAvatar());
			}
			date.setText(new DateTime(post.getCreatedAt()).toTimeAgo());
			content.setText(post.getContent());
			// For example, 3 comments shows "3", while 0 shows the post_comment label.
			if (post.getCommentCount() > 0) {
				postCommentCount.setText(String.valueOf(post.getCommentCount()));
			} else {
				postCommentCount.setText(R.string.post_comment);
			}
			// Resets to the unliked icon, label and grey text first, because the row may have been
			// showing a liked post.
			postLikeIcon.setImageResource(R.drawable.icn_topic_like);
			postLikeCount.setText(R.string.post_like);
			postLikeCount.setTextColor(Color.parseColor("#666666"));
            // The liked style needs a count above zero, so a post with isLiked true and likeCount
            // 0 still shows the grey label.
            if (post.getLikeCount() > 0) {
                postLikeCount.setText(String.valueOf(post.getLikeCount()));
            	if (post.isLiked()) {
                	postLikeIcon.setImageResource(R.drawable.icn_topic_like_pre);
                    postLikeCount.setTextColor(Color.parseColor("#fc7eb8"));
            	}
            }
            if (!StringUtils.isEmpty(post.getImageUrl())) {
            	image.setVisibility(View.VISIBLE);
                // The tag holds the id of the post whose thumbnail was last requested, so
                // rebinding the same post skips another load; a missing or different id starts a
                // new one.
                if (image.getTag() == null || !image.getTag().toString().equals(post.getObjectId())) {
                	ImageLoader.getInstance().displayImage(post.getImageThumbnailUrl(), image);
                	image.setTag(post.getObjectId());
                }
            } else {
            	image.setVisibility(View.GONE);
            }
            // A fresh listener on each bind opens the gallery with the full-size URL of the post
            // now shown; the context must be an Activity for the cast.
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    UI.startGallery((Activity) mContext, new String[]{post.getImageUrl()}, 0);
                }
            });
		}

	}
	/**
	 * The clicked view's tag gives the row position; a missing tag makes the Integer unboxing
	 * throw NullPointerException, which is caught, so the click does nothing.
	 */
	private OnClickListener clickFace = new OnClickListener() {

		@Override
		public void onClick(View v) {
		    try {
			    int position = (Integer)v.getTag();
			    if (!mData.get(position).isAnonymity()) {
				    User user = mData.get(position).getUser();
				    UI.startProfileCard((Activity) mContext, user);
			    }
		    } catch (NullPointerException e) {
		        //do nothing
		    }
		}

	};
}
