/*
 * Lets the current user pair a given friend (the left panel) with a second friend picked from a
 * paged list (the right panel), then saves the pairing as a UserMatch. MatchFriendLoader supplies
 * the list. lastTime decides whether a result replaces the list (null, first page) or is appended
 * (a page continuing from that time). Pull-to-refresh resets lastTime to null, and load-more sets
 * it from the last item. Tapping a row fills rightFriend. The match button or the menu item then
 * opens a confirm dialog whose yes button saves the match, starts createGroup on a worker thread,
 * finishes the screen and opens the share screen. onPause destroys the loader, and onResume
 * restarts it if a load was cut short.
 */
package com.teltevia.friend.ui;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.teltevia.friend.R;
import com.teltevia.friend.adapter.FriendAdapter;
import com.teltevia.friend.bus.UpdateChatHistoryEvent;
import com.teltevia.friend.model.User;
import com.teltevia.friend.model.UserFriend;
import com.teltevia.friend.model.UserMatch;
import com.teltevia.friend.ui.loader.MatchFriendLoader;
import com.teltevia.friend.ui.view.LoadMoreListView;
import com.teltevia.friend.utils.StringUtils;
import com.teltevia.friend.utils.UI;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.makeramen.RoundedImageView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MatchActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener,
		LoaderManager.LoaderCallbacks<List<UserFriend>>, LoadMoreListView.OnLoadMoreListener {
	
	private final String TAG = getClass().getSimpleName();

	/**
	 * Every restart and destroy in this class uses this id, so they all act on the same loader.
	 */
	private int LOADER_ID_MATCH_FRIEND = 243;
	
	private LoadMoreListView listView;
	private SwipeRefreshLayout swipeRefresh;
	private TextView emptyView;
	
	private LinearLayout leftPanel;	
	private RoundedImageView leftFace;	
	private TextView leftName;
	private ImageView leftSex;
	
	private LinearLayout rightPanel;
	private RoundedImageView rightFace;	
	private TextView rightName;
	private ImageView rightSex;
	private Button match;
	
	/**
	 * The strong colours fill the panels and the light ones colour the face borders, chosen by
	 * each user's sex.
	 */
	private int COLOR_MALE = Color.parseColor("#37bdef");
	private int COLOR_FEMALE = Color.parseColor("#fc81b9");
	private int COLOR_LIGHT_MALE = Color.parseColor("#72d4f8");
	private int COLOR_LIGHT_FEMALE = Color.parseColor("#ffa8d0");

	private FriendAdapter adapter;
	private List<UserFriend> items = new ArrayList<UserFriend>();
	/**
	 * Passed unchanged to each new loader in onCreateLoader.
	 */
	private UserFriend.Filter filter = UserFriend.Filter.All;
	
	/**
	 * null means the next load is a first page: onCreateLoader shows the refresh spinner and
	 * onLoadFinished replaces items. Otherwise the load continues from this time and its rows are
	 * appended.
	 */
	private Date lastTime = null;
	/** Set on pause when a load was still running, so that onResume starts it again. */
	private boolean reload = false;

	/**
	 * Set when the match is saved, and read later by createGroup and by the share screen.
	 */
	private UserMatch userMatch;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_match);
		initView();
		initData();
	}
	
	private void initView() {
		listView = (LoadMoreListView) findViewById(R.id.listview_more);
		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
		emptyView = (TextView) findViewById(R.id.empty_view);
		
		leftPanel = (LinearLayout) findViewById(R.id.left_panel);
		leftFace = (RoundedImageView) findViewById(R.id.left_face);
		leftName = (TextView) findViewById(R.id.left_name);
		leftSex = (ImageView) findViewById(R.id.left_sex);
		
		rightPanel = (LinearLayout) findViewById(R.id.right_panel);
		rightFace = (RoundedImageView) findViewById(R.id.right_face);
		rightName = (TextView) findViewById(R.id.right_name);
		rightSex = (ImageView) findViewById(R.id.right_sex);
		match = (Button) findViewById(R.id.match);
		
		adapter = new FriendAdapter(this, items);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		listView.setOnLoadMoreListener(this);
	    match.setOnClickListener(this);
		listView.setEmptyView(emptyView);

		swipeRefresh.setOnRefreshListener(this);
	    swipeRefresh.setColorScheme(R.color.loading_red_light, R.color.loading_blue_light, R.color.loading_red_light, R.color.loading_blue_light);
	}
	
	/**
	 * leftFriend is filled in initData and must not be null there, since its methods are called at
	 * once. rightFriend stays null until a row is tapped, and onClick checks for that.
	 */
	private User leftFriend;
	private User rightFriend;
	private void initData() {
		leftFriend = getExtraObj1(User.class);
		leftFace.setImageResource(leftFriend.getDefaultFace());
		// Until a friend is picked, the right panel shows the opposite sex with a question-mark
		// avatar. For example, a male left friend gives a female-coloured right panel.
		if(leftFriend.getSex() == User.Sex.Male) {
			leftPanel.setBackgroundColor(COLOR_MALE);
			leftFace.setBorderColor(COLOR_LIGHT_MALE);
			
			rightPanel.setBackgroundColor(COLOR_FEMALE);
			rightFace.setImageResource(R.drawable.avatar_female_question);
			rightFace.setBorderColor(COLOR_LIGHT_FEMALE);
		} else {
			leftPanel.setBackgroundColor(COLOR_FEMALE);
			leftFace.setBorderColor(COLOR_LIGHT_FEMALE);
			
			rightPanel.setBackgroundColor(COLOR_MALE);
			rightFace.setImageResource(R.drawable.avatar_male_question);
			rightFace.setBorderColor(COLOR_LIGHT_MALE);
		}
		// The default face set above shows first, and displayFace then replaces it with the user's
		// own picture.
		User.displayFace(leftFriend, leftFace);
		leftName.setText(leftFriend.getName());
		leftSex.setImageResource(leftFriend.getSexWhiteResourceId());
		
		// restartLoader, not initLoader, so that a new loader is built with the current lastTime
		// and filter.
		getSupportLoaderManager().restartLoader(LOADER_ID_MATCH_FRIEND, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The load that onPause cut short runs again with the same lastTime and filter.
		if (reload) {
			reload = false;
			getSupportLoaderManager().restartLoader(LOADER_ID_MATCH_FRIEND, null, this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Once the loader is destroyed, a load still in progress delivers no result to this
		// activity; onResume then starts it again.
		reload = getSupportLoaderManager().hasRunningLoaders();
		getSupportLoaderManager().destroyLoader(LOADER_ID_MATCH_FRIEND);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.match_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.sure_match:
			// The menu item takes the same path as the match button, including the check that a
			// friend has been chosen.
			match.performClick();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		UserFriend userFriend = items.get(position);
		// Each tap replaces rightFriend. The panel colours follow the tapped friend's own sex,
		// overriding the opposite-sex preset from initData.
		rightFriend = userFriend.getFriend();

		rightFace.setImageResource(rightFriend.getDefaultFace());
		if(rightFriend.getSex() == User.Sex.Male) {
			rightPanel.setBackgroundColor(COLOR_MALE);
			rightFace.setBorderColor(COLOR_LIGHT_MALE);
		} else {
			rightPanel.setBackgroundColor(COLOR_FEMALE);
			rightFace.setBorderColor(COLOR_LIGHT_FEMALE);
		}
		User.displayFace(rightFriend, rightFace);
		rightName.setText(rightFriend.getName());
		rightSex.setImageResource(rightFriend.getSexWhiteResourceId());
	}

	@Override
	public void onClick(View v) {
		if(rightFriend == null) {
			UI.makeToast(this, R.string.choose_your_friend);
		} else {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
	        // The dialog is shown before setContentView. Clearing FLAG_ALT_FOCUSABLE_IM lets the
	        // EditText in the custom layout bring up the soft keyboard.
	        final AlertDialog d = b.create();
	        d.show();
	        d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	        d.setContentView(R.layout.dialog_confirm_match);
	        final EditText msg = (EditText) d.findViewById(R.id.request_msg);
	        final Button no = (Button) d.findViewById(R.id.no);
	        final Button yes = (Button) d.findViewById(R.id.yes);
	        
	        // The message is prefilled from both names and can be edited before sending.
	        msg.setText(getString(R.string.default_match_msg, leftFriend.getName(), rightFriend.getName()));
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
					if(StringUtils.isEmpty(message)) {
						msg.setError(getString(R.string.match_message_required));
			            UI.focus(msg);
					} else {
						userMatch = new UserMatch(User.getCurrentUser(), leftFriend, rightFriend, UserMatch.MatchType.Match, message);
                        // The server's field values are fetched back into userMatch on save,
                        // before createGroup and the share screen read it.
                        userMatch.setFetchWhenSave(true);
						userMatch.saveInBackground(new SaveCallback() {
							@Override
							public void done(AVException e) {
								if(!UI.error(MatchActivity.this, e)) {
									UI.makeToast(MatchActivity.this, R.string.match_success);
									d.dismiss();
                                    // createGroup runs on its own thread and reads leftFriend,
                                    // rightFriend and userMatch from this instance, so calling
                                    // finish next does not stop it.
                                    createGroup();
									MatchActivity.this.finish();
                                    UI.startMatchShare(MatchActivity.this, userMatch);
								}
							}
						});
					}
				}
			});
		}
	}
	
	public void createGroup() {
		new Thread(new Runnable() {
			public void run() {

				// The group holds the two matched users by object id. The current user's name,
				// plus a fixed suffix, names the group.
				String[] members = {leftFriend.getObjectId(), rightFriend.getObjectId()}; 
				try {
					// This group call blocks, which is why it runs on this worker thread instead
					// of the UI thread.
					final EMGroup emGroup = EMGroupManager.getInstance().createPrivateGroup(User.getCurrentUser().getName() + "牵的红线", "", members, false);
					
					EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
                    message.setChatType(EMMessage.ChatType.GroupChat);

					// The match message becomes the first text sent into the new group.
					TextMessageBody txtBody = new TextMessageBody(userMatch.getMatchMessage());

					message.addBody(txtBody);

					message.setReceipt(emGroup.getGroupId());

					EMChatManager.getInstance().sendMessage(message);

					// The match is fetched again by id, and the group id is stored on it. If the
					// fetch fails, nothing is written and no error is shown.
					AVQuery<UserMatch> userMatchQuery = AVObject.getQuery(UserMatch.class);
					userMatchQuery.getInBackground(userMatch.getObjectId(), new GetCallback<UserMatch>() {
						@Override
						public void done(UserMatch userMatch, AVException e) {
							if(e == null && userMatch != null){
								userMatch.setGroupId(emGroup.getGroupId());
								userMatch.saveInBackground();
							}
						}
					});

					// EventBus subscribers get the chat-history event on the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
                            EventBus.getDefault().post(new UpdateChatHistoryEvent(
                                emGroup.getUsername(), true));
						}
					});
				} catch (EaseMobException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public Loader<List<UserFriend>> onCreateLoader(int id, Bundle args) {
		// The spinner shows only for a first page; load-more pages rely on the list footer.
		if (lastTime == null) {
			swipeRefresh.setRefreshing(true);
		}
		MatchFriendLoader loader = new MatchFriendLoader(this);
		loader.setLastTime(lastTime);
		loader.setFilter(filter);
		loader.setError(null);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<List<UserFriend>> listLoader, List<UserFriend> userFriends) {
		// Removes the left friend so that no one can be matched with themselves. The loop runs
		// backwards, so a removal never shifts an index that is still to be checked: with 3 items
		// and a match at index 1, the loop still reaches index 0.
		for (int i = userFriends.size()-1; i >= 0; i--) {
			if (userFriends.get(i).getFriend().getObjectId().equals(leftFriend.getObjectId())) {
				userFriends.remove(i);
			}
		}
		// The spinner and load-more state are cleared before the error check, so both end even
		// when the load fails.
		swipeRefresh.setRefreshing(false);
		listView.onLoadMoreComplete();
		if (listLoader instanceof MatchFriendLoader) {
			AVException e = ((MatchFriendLoader)listLoader).getError();
			// On error, items is left as it was.
			if (UI.error(this, e)) {
				return;
			}
		}

		if (lastTime == null) {
			items.clear();
		}
		items.addAll(userFriends);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<List<UserFriend>> listLoader) {

	}

	@Override
	public void onRefresh() {
		// After 300 ms, lastTime is reset so that the next load counts as a first page and
		// replaces the list.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				lastTime = null;
				getSupportLoaderManager().restartLoader(LOADER_ID_MATCH_FRIEND, null, MatchActivity.this);
			}
		}, 300);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Swipe refresh is on only while the first visible row's top is not above the list's top
		// edge. An empty list counts as 0, so refresh stays on.
		int topRowVerticalPosition = (listView == null || listView.getChildCount() == 0) 
					? 0 : listView.getChildAt(0).getTop();
		swipeRefresh.setEnabled(topRowVerticalPosition >= 0);
	}

    @Override
    public void onLoadMore() {
        // The scan starts from the end, so lastTime becomes the creation time of the last item in
        // the list.
        for (int i = items.size()-1; i >= 0; i--) {
            if (items.get(i) instanceof UserFriend) {
                lastTime = items.get(i).getCreatedAt();
                break;
            }
        }
        // The next page loads after 500 ms with the lastTime set above, and onLoadFinished appends
        // it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getSupportLoaderManager().restartLoader(LOADER_ID_MATCH_FRIEND, null, MatchActivity.this);
            }
        }, 500);
    }
}
