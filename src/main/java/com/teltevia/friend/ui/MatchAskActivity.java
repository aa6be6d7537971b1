/*
 * Shows an incoming match request (a UserAsk) opened from a push notification and lets the user
 * agree or reject it. onStart reads the ask id from the push payload JSON and fetches the UserAsk
 * with its user and match. It then fetches that UserMatch with its three user objects, and only
 * after both succeed does initData fill the profile views. Before that, the views stay empty and
 * the buttons do nothing.
 */
package com.teltevia.friend.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.teltevia.friend.R;
import com.teltevia.friend.model.User;
import com.teltevia.friend.model.UserAsk;
import com.teltevia.friend.model.UserMatch;
import com.teltevia.friend.utils.UI;
import com.makeramen.RoundedImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchAskActivity extends BaseActivity implements View.OnClickListener {
	
	private final String TAG = getClass().getSimpleName();
	
	private RoundedImageView face;
	private ImageView sex;
	private TextView name;
	private TextView age;
	private TextView job;
	private TextView company;
	private TextView city;
	private TextView message_from;
	private Button agree;
	private Button reject;
	
	/**
	 * userAsk stays null until the first fetch in onStart succeeds; initData and onClick check it
	 * before use.
	 */
	private UserAsk userAsk;
	private UserMatch userMatch;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_match_ask);
		initView();
		initData();
	}
	
	private void initView() {
		face = (RoundedImageView) findViewById(R.id.face);
		sex = (ImageView) findViewById(R.id.sex);
		name = (TextView) findViewById(R.id.name);
		age = (TextView) findViewById(R.id.age);
		job = (TextView) findViewById(R.id.job);
		company = (TextView) findViewById(R.id.company);
		city = (TextView) findViewById(R.id.city);
		message_from = (TextView) findViewById(R.id.message_from);
		agree = (Button) findViewById(R.id.agree);
		reject = (Button) findViewById(R.id.reject);
		
		agree.setOnClickListener(this);
		reject.setOnClickListener(this);
	}
	
	private void initData() {
		// In onCreate, no fetch has run yet, so this is skipped. initData fills the views when it
		// is called again after both fetches.
		if(userAsk != null) {
			User friend = userAsk.getUser();			
			
			User.displayFace(friend, face);
			name.setText(friend.getName());
			sex.setImageResource(friend.getSexResourceId());
			age.setText(getString(R.string.age_text, friend.getAge()));
			job.setText(friend.getJob());			
			company.setText(friend.getCompany());			
			city.setText(friend.getCity());			
			// The match message comes from the match_obj pointer, which is included in the first
			// query.
			message_from.setText(userAsk.getUserMatch().getMatchMessage());
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		Intent intent = getIntent();
		AVAnalytics.trackAppOpened(intent);
		
		try {
			// The push payload is a JSON string under this extras key. A missing or malformed
			// ask_id throws JSONException, which is only printed, and nothing loads.
			String data = intent.getExtras().getString("com.avos.avoscloud.Data");
			JSONObject json = new JSONObject(data);
			String objectId = json.getString("ask_id");
			
			AVQuery<UserAsk> query = AVObject.getQuery(UserAsk.class);
			// Both pointers are included so that getUser and getUserMatch return filled objects
			// for initData.
			query.include("user_obj");
			query.include("match_obj");
			query.getInBackground(objectId, new GetCallback<UserAsk>() {
				@Override
				public void done(final UserAsk userAsk, AVException e) {
					if (UI.error(MatchAskActivity.this, e)) {
						return;
					}

					// userAsk is stored before the second fetch, so the buttons already work even
					// if that fetch then fails.
					MatchAskActivity.this.userAsk = userAsk;
					AVQuery<UserMatch> query = AVObject.getQuery(UserMatch.class);
					query.include("user_obj");
					query.include("friend_obj"); 
					query.include("to_friend_obj");
					// The second fetch fills userMatch with its three users. initData itself takes
					// the message from userAsk's included match.
					query.getInBackground(userAsk.getUserMatch().getObjectId(), new GetCallback<UserMatch>() {
						@Override
						public void done(UserMatch userMatch, AVException e) {
							if(UI.error(MatchAskActivity.this, e)) {
								return;
							}

							MatchAskActivity.this.userMatch = userMatch;
							initData();
						}
					});
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the menu has no items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		// Each button only sets the result and saves it, with a toast on success. The screen stays
		// open. Until the ask has loaded there is nothing to answer, and a tap does nothing.
		if (userAsk == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.agree:
			userAsk.setResult(UserAsk.Result.Agree);
			userAsk.saveInBackground(new SaveCallback() {
				@Override
				public void done(AVException e) {
					if(!UI.error(MatchAskActivity.this, e)) {
						UI.makeToast(MatchAskActivity.this, "已同意");
					}
				}
			});
			break;
		case R.id.reject:
			userAsk.setResult(UserAsk.Result.Reject);
			userAsk.saveInBackground(new SaveCallback() {
				@Override
				public void done(AVException e) {
					if(!UI.error(MatchAskActivity.this, e)) {
						UI.makeToast(MatchAskActivity.this, "已拒绝");
					}
				}
			});
			break;
		}
	}
}
