/*
 * Lets the current user pick a friend to pass a match request on to a liked user, who arrives as
 * the first extra. A loader supplies the friend list, which is filtered and shown by an inner
 * adapter. Each row's choose button opens a dialog with an editable message, prefilled with the
 * liked user's name. Confirming saves a Request UserMatch that links the current user, the chosen
 * friend and the liked user, then closes the screen.
 */
package com.teltevia.friend.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.SaveCallback;
import com.teltevia.friend.R;
import com.teltevia.friend.model.User;
import com.teltevia.friend.model.UserFriend;
import com.teltevia.friend.model.UserMatch;
import com.teltevia.friend.ui.loader.MatchFriendLoader;
import com.teltevia.friend.utils.StringUtils;
import com.teltevia.friend.utils.UI;
import com.makeramen.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class ChooseReferencesActivity extends BaseActivity {

	private final String TAG = getClass().getSimpleName();

	private ListView listView;
	private FriendAdapter adapter;
	private List<UserFriend> items = new ArrayList<UserFriend>();
	private User likeUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_references);
		initView();
		initData();
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.listview);
		// The adapter is given the activity's own items list, so refilling items and notifying the
		// adapter updates the rows.
		adapter = new FriendAdapter(this, items);
		listView.setAdapter(adapter);
	}

	private void initData() {
		likeUser = getExtraObj1(User.class);
		// Direct friends are the ones who can introduce the current user.
		getSupportLoaderManager().initLoader(244, null, new LoaderManager.LoaderCallbacks<List<UserFriend>>() {
			// Loader id 244 identifies this loader within the activity's loader manager.
			// initLoader reuses an existing loader with that id, for example after a rotation.
			public Loader<List<UserFriend>> onCreateLoader(int id, Bundle args) {
				return new MatchFriendLoader(ChooseReferencesActivity.this);
			}

			public void onLoadFinished(Loader<List<UserFriend>> loader, List<UserFriend> data) {
				items.clear();
				for (UserFriend f : data) {
					// Only friends for which isOnce is true are kept. The list is cleared first,
					// so each delivery replaces the rows instead of adding to them.
					if (f.isOnce()) items.add(f);
				}
				adapter.notifyDataSetChanged();
			}

			public void onLoaderReset(Loader<List<UserFriend>> loader) {
			}
		});
	}

	private View.OnClickListener clickChoose = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The row position comes from the tag that getView put on the button, which lets every
			// row share this one listener.
			int position = (Integer) v.getTag();
			final UserFriend friend = items.get(position);

			AlertDialog.Builder b = new AlertDialog.Builder(ChooseReferencesActivity.this);
			final AlertDialog d = b.create();
			d.show();
			// Clearing FLAG_ALT_FOCUSABLE_IM lets the EditText in the custom layout bring up the
			// soft keyboard.
			d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			d.setContentView(R.layout.dialog_confirm_request);
			final EditText msg = (EditText) d.findViewById(R.id.request_msg);
			Button no = (Button) d.findViewById(R.id.no);
			Button yes = (Button) d.findViewById(R.id.yes);

			msg.setText(getString(R.string.default_request_msg, likeUser.getName()));

			no.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					d.dismiss();
				}
			});
			yes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String message = msg.getText().toString();
					// An empty message keeps the dialog open, shows a toast and puts the cursor
					// back in the field.
					if (StringUtils.isEmpty(message)) {
						UI.makeToast(ChooseReferencesActivity.this,
								R.string.match_message_required);
						UI.focus(msg);
					} else {
						d.dismiss();

						// The arguments are, in order, the current user, the chosen friend, the
						// liked user, the Request type and the typed message.
						UserMatch userMatch = new UserMatch(User.getCurrentUser(User.class),
								friend.getFriend(),
								likeUser,
								UserMatch.MatchType.Request, message);
						userMatch.saveInBackground(new SaveCallback() {
							@Override
							public void done(AVException e) {
								// The screen closes only after the save succeeds. On failure
								// UI.error reports the error and the screen stays open.
								if (!UI.error(ChooseReferencesActivity.this, e)) {
									UI.makeToast(ChooseReferencesActivity.this,
											R.string.request_success);
									finish();
								}
							}
						});		
					}
				}
			});

		}
	};

	public class FriendAdapter extends BaseAdapter {

		private List<UserFriend> items;
		private Context context;
		private LayoutInflater inflater;

		public FriendAdapter(Context context, List<UserFriend> data) {
			this.context = context;
			inflater = LayoutInflater.from(this.context);
			this.items = data;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public UserFriend getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled through a ViewHolder kept in the view's tag, so findViewById runs
			// only when a new row is inflated.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.activity_choose_references_listitem, null);
				holder = new ViewHolder();
				holder.face = (RoundedImageView) convertView.findViewById(R.id.face);
				holder.sex = (ImageView) convertView.findViewById(R.id.sex);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.choose = (Button) convertView.findViewById(R.id.choose);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			User user = getItem(position).getFriend();
			User.displayFace(user, holder.face);
			holder.sex.setImageResource(user.getSexResourceId());
			holder.name.setText(user.getName());

			// The tag is set again on every bind, because a recycled button may still carry an
			// older row's position.
			holder.choose.setTag(position);
			holder.choose.setOnClickListener(clickChoose);

			return convertView;
		}

		class ViewHolder {
			RoundedImageView face;
			ImageView sex;
			TextView name;
			Button choose;
		}
	}
}
