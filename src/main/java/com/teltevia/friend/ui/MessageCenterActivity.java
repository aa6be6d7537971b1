/*
 * Hosts three message tabs, applications, greetings and matches, in a ViewPager tied to a tab
 * indicator. onCreate builds the pager and moves to the tab index passed as an intent extra.
 * onResume repeats that jump when the intent carries a push payload, records the open and sets
 * fromPush. onNewIntent swaps in the new intent so a reused activity sees the new extras, and
 * fromPush makes back or up lead to the home screen.
 */
package com.teltevia.friend.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.avos.avoscloud.AVAnalytics;
import com.teltevia.friend.R;
import com.teltevia.friend.utils.UI;
import com.viewpagerindicator.TabPageIndicator;

/**
 * 消息中心
 */
public class MessageCenterActivity extends BaseActivity {
	private PageAdapter adapter;
	private ViewPager pager;
	private TabPageIndicator indicator;

	private final String TAG = getClass().getSimpleName();

	private boolean fromPush = false; 

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, getIntent in onResume would still return the intent that first
		// created the activity.
		setIntent(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_center);
		initView();
		initData();
	}

	private void initView() {
		adapter = new PageAdapter(getSupportFragmentManager());
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		pager.setOffscreenPageLimit(3);

		indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);
	}

	private void initData() {
		// 确认要跳转的位置
		try {
			// A null extra fails the unboxing with a NullPointerException, which is caught, so the
			// pager stays on its first tab.
			int currentItem = getExtraObj1(Integer.class);
			pager.setCurrentItem(currentItem);
		} catch (NullPointerException e) {
		}
	}

	/**
	 * 确认是否是从通知进来，如果是，统计打开并重新定位页面
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// The push payload key marks an open from a notification. It is tracked and initData
			// runs again to jump to the requested tab, once: the key is then dropped, so a later
			// resume keeps the tab the user is on.
			if (getIntent().getExtras() != null && getIntent().getExtras().getString("com.avos.avoscloud.Data") != null) {
				AVAnalytics.trackAppOpened(getIntent());
				fromPush = true;
				initData();
				getIntent().removeExtra("com.avos.avoscloud.Data");
			}
		} catch (NullPointerException e) {
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Home is started and then this activity finishes through super, so leaving lands on home
		// rather than on what lay below.
		if (fromPush) {
			UI.startHome(this);
		}
		super.onBackPressed();
	}

	class PageAdapter extends FragmentPagerAdapter {
		/**
		 * The order of the titles matches the getItem positions, and getCount takes its length, so
		 * a new tab needs both extended.
		 */
		private final int[] titles = { R.string.center_apply, R.string.center_sayhi, R.string.center_match };

		private MessageCenterApplyFragment applyFragment = new MessageCenterApplyFragment();
		private MessageCenterSayHiFragment sayHiFragment = new MessageCenterSayHiFragment();
		private MessageCenterMatchFragment matchFragment = new MessageCenterMatchFragment();

		public PageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// The fragments are built in the field initializers, so the null checks only matter if
			// a field is cleared; any position outside 0 to 2 returns null.
			BaseFragment fragment = null;

			switch (position) {
			case 0:
				if (applyFragment == null) {
					applyFragment = new MessageCenterApplyFragment();
				}
				fragment = applyFragment;
				break;
			case 1:
				if (sayHiFragment == null) {
					sayHiFragment = new MessageCenterSayHiFragment();
				}
				fragment = sayHiFragment;
				break;
			case 2:
				if (matchFragment == null) {
					matchFragment = new MessageCenterMatchFragment();
				}
				fragment = matchFragment;
				break;
			}

			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(titles[position]);
		}

		@Override
		public int getCount() {
			return titles.length;
		}
	}
}
