/*
 * Shows a post followed by its comments. The constructor inserts a null placeholder at index 0 of
 * the caller's list, so position 0 is the post's header view and the comment at position n is
 * floor n. getView returns the same header view for position 0 and a recycled, holder-bound
 * comment row for every other position. A face or name click opens the commenter's profile card
 * unless the comment is anonymous.
 */
package com.teltevia.friend.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltevia.friend.R;
import com.teltevia.friend.model.PostComment;
import com.teltevia.friend.model.User;
import com.teltevia.friend.utils.UI;
import com.makeramen.RoundedImageView;
import com.rockerhieu.emojicon.EmojiconTextView;

import java.util.List;

import net.evrivio.util.DateTime;

public class PostDetailAdapter extends BaseAdapter {
	
	private Context mContext;
	private LayoutInflater mInflater;
	private List<PostComment> mData;
	private View mPostView;
	
	public PostDetailAdapter(Context context, List<PostComment> data, View postView) {
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mData = data;
		mPostView = postView;
		// The instanceof test is false for null, so a list whose first element is already the null
		// placeholder is not given a second one. Otherwise the caller's list grows by one: three
		// comments become four items.
		if (mData.size() == 0 || mData.get(0) instanceof PostComment) {
			mData.add(0, null);
		}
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
	public int getItemViewType(int position) {
		// Position 0 is the header (type 0) and every comment row is type 1.
		return position == 0 ? 0 : 1;
	};
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (getItemViewType(position) == 0) {
			// The header ignores convertView and is always mPostView. Its bottom background shows
			// only when there are no comments, that is, when the size is 1.
			convertView = mPostView;
			mPostView.findViewById(R.id.topic_bg_bottom).setVisibility(mData.size() == 1 ? View.VISIBLE : View.GONE);
			
		} else {
			ViewHolder holder = null;
			// A null convertView throws here, which leaves holder null so a new row is inflated
			// below.
			try {
				holder = (ViewHolder) convertView.getTag();
			} catch (NullPointerException e) {
			}
			if (convertView == null || holder == null) {
				convertView = mInflater.inflate(R.layout.activity_topicpost_detail_listitem, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}
			if (holder != null) {
				holder.bindView(position);
			}
		}

		return convertView;
	}
	
	class ViewHolder {
		RoundedImageView face;
		TextView name;
		ImageView sex;
		TextView date;
		EmojiconTextView content;
		TextView floor;

		LinearLayout topic_bg_bottom;

		public ViewHolder(View convertView) {
			face = (RoundedImageView) convertView.findViewById(R.id.face);
			name = (TextView) convertView.findViewById(R.id.name);
			sex = (ImageView) convertView.findViewById(R.id.sex);
			date = (TextView) convertView.findViewById(R.id.date);
			content = (EmojiconTextView) convertView.findViewById(R.id.comment_content);
			floor = (TextView) convertView.findViewById(R.id.floor);
			topic_bg_bottom = (LinearLayout) convertView.findViewById(R.id.topic_bg_bottom);
			
			// The listeners are attached once per inflated row. The position they act on comes
			// from the tags that bindView updates on each bind.
			face.setOnClickListener(clickFace);
			name.setOnClickListener(clickFace);
		}

		public void bindView(int position) {

			// Position is at least 1 here, so pc is a comment and not the null placeholder.
			final PostComment pc = PostDetailAdapter.this.getItem(position);
			
			face.setTag(position);
			name.setTag(position);
			
			if (!pc.isAnonymity()) {
				name.setText(pc.getUser().getName());
				sex.setImageResource(pc.getUser().getSexResourceId());
				User.displayFace(pc.getUser(), face);
				
			} else {
				name.setText(R.string.anonymity_user);
				sex.setImageDrawable(null);
				face.setImageResource(pc.getUser().getAnonymousAvatar());
			}
			date.setText(new DateTime(pc.getCreatedAt()).toTimeAgo());
			// The floor equals the position because the header takes index 0, so the first comment
			// is floor 1.
			floor.setText(mContext.getString(R.string.post_floor, position ));
			
			String replyPrefix = "";
			if (pc.getReply() != null) {
				// An anonymous comment names the comment it replies to by floor, and a named one
				// uses the replied user's name.
				if (pc.isAnonymity()) {
					replyPrefix += mContext.getString(R.string.reply_user_floor, pc.getReplyFloor());
				} else {
					replyPrefix += mContext.getString(R.string.reply_user, pc.getReply().getName());
				}
			}
			
			content.setText(replyPrefix + pc.getContent());

			// Only the last comment shows the bottom background. With four items, that is position
			// 3.
			if (position == mData.size() - 1) {
				topic_bg_bottom.setVisibility(View.VISIBLE);
			} else {
				topic_bg_bottom.setVisibility(View.GONE);
			}
		}
	}
	
	private View.OnClickListener clickFace = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// A view with no position tag throws NullPointerException while unboxing, and the
				// catch below then ignores the click.
				int position=(Integer) v.getTag();
				final PostComment pc =getItem(position);
				if (!pc.isAnonymity()) {
					UI.startProfileCard((Activity) mContext, pc.getUser());
				}
				
			} catch (NullPointerException e) {
			}
		}
	};

}
