/*
 * Lists the tags left on a friend and opens a tag author's profile on tap. The friend comes from
 * the first intent extra. The query returns that friend's tags with non-empty names, with each
 * author loaded along with it. The callback drops tags with no author and then copies the rest
 * into the list the adapter shares.
 */
package com.teltevia.friend.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.teltevia.friend.R;
import com.teltevia.friend.adapter.EvaluateAdapter;
import com.teltevia.friend.model.User;
import com.teltevia.friend.model.UserTag;
import com.teltevia.friend.utils.UI;

import java.util.ArrayList;
import java.util.List;

import net.evrivio.annotation.ViewById;

public class FriendEvaluateActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private final String TAG = this.getClass().getSimpleName();
	private User friend;
	private TextView emptyView;

	@ViewById(R.id.listview)
	private ListView listView;
	private EvaluateAdapter adapter;
	private List<UserTag> items = new ArrayList<UserTag>();

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.setContentView(R.layout.fragment_home_my_evaluate);
		initView();
		initData();
	}

	private void initView() {
		emptyView = (TextView) findViewById(R.id.empty_view);
		listView.setEmptyView(emptyView);
		adapter = new EvaluateAdapter(this, items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	private void initData() {
		friend = getExtraObj1(User.class);

		AVQuery<UserTag> query =AVObject.getQuery(UserTag.class);
		query.whereEqualTo("friend_obj", friend);
		query.whereNotEqualTo("name", "");
		// Sorts by is_longtag in descending order first, then by newest update within each group.
		query.addDescendingOrder("is_longtag");
		query.addDescendingOrder("updatedAt");
		// Loads each tag's author with the query, so getUser in the callback and on tap returns a
		// populated user.
		query.include("user_obj");
		query.findInBackground(new FindCallback<UserTag>() {

			@Override
			public void done(List<UserTag> userTags, AVException e) {
				if (UI.error( FriendEvaluateActivity.this , e)) {
					return;
				}

				// Drop tags whose author no longer exists
				if (e == null && userTags.size() > 0) {
					// Walks backwards so that removing an entry does not shift the indices still
					// to be checked.
					for (int i = userTags.size() - 1; i >= 0; i--) {
						if (userTags.get(i).getUser() == null) {
							userTags.remove(i);
						}
					}
				}

				if (userTags != null && userTags.size() == 0) {
				}

				items.clear();
				items.addAll(userTags);
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Every item kept has an author, so the profile opened here always receives a user.
		UI.startProfileCard(this, items.get(position).getUser());
	}
}
