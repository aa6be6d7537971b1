/*
 * Binds one list row per ChatHistory entry, filling it from that entry's EMConversation: a name
 * and face, an unread badge, a preview and time for the last message, and an icon for the send
 * state of an outgoing last message. getView reuses a recycled row through the ViewHolder kept in
 * its tag. It resets the row to placeholders and then overwrites whatever the conversation
 * supplies. Group conversations take their name from EMGroupManager, keyed by the conversation's
 * user name, or else from the group stored on the item. Peer conversations take their name and
 * face from the item's User.
 */
package com.teltevia.friend.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltevia.friend.R;
import com.teltevia.friend.model.ChatHistory;
import com.teltevia.friend.model.User;
import com.teltevia.friend.utils.StringUtils;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.DateUtils;
import com.makeramen.RoundedImageView;
import com.rockerhieu.emojicon.EmojiconTextView;

import java.util.Date;
import java.util.List;

public class ChatHistoryAdapter extends BaseAdapter {
	private Context context;
	/**
	 * The caller's list is kept by reference, so getCount and getView read its current contents.
	 */
	private List<ChatHistory> items;
	private LayoutInflater inflater;

	class ViewHolder {
		RoundedImageView face;
		TextView name;
		EmojiconTextView last_message;
		TextView time;
		TextView unread_count;
		ImageView state;
	}

	public ChatHistoryAdapter(Context context, List<ChatHistory> contacts) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = contacts;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public ChatHistory getItem(int position) {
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

		// A recycled view without a ViewHolder tag is discarded and a fresh row is inflated.
		if (convertView == null || holder == null) {

			convertView = inflater.inflate(
					R.layout.fragment_home_message_listitem, null);
			holder = new ViewHolder();
			holder.face = (RoundedImageView) convertView.findViewById(R.id.face);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.last_message = (EmojiconTextView) convertView.findViewById(R.id.last_message);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.unread_count = (TextView) convertView.findViewById(R.id.unread_count);
			holder.state = (ImageView) convertView.findViewById(R.id.state);
			convertView.setTag(holder);
		}

		// These resets clear what a recycled row showed for its previous conversation. A
		// conversation with no messages then shows n/a with no badge and no state icon.
		holder.last_message.setText(R.string.n_a);
		holder.time.setText(R.string.n_a);
		holder.unread_count.setVisibility(View.GONE);
		holder.state.setVisibility(View.GONE);

		EMConversation conversation = getItem(position).getEMConversation();

		if (conversation.isGroup()) { // 群聊消息

			// Clearing the tag means a row reused later for a peer chat never matches the user
			// check below, so it always rebinds.
			holder.name.setTag(null);
			holder.face.setImageResource(R.drawable.btn_red_line);

			EMGroup group = EMGroupManager.getInstance().getGroup(
					conversation.getUserName());

			// The manager may not know the group, so the group kept on the ChatHistory item is
			// used instead. If both are null the name shows n/a.
			if (group == null) {
				group = getItem(position).getEMGroup();
			}

			if (group != null) {

				holder.name.setText(group.getGroupName());

			} else {
				holder.name.setText(R.string.n_a);
			}

		} else {

			// 对等聊天
			User u = getItem(position).getUser();
			// The tag records which User the row already shows, so the same object is not rebound
			// and its face is not loaded again. When u is null, neither the name nor the face is
			// set here.
			if (u != null && holder.name.getTag() != u) {
				holder.name.setTag(u);
				holder.name.setText(u.getName());
				User.displayFace(u, holder.face);
			}
		}

		if (conversation.getUnreadMsgCount() > 0) {
			// 显示与此用户的消息未读数
			holder.unread_count.setVisibility(View.VISIBLE);
			// The badge is capped: 7 unread shows "7", and 150 unread shows "99+".
			holder.unread_count.setText(conversation.getUnreadMsgCount() > 99 ? "99+"
					: (String.valueOf(conversation.getUnreadMsgCount())));
		} else {
			holder.unread_count.setVisibility(View.GONE);
		}

		if (conversation.getMsgCount() != 0) {
			// 把最后一条消息的内容作为item的message内容
			EMMessage lastMessage = conversation.getLastMessage();
			holder.time.setText(DateUtils.getTimestampString(new Date(lastMessage.getMsgTime())));

			String msg;
			// Only text messages show their own content. Each other known type shows a fixed
			// label, and any remaining type shows the unknown label.
			switch (lastMessage.getType()) {
				case TXT:
					msg = ((TextMessageBody) lastMessage.getBody()).getMessage();
					break;
				case IMAGE:
					msg = context.getString(R.string.msg_image);
					break;
				case LOCATION:
					msg = context.getString(R.string.msg_loc);
					break;
				case VOICE:
					msg = context.getString(R.string.msg_voice);
					break;
				case VIDEO:
					msg = context.getString(R.string.msg_video);
					break;
				case FILE:
					msg = context.getString(R.string.msg_file);
					break;
				default:
					msg = context.getString(R.string.msg_unknown);
			}

			holder.last_message.setText(StringUtils.toEmojiText(msg));

			// The state icon applies only to sent messages, so received messages keep it hidden
			// from the reset above. A status other than the three listed also leaves it hidden.
			if (lastMessage.direct == EMMessage.Direct.SEND) {
				switch (lastMessage.status) {
					case SUCCESS:
						holder.state.setVisibility(View.GONE);
						break;
					case FAIL:
						holder.state.setVisibility(View.VISIBLE);
						holder.state.setImageResource(R.drawable.icn_chat_fail);
						break;
					case INPROGRESS:
						holder.state.setVisibility(View.VISIBLE);
						holder.state.setImageResource(R.drawable.icn_chat_inprogress);
						break;
				}
			}
		}

		return convertView;
	}
}
