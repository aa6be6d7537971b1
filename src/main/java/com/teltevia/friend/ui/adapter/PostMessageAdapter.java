/*
 * Lists comments, each with its author, relative time, text and a line that quotes the topic title
 * and the content of the post it answers. Rows are reused through a ViewHolder stored in the row
 * tag. bindView stamps the row position on the reply button, face and name, so the adapter's two
 * listeners can look the comment up in the shared list. Clicking the face or name opens the
 * commenter's profile card, and the reply button passes the comment to UI.startPostNew; both do
 * nothing for anonymous comments.
 */
package com.teltevia.friend.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltevia.friend.R;
import com.teltevia.friend.model.Post;
import com.teltevia.friend.model.PostComment;
import com.teltevia.friend.model.Topic;
import com.teltevia.friend.model.User;
import com.teltevia.friend.utils.UI;
import com.makeramen.RoundedImageView;
import com.rockerhieu.emojicon.EmojiconTextView;

import java.util.List;

import net.evrivio.util.DateTime;

public class PostMessageAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Read live by getCount, getItem and both listeners, which index it by the position found in a
	 * view's tag.
	 */
	private List<PostComment> mData;

	public PostMessageAdapter(Context context, List<PostComment> data) {
		mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(
				Activity.LAYOUT_INFLATER_SERVICE);
		mData = data;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public PostComment getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// With no row to recycle, one is inflated and its new holder stored as the tag; otherwise
		// the stored holder is rebound.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.activity_topic_message_listitem, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (holder != null) {
			holder.bindView(position);
		}
		return convertView;
	}


	class ViewHolder {

		RoundedImageView face;
		TextView name;
		ImageView sex;
		TextView date;
		EmojiconTextView content;
		ImageView image;
		TextView replyMyPost;
		Button replyToComment;

		/**
		 * Listeners are attached once per row here; clickReply and clickFace are adapter fields
		 * set when the adapter is built, before any holder exists.
		 */
		public ViewHolder(View convertView) {
			face = (RoundedImageView) convertView.findViewById(R.id.face);
			name = (TextView) convertView.findViewById(R.id.name);
			sex = (ImageView) convertView.findViewById(R.id.sex);
			date = (TextView) convertView.findViewById(R.id.date);
			content = (EmojiconTextView) convertView.findViewById(R.id.content);
			image = (ImageView) convertView.findViewById(R.id.image);
			replyMyPost = (EmojiconTextView) convertView.findViewById(R.id.reply_my_post);
			replyToComment = (Button) convertView.findViewById(R.id.reply_to_comment);
			replyToComment.setOnClickListener(clickReply);
			face.setOnClickListener(clickFace);
			name.setOnClickListener(clickFace);
		}

		public void bindView(int position) {
			PostComment postComment = getItem(position);
			// Each comment needs a post with a topic; a null anywhere in that chain throws during
			// binding.
			Topic topic = postComment.getPost().getTopic();
			Post post = postComment.getPost();
			// Position tags are rewritten on each bind, since a recycled row may now show another
			// comment.
			replyToComment.setTag(position);
			face.setTag(position);
            name.setTag(position);
			// Both branches set the name, sex icon and avatar, so nothing from a previously bound
			// comment is left.
			if (!postComment.isAnonymity()) {
				name.setText(postComment.getUser().getName());
				sex.setImageResource(postComment.getUser().getSexResourceId());
				User.displayFace(postComment.getUser(), face);
			} else {
				name.setText(R.string.anonymity_user);
				sex.setImageDrawable(null);
				face.setImageResource(postComment.getUser().getAnonymousAvatar());
			}
			date.setText(new DateTime(postComment.getCreatedAt()).toTimeAgo());
			content.setText(postComment.getContent());
			// The reply_my_post string takes two format arguments: first the topic title, then the
			// post content.
			replyMyPost.setText(mContext.getString(R.string.reply_my_post, topic.getTitle(), post.getContent()));
		}


	}
	private OnClickListener clickFace = new OnClickListener() {

		@Override
		public void onClick(View v) {
		    try {
			    // A missing tag makes the unboxing throw NullPointerException, which is caught, so
			    // the click is ignored.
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

	private OnClickListener clickReply = new OnClickListener() {

		@Override
		public void onClick(View v) {
		    try {
                int position = (Integer)v.getTag();
                // Only non-anonymous comments reach UI.startPostNew, and the comment itself is
                // passed on.
                if (!mData.get(position).isAnonymity()) {
                    UI.startPostNew((Activity)mContext, mData.get(position));
                }
		    } catch (NullPointerException e) {
		        // do nothing
		    }
		}
	};
}
