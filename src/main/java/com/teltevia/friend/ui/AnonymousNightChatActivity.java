package com.teltevia.friend.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FindCallback;
import com.teltevia.friend.R;
import com.teltevia.friend.model.User;
import com.teltevia.friend.utils.UI;
import com.makeramen.RoundedImageView;

import java.util.List;

import net.evrivio.annotation.ViewById;

public class AnonymousNightChatActivity extends BaseActivity implements View.OnClickListener {

	@ViewById(R.id.me_face)
	private RoundedImageView meFace;
	@ViewById(R.id.start_night_chat)
	private Button startNightChat;

	private final String TAG = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_anonymous_night_chat);
		init();
	}

	/**
	 * Shows the current user's face and makes this activity the start button's click handler.
	 */
	private void init() {
		User.displayFace(User.getCurrentUser(), meFace);
		startNightChat.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each click asks for a random user and opens a night chat with the first user returned.
		// The chat opens only when UI.error reports no failure and a user was found.
		User.random(new FindCallback<User>() {
			@Override
			public void done(List<User> users, AVException e) {
				if (!UI.error(AnonymousNightChatActivity.this, e) && !users.isEmpty()) {
					UI.startNightChat(AnonymousNightChatActivity.this, users.get(0));
				}
			}
		});
	}
}
