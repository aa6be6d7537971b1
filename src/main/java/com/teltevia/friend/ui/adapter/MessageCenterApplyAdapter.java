/*
 * Binds rows for applications sent by other users: the applicant's face, a message built from
 * their name, an agree control chosen by status, and a creation time. The caller registers the
 * face and agree click listeners through the setters. Each bind stores the row position in the
 * clicked view's tag, so a listener can look up the Apply with getItem. A listener set after a row
 * is bound reaches that row only when it is next bound.
 */
package com.teltevia.friend.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.teltevia.friend.R;
import com.teltevia.friend.model.Apply;
import com.teltevia.friend.model.User;
import com.makeramen.RoundedImageView;

import java.util.List;

import net.evrivio.util.DateTime;

public class MessageCenterApplyAdapter extends BaseAdapter {
	private Context context;
	private List<Apply> items;
	private LayoutInflater inflater;
	/**
	 * Shared by every row's face. The row position is stored in the face view's tag before the
	 * listener is attached.
	 */
	private View.OnClickListener clickFace;
	private View.OnClickListener clickAgree;
	
	class ViewHolder {
		RoundedImageView face;
		TextView content;
		Button agree;
		TextView agreeGrey;
		TextView time;
	}
	
	public void setOnClickFaceListener(View.OnClickListener listener) {
		clickFace = listener;
	}
	
	public void setOnClickAgreeListener(View.OnClickListener listener) {
		clickAgree = listener;
	}
	
	public MessageCenterApplyAdapter(Context context, List<Apply> data) {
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
	public Apply getItem(int position) {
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
					R.layout.fragment_message_center_apply_listitem, null);
			holder = new ViewHolder();
			holder.face = (RoundedImageView) convertView.findViewById(R.id.face);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.agree = (Button) convertView.findViewById(R.id.agree);
			holder.agreeGrey = (TextView) convertView.findViewById(R.id.agree_grey);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(holder);
		}
		
		// A placeholder avatar shows until displayFace loads the applicant's face, and it stays if
		// binding stops early.
		holder.face.setImageResource(R.drawable.avatar_male_question);
		
		if (clickFace != null) {
			holder.face.setTag(position);
			holder.face.setOnClickListener(clickFace);
		}
		
		// A null user, name or date stops binding here; the fields not reached yet stay cleared
		// rather than keep what the recycled row last showed.
		holder.content.setText("");
		holder.agree.setVisibility(View.GONE);
		holder.agreeGrey.setVisibility(View.GONE);
		holder.time.setText("");
		try {
			holder.content.setText(context.getString(R.string.apply_message, getItem(position).getUser().getName()));
			// Status 0 shows the agree button and status 1 shows the grey label. Any other status
			// hides both.
			holder.agree.setVisibility(getItem(position).getStatus() == 0 ? View.VISIBLE : View.GONE);
			
			// The position tag is rewritten on every bind, so a recycled button always refers to
			// the row it now shows.
			if (clickAgree != null) {
				holder.agree.setTag(position);
				holder.agree.setOnClickListener(clickAgree);
			}
			
			holder.agreeGrey.setVisibility(getItem(position).getStatus() == 1 ? View.VISIBLE : View.GONE);
			holder.time.setText(new DateTime(getItem(position).getCreatedAt()).toYyyyMMdd_HHmm());
			User.displayFace(getItem(position).getUser(), holder.face);
		} catch (NullPointerException e) {
			
		}
		return convertView;
	}
}
