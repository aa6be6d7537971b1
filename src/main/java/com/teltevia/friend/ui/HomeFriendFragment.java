package com.teltevia.friend.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.teltevia.friend.AppConfig;
import com.teltevia.friend.R;
import com.teltevia.friend.model.Apply;
import com.teltevia.friend.model.User;
import com.teltevia.friend.model.UserMatch;
import com.teltevia.friend.model.UserSayHi;
import com.teltevia.friend.utils.SmartBarUtils;
import com.teltevia.friend.utils.UI;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友首页
 *
 */
public class HomeFriendFragment extends BaseFragment implements
ActionBar.OnNavigationListener {
	
	private MenuItem msgCenter;
	
	/** 日志打印TAG */
	private final String TAG = this.getClass().getSimpleName();
	
	/** 搜酱 */
	private HomeFriendSuggestFragment homeFriendSuggestFragment;
	/** 酱列表 */
	private HomeFriendListFragment homeFriendListFragment;
	/** 我萌 */
	private HomeFriendLikeFragment homeFriendILikeFragment;
	/** 萌我 */
	private HomeFriendLikeFragment homeFriendLikeMeFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_home_friend, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initView();
		initData();
		
	}
	
	/**
	 * Runs once the host activity exists. All four tabs are added to the same container,
	 * R.id.fl_main, and only changeFragment decides which one is visible.
	 */
	private void initView(){
		
		try {
			// Any exception here, including a null fragment list, is ignored so that setup still
			// continues.
			this.getChildFragmentManager().getFragments().clear();
		} catch (Exception e) {
		}
		
		// The null checks keep each tab from being added twice if this method runs again on the
		// same instance.
		if(this.homeFriendSuggestFragment == null){
			this.homeFriendSuggestFragment = new HomeFriendSuggestFragment();
			getChildFragmentManager().beginTransaction().add(R.id.fl_main, this.homeFriendSuggestFragment).commitAllowingStateLoss();
		}
		
		if(this.homeFriendListFragment == null){
			this.homeFriendListFragment = new HomeFriendListFragment();
			getChildFragmentManager().beginTransaction().add(R.id.fl_main, this.homeFriendListFragment).commitAllowingStateLoss();
		}
		
		if(this.homeFriendILikeFragment == null){
			this.homeFriendILikeFragment = new HomeFriendLikeFragment(false);
			getChildFragmentManager().beginTransaction().add(R.id.fl_main, this.homeFriendILikeFragment).commitAllowingStateLoss();
		}
		if(this.homeFriendLikeMeFragment == null){
			this.homeFriendLikeMeFragment = new HomeFriendLikeFragment(true);
			getChildFragmentManager().beginTransaction().add(R.id.fl_main, this.homeFriendLikeMeFragment).commitAllowingStateLoss();
		}
		
		// This must come after the four adds, because changeFragment hides and shows all four
		// fields.
		changeFragment(R.id.friend_suggest);
		
		// The host must be an ActionBarActivity. Entries of R.array.home_qjs map by position to
		// onNavigationItemSelected, positions 0 to 3.
		final ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
		ArrayAdapter<CharSequence> list =
				ArrayAdapter.createFromResource(actionBar.getThemedContext(),
						R.array.home_qjs, android.R.layout.simple_spinner_item);
		list.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		actionBar.setListNavigationCallbacks(list, this);
	}
	
	private void initData(){
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Recounts on every resume, so the message icon reflects items that arrived while the
		// screen was away.
		new MessageCountTask().execute();
	}
	
	/**
	 * Counts Apply, UserSayHi and UserMatch records for the current user created after the stored
	 * last-seen times. A null stored time means every record of that kind is counted.
	 */
	public class MessageCountTask extends AsyncTask<Void, Void, Integer>{

		@Override
		protected Integer doInBackground(Void... params) {
			
			AVQuery<Apply> applyQuery = AVObject.getQuery(Apply.class);
			applyQuery.whereEqualTo("friend", User.getCurrentUser());
			if(AppConfig.getLastApply() != null)
			applyQuery.whereGreaterThan("createdAt", AppConfig.getLastApply());
			
			AVQuery<UserSayHi> sayHiQuery = AVObject.getQuery(UserSayHi.class);
			sayHiQuery.whereEqualTo("friend_obj", User.getCurrentUser());
			if(AppConfig.getLastSayHi() != null)
				sayHiQuery.whereGreaterThan("createdAt", AppConfig.getLastSayHi());
			
			AVQuery<UserMatch> friendMatchQuery = AVObject.getQuery(UserMatch.class);
			friendMatchQuery.whereEqualTo("friend_obj", User.getCurrentUser());
			AVQuery<UserMatch> toFriendMatchQuery = AVObject.getQuery(UserMatch.class);
			toFriendMatchQuery.whereEqualTo("to_friend_obj", User.getCurrentUser());
			List<AVQuery<UserMatch>> queries = new ArrayList<AVQuery<UserMatch>>();
			queries.add(friendMatchQuery);
			queries.add(toFriendMatchQuery);
			// The OR query matches the user on either side of a match. The group_id and createdAt
			// conditions then apply to the combined query.
			AVQuery<UserMatch> matchQuery = AVQuery.or(queries);
			
			matchQuery.whereExists("group_id");
			if(AppConfig.getLastMatch() != null)
				matchQuery.whereGreaterThan("createdAt", AppConfig.getLastMatch());
			
			int count = 0;
			
			// Any failure resets the total to 0, even when earlier counts succeeded. For example,
			// 2 applies counted and then a failing say-hi count gives 0.
			try {
				count += applyQuery.count();
				count += sayHiQuery.count();
				count += matchQuery.count();
			} catch (AVException e) {
				count = 0;
			}
			
			return count;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// If the menu is not inflated yet, the result is dropped. Only zero versus positive
			// affects the icon.
			if(msgCenter != null){
				if(result > 0){
					msgCenter.setIcon(R.drawable.btn_nav_message_new);
				}else{
					msgCenter.setIcon(R.drawable.btn_nav_message);
				}
			}
		}
		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.home_friend_menu, menu);
		if(SmartBarUtils.hasSmartBar()){
			menu.findItem(R.id.friend_menu).setVisible(true);
		}
		
		msgCenter = menu.findItem(R.id.msg_center);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case R.id.share:
			UI.startShareFriend(getActivity());
			break;
		case R.id.friend_suggest:
		case R.id.friend_list:
		case R.id.friend_i_like:
		case R.id.friend_like_me:
			changeFragment(item.getItemId());
			break;
		case R.id.msg_center:
			UI.startMessageCenter(getActivity());
			break;
		}
		
		// Returns false even for handled items.
		return false;
	}
	
	/** 切换显示的Fragment */
	private void changeFragment(int id){
		
		// First hides every registered child, then the four known ones. Each step is a separate
		// commit that allows state loss.
		try {
			for (Fragment fragment : getChildFragmentManager().getFragments()) {
				getChildFragmentManager().beginTransaction().hide(fragment).commitAllowingStateLoss();
			}
		} catch (Exception e) {
		}
		
		getChildFragmentManager().beginTransaction()
		.hide(homeFriendSuggestFragment)
		.hide(homeFriendListFragment)
		.hide(homeFriendILikeFragment)
		.hide(homeFriendLikeMeFragment)
		.commitAllowingStateLoss();
		
		
		switch (id) {
		case R.id.friend_suggest:
			getChildFragmentManager().beginTransaction().show(homeFriendSuggestFragment).commitAllowingStateLoss();
			// The child may not be attached yet, because commits run asynchronously. In that case
			// the tab is shown without a reload.
			try {
				homeFriendSuggestFragment.restartLoad();
			} catch (NullPointerException e) {
			}
			break;
		case R.id.friend_list:
			getChildFragmentManager().beginTransaction().show(homeFriendListFragment).commitAllowingStateLoss();
			break;
		case R.id.friend_i_like:
			getChildFragmentManager().beginTransaction().show(homeFriendILikeFragment).commitAllowingStateLoss();
			try {
				homeFriendILikeFragment.restartLoad();
			} catch (NullPointerException e) {
			}
			break;
		case R.id.friend_like_me:
			getChildFragmentManager().beginTransaction().show(homeFriendLikeMeFragment).commitAllowingStateLoss();
			try {
				homeFriendLikeMeFragment.restartLoad();
			} catch (NullPointerException e) {
			}
			break;
		}
	}

	@Override
	public boolean onNavigationItemSelected(int position, long itemId) {
		// Positions must follow the order of R.array.home_qjs. Other positions are ignored but
		// still return true.
		switch (position) {
		case 0://搜酱
			changeFragment(R.id.friend_suggest);
			break;
		case 1:// 酱列表
			changeFragment(R.id.friend_list);
			break;
		case 2://我萌
			changeFragment(R.id.friend_i_like);
			break;
		case 3://萌我
			changeFragment(R.id.friend_like_me);
			break;
		}
		return true;
	}

	/**
	 * Selecting position 3 goes through onNavigationItemSelected to the "like me" tab.
	 */
	public void changeLikeMe() {
		final ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
		actionBar.setSelectedNavigationItem(3);
	}
	
}
