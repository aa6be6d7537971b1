/*
 * Binds rows for say-hi notices: the sender's face, a message built from the sender's name, and a
 * creation time. getView reuses a recycled row through its ViewHolder tag and clears the text
 * fields before it binds them.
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
import com.teltevia.friend.model.UserSayHi;
import com.makeramen.RoundedImageView;

import java.util.List;

import net.evrivio.util.DateTime;

public class MessageCenterSayHiAdapter extends BaseAdapter {
	private Context context;
	private List<UserSayHi> items;
	private LayoutInflater inflater;
	
	class ViewHolder {
		RoundedImageView face;
		TextView content;
		TextView time;
	}
	
	public MessageCenterSayHiAdapter(Context context, List<UserSayHi> data) {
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
	public UserSayHi getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		}

		// A recycled view without a ViewHolder tag is replaced by a freshly inflated row.
		if (convertView == null || holder == null) {

			convertView = inflater.inflate(
					R.layout.fragment_message_center_sayhi_listitem, null);
			holder = new ViewHolder();
			holder.face = (RoundedImageView) convertView.findViewById(R.id.face);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(holder);
		}
		
		// A null user or date stops binding at that point; the default avatar set first stays in
		// place, and the text and time not reached yet stay cleared.
		holder.content.setText("");
		holder.time.setText("");
		try {
			
			// This placeholder is set first, so a row whose user is null still shows a default
			// avatar instead of the previous row's face.
			holder.face.setImageResource(R.drawable.avatar_male_question);
			holder.content.setText(context.getString(R.string.sayhi_message, getItem(position).getUser().getName()));
			holder.time.setText(new DateTime(getItem(position).getCreatedAt()).toYyyyMMdd_HHmm());
			// The face is loaded last, after the name and the date have been read without a null.
			User.displayFace(getItem(position).getUser(), holder.face);
			
		} catch (NullPointerException e) {
		}
		return convertView;
	}
}
