/*
 * Hosts the app's main screen: four tab fragments share one container and are switched by hiding
 * all of them and showing one, driven either by the bottom radio buttons or, on SmartBar devices,
 * by action bar tabs in the same order. On creation it builds the views and then starts side work:
 * a score-gain toast, an update dialog, a new-message receiver, chat listeners, a location client,
 * a contact backup task and a cloud function call. Location fixes are written to the current user,
 * new-message broadcasts refresh the unread badge and are posted on the event bus, and a second
 * back press within two seconds exits.
 */
package com.teltevia.friend.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.FunctionCallback;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.teltevia.friend.AppConfig;
import com.teltevia.friend.R;
import com.teltevia.friend.bus.UpdateChatHistoryEvent;
import com.teltevia.friend.model.ContactBackup;
import com.teltevia.friend.model.User;
import com.teltevia.friend.model.Version;
import com.teltevia.friend.utils.ContactUtils;
import com.teltevia.friend.utils.SmartBarUtils;
import com.teltevia.friend.utils.StringUtils;
import com.teltevia.friend.utils.UI;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HomeActivity extends BaseActivity implements View.OnClickListener, ActionBar.TabListener,
		BDLocationListener {
	private final String TAG = getClass().getSimpleName();
	private RadioGroup tab;
	private RadioButton tab_friend;
	private RadioButton tab_message;
	private RadioButton tab_discovery;
	private RadioButton tab_my;

	/**
	 * Registered once in initData and unregistered in onDestroy.
	 */
	private NewMessageListener msgListener;

	/**
	 * Kept so that, once built, a forced update dialog can be shown again if it is no longer
	 * showing.
	 */
	private AlertDialog verDialog;

	private LocationClient mLocationClient = null;
	/**
	 * Stays null until the first fix arrives; while it is null, onResume starts the location
	 * client.
	 */
	private BDLocation mLocation = null;

	/**
	 * All four fragments are added to the same container and toggled with hide/show rather than
	 * replaced, so each keeps its own state between tab switches.
	 */
	private HomeFriendFragment homeFriendFragment;
	private HomeMessageFragment homeMessageFragment;
	private HomeDiscoveryFragment homeDiscoveryFragment;
	private HomeMyFragment homeMyFragment;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the intent lets onStart and onResume read the newest extras, such as push data
		// or a like_me request, when this activity is brought back.
		setIntent(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window UI option is set before super.onCreate and setContentView so it applies when
		// the action bar is created.
		if (SmartBarUtils.hasSmartBar())
			getWindow().setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		initView();
		initData();
	}

	private void initView() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.nav_logo);

		try {
			// Empties whatever list getFragments returns; if that list is null or cannot be
			// changed, the exception is ignored and setup continues.
			getSupportFragmentManager().getFragments().clear();
		} catch (Exception e) {

		}

		// Each fragment is added in its own transaction to fl_main, so all four overlap until
		// onTabChanged hides all but one.
		if (null == homeFriendFragment) {
			homeFriendFragment = new HomeFriendFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.fl_main, homeFriendFragment)
					.commitAllowingStateLoss();
		}
		if (null == homeMessageFragment) {
			homeMessageFragment = new HomeMessageFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.fl_main, homeMessageFragment)
					.commitAllowingStateLoss();
		}
		if (null == homeDiscoveryFragment) {
			homeDiscoveryFragment = new HomeDiscoveryFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.fl_main, homeDiscoveryFragment)
					.commitAllowingStateLoss();
		}
		if (null == homeMyFragment) {
			homeMyFragment = new HomeMyFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.fl_main, homeMyFragment)
					.commitAllowingStateLoss();
		}

		tab = (RadioGroup) findViewById(R.id.tab);
		tab_friend = (RadioButton) findViewById(R.id.tab_friend);
		tab_message = (RadioButton) findViewById(R.id.tab_message);
		tab_discovery = (RadioButton) findViewById(R.id.tab_discovery);
		tab_my = (RadioButton) findViewById(R.id.tab_my);

		tab_friend.setOnClickListener(this);
		tab_message.setOnClickListener(this);
		tab_discovery.setOnClickListener(this);
		tab_my.setOnClickListener(this);

		// On SmartBar devices the bottom radio panel is hidden and four action bar tabs stand in
		// for it; their order (friend, message, discovery, my) is what onTabSelected, onTabChanged
		// and updateUnreadView rely on when they use positions 0 to 3.
		if (SmartBarUtils.hasSmartBar()) {
			findViewById(R.id.tab_panel).setVisibility(View.GONE);
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

			getSupportActionBar().addTab(
					getSupportActionBar().newTab().setIcon(R.drawable.smartbar_friend)
							.setTabListener(this));
			getSupportActionBar().addTab(
					getSupportActionBar().newTab().setIcon(R.drawable.smartbar_message)
							.setTabListener(this));
			getSupportActionBar().addTab(
					getSupportActionBar().newTab().setIcon(R.drawable.smartbar_discovery)
							.setTabListener(this));
			getSupportActionBar().addTab(
					getSupportActionBar().newTab().setIcon(R.drawable.smartbar_my)
							.setTabListener(this));
			SmartBarUtils.setActionBarTabsShowAtBottom(getActionBar(), true);
		}

		// The friend tab is the starting tab.
		onTabChanged(R.id.tab_friend);
	}

	private void initData() {
		// A stored score of 0 is treated as no earlier value, so no toast; for example, a stored
		// 10 and a current 15 shows the score_top text with 5, then 15 is stored for the next
		// comparison.
		if (AppConfig.getUserScore() > 0
				&& User.getCurrentUser().getScore() > AppConfig.getUserScore()) {
			UI.makeToast(
					HomeActivity.this,
					getString(R.string.score_top, User.getCurrentUser().getScore()
							- AppConfig.getUserScore()));

		}
		AppConfig.setUserScore(User.getCurrentUser().getScore());

		final Version ver = AppConfig.getUpdater();
		if (null != ver && ver.isNewVersion()) {
			if (null == verDialog) {
				DialogInterface.OnClickListener download = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						intent.setData(Uri.parse(ver.getUrl()));

						startActivity(intent);
					}
				};

				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setTitle(getString(R.string.new_version));
				b.setMessage(ver.getContent());
				b.setPositiveButton(R.string.update, download);
				// Only an optional update gets a cancel button.
				if (!ver.isForce()) {
					b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							verDialog.cancel();
						}
					});
				}
				verDialog = b.create();
				verDialog.setCanceledOnTouchOutside(false);
				// A forced update cannot be closed with the back key either.
				verDialog.setCancelable(!ver.isForce());
				verDialog.show();
			} else {
				// An existing dialog is shown again only for a forced update; an optional one
				// stays closed once cancelled.
				if (ver.isForce() && !verDialog.isShowing())
					verDialog.show();
			}
		}

		if (null == msgListener) {
			msgListener = new NewMessageListener();
			registerReceiver(msgListener, msgListener.filter);
		}

		EMChatManager.getInstance().addConnectionListener(new ConnectionListener());
		EMGroupManager.getInstance().addGroupChangeListener(new GroupChangeListener());
		// Called after the connection and group listeners have been added.
		EMChat.getInstance().setAppInited();

		// The client is only created and configured here; onResume starts it and onDestroy stops
		// it.
		if (null == mLocation) {
			mLocationClient = new LocationClient(getApplicationContext());
			mLocationClient.registerLocationListener(this);
			LocationClientOption clientOption = new LocationClientOption();
			clientOption.setCoorType("gcj02");
			clientOption.setIsNeedAddress(true);
			mLocationClient.setLocOption(clientOption);
		}
		// Runs the contact backup off the main thread on each creation.
		new ContactTask().execute();

		if (null != User.getCurrentUser()) {
			// Calls the cloud function with no parameters; the result and any error are ignored.
			AVCloud.callFunctionInBackground("suggestUser", null, new FunctionCallback<Object>() {
				@Override
				public void done(Object o, AVException e) {

				}
			});
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// When the intent carries the push payload under this key, the open is recorded, the
			// extras go to MessageDialogActivity, and the key is removed so a later onStart does
			// not open the dialog a second time; a null along the way is caught and skipped.
			if (getIntent().getExtras() != null
					&& getIntent().getExtras().getString("com.avos.avoscloud.Data") != null) {
				AVAnalytics.trackAppOpened(getIntent());
				Intent messageIntent = new Intent(this, MessageDialogActivity.class);
				messageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				messageIntent.putExtras(getIntent().getExtras());
				startActivity(messageIntent);
				getIntent().removeExtra("com.avos.avoscloud.Data");
			}
		} catch (NullPointerException npe) {

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// If getExtraObj1 returns null, equals throws and the catch skips the like_me switch.
			if (getExtraObj1(String.class).equals("like_me")) {
				changeLikeMe();
			}
		} catch (NullPointerException npe) {

		}

		updateUnreadView();
		// Re-applies the checked radio button so that only its fragment is visible after resuming.
		onTabChanged(tab.getCheckedRadioButtonId());

		if (null == mLocation && null != mLocationClient) {
			mLocationClient.start();
		}

		// Shown on every resume until a non-assistant user's status is PERFECT; it cannot be
		// dismissed, and its only button closes it and opens the profile editor.
		if (!User.getCurrentUser().isAssistant()
				&& User.getCurrentUser().getStatus() != User.Status.PERFECT) {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			final AlertDialog d = b.create();
			d.setCancelable(false);
			d.setCanceledOnTouchOutside(false);
			d.show();
			// The custom layout is set after show, and the yes button is looked up in it
			// afterwards.
			d.setContentView(R.layout.dialog_profile_perfect);
			Button yes = (Button) d.findViewById(R.id.yes);
			yes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					d.dismiss();
					UI.startEditProfile(HomeActivity.this);
				}
			});
		}
	}

	public void updateUnreadView() {
		// Any unread message switches the message tab to its "new" icon, on the radio button and,
		// on SmartBar devices, on action bar tab 1.
		if (EMChatManager.getInstance().getUnreadMsgsCount() > 0) {
			tab_message.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.main_tab_message_new, 0, 0);
			if (SmartBarUtils.hasSmartBar()) {
				getActionBar().getTabAt(1).setIcon(R.drawable.smartbar_message_new);
			}
		} else {
			tab_message.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_tab_message, 0,
					0);
			if (SmartBarUtils.hasSmartBar()) {
				getActionBar().getTabAt(1).setIcon(R.drawable.smartbar_message);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != mLocationClient) {
			mLocationClient.stop();
		}

		// Unregistering is wrapped in a try so an error such as a receiver that was never
		// registered does not break teardown.
		try {
			unregisterReceiver(msgListener);
		} catch (Exception e) {
		}
	}

	/**
	 * Registered in initData; each callback takes no action.
	 */
	class GroupChangeListener implements com.easemob.chat.GroupChangeListener {

		@Override
		public void onUserRemoved(String groupId, String groupName) {
		}

		@Override
		public void onInvitationReceived(String groupId, String groupName, String inviter,
				String reason) {
		}

		@Override
		public void onInvitationDeclined(String groupId, String invitee, String reason) {
		}

		@Override
		public void onInvitationAccpted(String groupId, String inviter, String reason) {
		}

		@Override
		public void onGroupDestroy(String groupId, String groupName) {
		}

		@Override
		public void onApplicationReceived(String groupId, String groupName, String applyer,
				String reason) {
		}

		@Override
		public void onApplicationAccept(String groupId, String groupName, String accepter) {
		}

		@Override
		public void onApplicationDeclined(String groupId, String groupName, String decliner,
				String reason) {
		}
	}

	/**
	 * Registered in initData alongside the group listener.
	 */
	class ConnectionListener implements com.easemob.chat.ConnectionListener {

		@Override
		public void onConnecting(String progress) {
		}

		@Override
		public void onConnected() {
		}

		@Override
		public void onReConnected() {
		}

		@Override
		public void onReConnecting() {
		}

		@Override
		public void onDisConnected(String errorString) {
			if (null != errorString && errorString.contains("conflict")) {
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Radio button ids are passed straight through as tab ids.
		onTabChanged(v.getId());
	}

	/**
	 * Hides every fragment the manager reports and then the four tab fragments explicitly, so the
	 * second step still works when getFragments fails; an id other than the four tab ids leaves
	 * all of them hidden and only adjusts the action bar.
	 */
	private void onTabChanged(int tabId) {
		try {
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {
				getSupportFragmentManager().beginTransaction().hide(fragment)
						.commitAllowingStateLoss();
			}
		} catch (Exception e) {

		}
		getSupportFragmentManager().beginTransaction().hide(homeFriendFragment)
				.hide(homeMessageFragment).hide(homeDiscoveryFragment).hide(homeMyFragment)
				.commitAllowingStateLoss();

		switch (tabId) {
		case R.id.tab_friend:
			getSupportFragmentManager().beginTransaction().show(homeFriendFragment)
					.commitAllowingStateLoss();
			// Keeps the radio button, and on SmartBar the matching action bar tab, in step with
			// the shown fragment when the switch came from elsewhere.
			tab_friend.setChecked(true);
			if (SmartBarUtils.hasSmartBar()) {
				getActionBar().selectTab(getActionBar().getTabAt(0));
			}
			break;
		case R.id.tab_message:
			getSupportFragmentManager().beginTransaction().show(homeMessageFragment)
					.commitAllowingStateLoss();
			tab_message.setChecked(true);
			if (SmartBarUtils.hasSmartBar()) {
				getActionBar().selectTab(getActionBar().getTabAt(1));
			}
			break;
		case R.id.tab_discovery:
			getSupportFragmentManager().beginTransaction().show(homeDiscoveryFragment)
					.commitAllowingStateLoss();
			tab_discovery.setChecked(true);
			if (SmartBarUtils.hasSmartBar()) {
				getActionBar().selectTab(getActionBar().getTabAt(2));
			}
			break;
		case R.id.tab_my:
			getSupportFragmentManager().beginTransaction().show(homeMyFragment)
					.commitAllowingStateLoss();
			tab_my.setChecked(true);
			if (SmartBarUtils.hasSmartBar()) {
				getActionBar().selectTab(getActionBar().getTabAt(3));
			}
			break;
		default:
			break;
		}

		// Without a SmartBar, the friend tab uses list navigation with no title, and every other
		// tab uses standard navigation titled with the app name.
		if (tabId == R.id.tab_friend) {
			if (!SmartBarUtils.hasSmartBar()) {
				getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
				getSupportActionBar().setDisplayShowTitleEnabled(false);
			}
		} else {
			if (!SmartBarUtils.hasSmartBar()) {
				getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				getSupportActionBar().setDisplayShowTitleEnabled(true);
				getSupportActionBar().setTitle(R.string.app_name);
			}
		}
	}

	/**
	 * True for two seconds after a back press; a second press inside that window exits.
	 */
	private boolean isExit = false;

	@Override
	public void onBackPressed() {
		if (!isExit) {
			isExit = true;
			UI.makeToast(this, R.string.app_exit_warning);
			// For example, a press at 0 s shows the warning, a press at 1.5 s exits, but a press
			// at 2.5 s only shows the warning again.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					isExit = false;
				}
			}, 2000);
		} else {
			finish();
			// Ends the process after finishing the activity.
			System.exit(0);
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// Tab positions map to the radio ids in the order the tabs were added.
		switch (tab.getPosition()) {
		case 0:
			onTabChanged(R.id.tab_friend);
			break;
		case 1:
			onTabChanged(R.id.tab_message);
			break;
		case 2:
			onTabChanged(R.id.tab_discovery);
			break;
		case 3:
			onTabChanged(R.id.tab_my);
			break;
		default:
			break;
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onReceiveLocation(BDLocation bdLocation) {
		// Once mLocation is set, onResume stops starting the client.
		if (null != bdLocation) {
			mLocation = bdLocation;

			AVGeoPoint geoPoint = new AVGeoPoint(0, 0);
			// Only a latitude and longitude that are both non-negative and not Double.MIN_VALUE
			// are kept; for example 39.9, 116.4 is saved as given, while a longitude of -73 saves
			// (0, 0).
			if (mLocation.getLatitude() >= 0 && mLocation.getLongitude() >= 0
					&& mLocation.getLatitude() != Double.MIN_VALUE
					&& mLocation.getLongitude() != Double.MIN_VALUE) {
				geoPoint = new AVGeoPoint(mLocation.getLatitude(), mLocation.getLongitude());
			}
			User.getCurrentUser().setLocation(geoPoint);
			// With fetchWhenSave set, the save returns the server's current field values to this
			// user object.
			User.getCurrentUser().setFetchWhenSave(true);
			User.getCurrentUser().saveInBackground();
		}
	}

	class NewMessageListener extends BroadcastReceiver {
		/**
		 * Priority 3 places this receiver in the ordered delivery of the new-message broadcast.
		 */
		public IntentFilter filter = new IntentFilter() {
			{
				addAction(EMChatManager.getInstance().getNewMessageBroadcastAction());
				setPriority(3);
			}
		};

		@Override
		public void onReceive(Context context, Intent intent) {
			// The badge is refreshed before the message is looked up.
			updateUnreadView();

			String username = intent.getStringExtra("from");
			String msgId = intent.getStringExtra("msgid");
			// The message is fetched by its id to tell group chats from single chats for the
			// event.
			EMMessage emMessage = EMChatManager.getInstance().getMessage(msgId);
			EventBus.getDefault().post(
					new UpdateChatHistoryEvent(username,
							emMessage.getChatType() == EMMessage.ChatType.GroupChat));
			// Stops the ordered broadcast from reaching receivers of lower priority.
			abortBroadcast();
		}
	}

	private void changeLikeMe() {
		// Shows the friend tab first so that the fragment's change is visible.
		onTabChanged(R.id.tab_friend);
		homeFriendFragment.changeLikeMe();
	}

	class ContactTask extends AsyncTask<Void, Void, List<ContactBackup>> {
		@Override
		protected List<ContactBackup> doInBackground(Void... params) {
			// Phone numbers are reduced to MD5 hashes of the contact's data1 value and stored with
			// the display name; the rows are keyed by that hash.
			List<ContactBackup> contactBackupList = new ArrayList<ContactBackup>();

			List<HashMap<String, String>> contactList = ContactUtils.getPhoneContacts(HomeActivity.this);
			for (HashMap<String, String> contact : contactList) {
				ContactBackup contactBackup = new ContactBackup();
				contactBackup.setPhoneMD5(StringUtils.getMd5Hash(contact.get("data1")));
				contactBackup.setDisplayName(contact.get("display_name"));
				contactBackupList.add(contactBackup);
			}

			// A hash with no row is inserted, a hash whose stored name differs has its rows
			// deleted and the new entry saved, and an equal name is left as is; for example two
			// contacts sharing a number with names A then B end with one row named B.
			for (ContactBackup contactBackup : contactBackupList) {
				ContactBackup oldBackup = new Select().from(ContactBackup.class)
						.where("phone_md5 = ?", contactBackup.getPhoneMD5()).executeSingle();
				if (null == oldBackup) {
					contactBackup.save();
				} else {
					if (!oldBackup.getDisplayName().equals(contactBackup.getDisplayName())) {
						new Delete().from(ContactBackup.class)
								.where("phone_md5 = ?", contactBackup.getPhoneMD5()).execute();
						contactBackup.save();
					}
				}
			}
			return contactBackupList;
		}

		@Override
		protected void onPostExecute(List<ContactBackup> contacts) {
		}
	}
}
