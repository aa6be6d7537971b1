/*
 * Shows a matched group: its name and the three people in the match, each face opening that
 * person's profile. The name comes from the second extra if given, otherwise from the local chat
 * group cache, otherwise from the chat server on a worker thread. That thread also stores the
 * group locally and posts the name to the UI thread. Separately, a cloud query finds the Match
 * record for the group id from the first extra and fills in the three faces and names. Tapping the
 * background opens the group chat.
 */
package com.teltevia.friend.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.teltevia.friend.R;
import com.teltevia.friend.model.User;
import com.teltevia.friend.model.UserMatch;
import com.teltevia.friend.utils.StringUtils;
import com.teltevia.friend.utils.UI;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.makeramen.RoundedImageView;

import java.util.List;

import net.evrivio.annotation.ViewById;

public class ChatGroupInfoActivity extends BaseActivity {

	@ViewById(R.id.couple_bg)
	private LinearLayout couple_bg;
	@ViewById(R.id.group_name)
	private TextView group_name;
	@ViewById(R.id.master_face)
	private RoundedImageView master_face;
	@ViewById(R.id.left_face)
	private RoundedImageView left_face;
	@ViewById(R.id.right_face)
	private RoundedImageView right_face;
	@ViewById(R.id.master_name)
	private TextView master_name;
	@ViewById(R.id.left_name)
	private TextView left_name;
	@ViewById(R.id.right_name)
	private TextView right_name;

	private final String TAG = getClass().getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_group_info);
		init();
	}

	private void init() {
		final String groupId = getExtraObj1(String.class);
		String groupName = getExtraObj2(String.class);
		if (StringUtils.isEmpty(groupName)) {
			EMGroup emGroup = null;
			try {
				emGroup = EMGroupManager.getInstance().getGroup(groupId);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			if (emGroup == null) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// The server call blocks, so it runs off the UI thread. The fetched
							// group is written to the local group store before its name is shown.
							final EMGroup serverGroup =
									EMGroupManager.getInstance().getGroupFromServer(groupId);
							EMGroupManager.getInstance().createOrUpdateLocalGroup(serverGroup);
							// Views may only be changed on the UI thread, so the name is posted
							// back to it.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									group_name.setText(serverGroup.getGroupName());
								}
							});
						} catch (EaseMobException e) {
							e.printStackTrace();
						}
					}
				}).start();
			} else {
				group_name.setText(emGroup.getGroupName());
			}
		} else {
			group_name.setText(groupName);
		}

		AVQuery<UserMatch> userMatchQuery = AVObject.getQuery(UserMatch.class);
		userMatchQuery.whereEqualTo("group_id", groupId);
		userMatchQuery.whereEqualTo("match_type", UserMatch.MatchType.Match.value());
		// Including the three user pointers loads those users together with the match, so getUser,
		// getFriend and getToFriend return filled objects without another fetch.
		userMatchQuery.include("user_obj");
		userMatchQuery.include("friend_obj");
		userMatchQuery.include("to_friend_obj");
		userMatchQuery.findInBackground(new FindCallback<UserMatch>() {
			@Override
			public void done(List<UserMatch> userMatches, AVException e) {
				if (!UI.error(ChatGroupInfoActivity.this, e)) {
					// A successful query with no rows shows a not-found toast and leaves the faces
					// and names empty.
					if (userMatches == null || userMatches.size() == 0) {
						UI.makeToast(ChatGroupInfoActivity.this,
								R.string.data_not_found);
						return;
					}
					// Only the first match is used. The record's user fills the master slot, its
					// friend the left slot and its to-friend the right slot.
					final UserMatch userMatch = userMatches.get(0);
					master_name.setText(userMatch.getUser().getName());
					User.displayFace(userMatch.getUser(), master_face);
					master_face.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							UI.startProfileCard(ChatGroupInfoActivity.this, userMatch.getUser());
						}
					});

					left_name.setText(userMatch.getFriend().getName());
					User.displayFace(userMatch.getFriend(), left_face);
					left_face.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							UI.startProfileCard(ChatGroupInfoActivity.this, userMatch.getFriend());
						}
					});

					right_name.setText(userMatch.getToFriend().getName());
					User.displayFace(userMatch.getToFriend(), right_face);
					right_face.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							UI.startProfileCard(ChatGroupInfoActivity.this, userMatch.getToFriend());
						}
					});
				}
			}
		});

		// The background click uses the same group id, read from the first extra, that the query
		// filtered on.
		couple_bg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UI.startGroupChat(ChatGroupInfoActivity.this, groupId);
			}
		});
	}
}
