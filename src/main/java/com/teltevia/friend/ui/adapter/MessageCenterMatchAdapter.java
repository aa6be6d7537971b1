/*
 * Binds rows for match notices. Each row shows the user's face, a message naming the user and the
 * match party who is not the current user, and a creation time. getView reuses a recycled row
 * through its ViewHolder tag and rebinds every field it sets on each call.
 */
package com.teltevia.friend.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltevia.friend.R;
import com.teltevia.friend.model.User;
import com.teltevia.friend.model.UserMatch;
import com.makeramen.RoundedImageView;

import java.util.List;

import net.evrivio.util.DateTime;

public class MessageCenterMatchAdapter extends BaseAdapter {
	private Context context;
	private List<UserMatch> items;
	private LayoutInflater inflater;
	
	class ViewHolder {
		RoundedImageView face;
		TextView content;
		TextView time;
	}
	
	public MessageCenterMatchAdapter(Context context, List<UserMatch> data) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = data;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public UserMatch getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows have no stable ids.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		}

		if (convertView == null || holder == null) {

			convertView = inflater.inflate(
					R.layout.fragment_message_center_match_listitem, null);
			holder = new ViewHolder();
			holder.face = (RoundedImageView) convertView.findViewById(R.id.face);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(holder);
		}
		
		UserMatch userMatch = getItem(position);
		// A placeholder avatar shows until displayFace loads the user's face.
		holder.face.setImageResource(R.drawable.avatar_male_question);
		
		// The friend's name is used when the friend is not self, and otherwise the toFriend's name
		// when toFriend is not self. If both are self, the content is not set and keeps the text
		// of the recycled row.
		if (!userMatch.getFriend().isSelf()) {
			holder.content.setText(context.getString(R.string.match_message, userMatch.getUser().getName(), userMatch.getFriend().getName()));
		} else if (!userMatch.getToFriend().isSelf()) {
			holder.content.setText(context.getString(R.string.match_message, userMatch.getUser().getName(), userMatch.getToFriend().getName()));
		}
		
		holder.time.setText(new DateTime(userMatch.getCreatedAt()).toYyyyMMdd_HHmm());
		User.displayFace(getItem(position).getUser(), holder.face);
		
		return convertView;
	}
}
