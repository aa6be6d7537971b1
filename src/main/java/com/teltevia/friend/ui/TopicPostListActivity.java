/*
 * Shows the posts of one topic, taken from the launching intent, on two swipeable pages ("new" and
 * "hot") chosen through a radio-button tab bar. Tab clicks move the pager, and page changes check
 * the matching tab, so the two stay in step in both directions. The options menu opens post
 * creation or the topic description for the same topic.
 */
package com.teltevia.friend.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.teltevia.friend.R;
import com.teltevia.friend.model.Topic;
import com.teltevia.friend.utils.UI;

import net.evrivio.annotation.ViewById;

public class TopicPostListActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener {

	private final String TAG = this.getClass().getSimpleName();

	@ViewById(R.id.topic_tab) private RadioGroup topicTab;
	@ViewById(R.id.topic_post_new) private RadioButton topicPostNew;
	@ViewById(R.id.topic_post_hot) private RadioButton topicPostHot;
	@ViewById(R.id.pager) private ViewPager pager;
	
	private PageAdapter adapter;
	
	private Topic topic;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topicpost_list);
		
		init();
	}
	
	private void init() {
		
		// If no topic arrives, an error toast is shown and setup stops here, so the pager gets no
		// adapter and the tabs get no listeners.
		topic = getExtraObj1(Topic.class);
		
		if(topic == null){
			UI.makeToast(this, R.string.unknown_error);
			return;
		}
		
		this.getSupportActionBar().setTitle(topic.getTitle());
		
		adapter = new PageAdapter(this.getSupportFragmentManager());
		pager.setAdapter(adapter);
		// With only two pages, a limit of 3 keeps both fragments attached, so switching tabs does
		// not rebuild either list.
		pager.setOffscreenPageLimit(3);
		pager.setOnPageChangeListener(this);

		// Tab clicks set the page; onPageSelected does the reverse by checking the tab for the
		// selected page.
		this.topicPostNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(0);				
			}
		});
		this.topicPostHot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(1);				
			}
		});
	}
	
	/**
	 * Both fragments are built once, when the adapter is created, from the topic field, so the
	 * adapter must be made after topic is set. Page 0 is the "new" list and page 1 the "hot" list.
	 */
	class PageAdapter extends FragmentPagerAdapter{
	
		private TopicPostListFragment postNewFragment = new TopicPostListFragment(topic,"new");
		private TopicPostListFragment postHotFragment = new TopicPostListFragment(topic,"hot");
		
		public PageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int page) {
			Fragment fragment = null;
			switch (page) {
			case 0:
				fragment = postNewFragment;
				break;
			case 1:
				fragment = postHotFragment;
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.postlist_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts as true so the two custom menu items count as handled; any other item is passed
		// to the superclass.
		boolean handled = true;
		if (item.getItemId() == R.id.post_new) {
			UI.startPostNew(this, topic);
		} else if (item.getItemId() == R.id.topic_desc) {
			UI.startTopicDesc(this, topic);
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int page) {
		// Positions other than 0 and 1 match no case and leave the tabs unchanged.
		switch (page) {
		case 0:
			topicPostNew.setChecked(true);
			break;
		case 1:
			topicPostHot.setChecked(true);
			break;
		}
		
	}
	
}
