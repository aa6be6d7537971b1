/*
 * Lists the user's matches page by page with pull-to-refresh and load-more, using lastTime as the
 * paging cursor for MessageCenterMatchLoader. restartLoader on the activity's LoaderManager drives
 * every load. A null lastTime fetches the first page, which replaces items, and a set lastTime
 * appends the page before that date. Refresh clears lastTime after a 300 ms delay, and load-more
 * sets it from the last row's creation time. Tapping a match opens the chat group info screen for
 * its group id.
 */
package com.teltevia.friend.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.teltevia.friend.R;
import com.teltevia.friend.model.UserMatch;
import com.teltevia.friend.ui.adapter.MessageCenterMatchAdapter;
import com.teltevia.friend.ui.loader.MessageCenterMatchLoader;
import com.teltevia.friend.ui.view.LoadMoreListView;
import com.teltevia.friend.utils.UI;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 匹配
 */
public class MessageCenterMatchFragment extends BaseFragment
		implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<UserMatch>>, AbsListView.OnScrollListener, LoadMoreListView.OnLoadMoreListener {

	private MessageCenterMatchAdapter adapter;
	private TextView emptyView;
	private LoadMoreListView listView;
	private SwipeRefreshLayout swipeRefresh;

	private final String TAG = getClass().getSimpleName();
	/**
	 * Must differ from the apply tab's loader id, because both register on the same activity
	 * LoaderManager.
	 */
	private final int LOADER_ID_MATCH = 0xf5;

	private List<UserMatch> items = new ArrayList<UserMatch>();
	private Date lastTime = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_message_center_match, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// initView runs first because onCreateLoader, reached through initData, uses swipeRefresh.
		initView();
		initData();
	}

	private void initView() {
		listView  = (LoadMoreListView) getView().findViewById(R.id.listview_more);
		swipeRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_refresh);
		emptyView = (TextView) getView().findViewById(R.id.empty_view);

		adapter = new MessageCenterMatchAdapter(getActivity(), items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		emptyView.setText(R.string.match_empty_message);
		listView.setEmptyView(emptyView);

		swipeRefresh.setOnRefreshListener(this);

		swipeRefresh.setColorScheme(R.color.loading_red_light, R.color.loading_blue_light, R.color.loading_red_light, R.color.loading_blue_light);

		listView.setOnScrollListener(this);
		listView.setOnLoadMoreListener(this);
	}

	private void initData() {
		getActivity().getSupportLoaderManager().restartLoader(LOADER_ID_MATCH, null, this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions past the last item are ignored.
		if (position <= items.size() - 1) {
			UI.startChatGroupInfoActivity(getActivity(), items.get(position).getGroupId(), "");
		}
	}

	@Override
	public Loader<List<UserMatch>> onCreateLoader(int id, Bundle args) {
		// Only first-page loads show the spinner; both progress states are cleared in
		// onLoadFinished.
		if (lastTime == null) {
			swipeRefresh.setRefreshing(true);
		}

		return new MessageCenterMatchLoader(getActivity(), lastTime);
	}

	@Override
	public void onLoadFinished(Loader<List<UserMatch>> loader, List<UserMatch> data) {
		swipeRefresh.setRefreshing(false);
		listView.onLoadMoreComplete();

		if (loader instanceof MessageCenterMatchLoader) {
			AVException e = ((MessageCenterMatchLoader) loader).getError();
			// On error the rows shown stay as they were.
			if (UI.error(getActivity(), e)) {
				return;
			}
		}

		// For example, with lastTime null and 12 rows shown, a reply of 8 leaves 8 rows; with
		// lastTime set, the 8 are added after the 12, giving 20.
		if (lastTime == null) {
			items.clear();
		}

		items.addAll(data);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<List<UserMatch>> loader) {
	}

	@Override
	public void onRefresh() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				lastTime = null;
				// The screen may have closed during the delay.
				if (getActivity() != null) {
					getActivity().getSupportLoaderManager().restartLoader(LOADER_ID_MATCH, null, MessageCenterMatchFragment.this);
				}
			}
		}, 300);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Refresh is allowed only while the first visible child's top is at or below the list's
		// top edge, so a pull in mid-list scrolls rather than refreshes.
		int top = listView == null || listView.getChildCount() == 0 ? 0 : listView.getChildAt(0).getTop();
		swipeRefresh.setEnabled(top >= 0);
	}

	@Override
	public void onLoadMore() {
		// Every element is a UserMatch, so the cursor becomes the last row's createdAt; an empty
		// list leaves lastTime as it was, and a null value repeats the first page.
		for (int i = items.size() - 1; i >= 0; i--) {
			if (items.get(i) instanceof UserMatch) {
				lastTime = items.get(i).getCreatedAt();
				break;
			}
		}

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The screen may have closed during the delay.
				if (getActivity() != null) {
					getActivity().getSupportLoaderManager().restartLoader(LOADER_ID_MATCH, null, MessageCenterMatchFragment.this);
				}
			}
		}, 300);
	}
}
