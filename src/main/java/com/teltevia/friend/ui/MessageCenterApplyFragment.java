/*
 * Lists applications page by page, with pull-to-refresh and load-more. Every load goes through
 * restartLoader on the activity's LoaderManager, with lastTime as the cursor. A null lastTime asks
 * for the first page, and the result replaces items; a date asks for the page before it, and the
 * result is appended. Refresh clears lastTime and load-more sets it from the last item; items is
 * the list the adapter draws from. Tapping a row or a face opens that user's profile, and the
 * agree button saves the application with status 1.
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
import com.avos.avoscloud.SaveCallback;
import com.teltevia.friend.R;
import com.teltevia.friend.model.Apply;
import com.teltevia.friend.model.User;
import com.teltevia.friend.ui.adapter.MessageCenterApplyAdapter;
import com.teltevia.friend.ui.loader.MessageCenterApplyLoader;
import com.teltevia.friend.ui.view.LoadMoreListView;
import com.teltevia.friend.utils.UI;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 申请
 */
public class MessageCenterApplyFragment extends BaseFragment
		implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<Apply>>, AbsListView.OnScrollListener, LoadMoreListView.OnLoadMoreListener {

	private MessageCenterApplyAdapter adapter;
	private TextView emptyView;
	private LoadMoreListView listView;
	private SwipeRefreshLayout swipeRefresh;

	private final String TAG = getClass().getSimpleName();
	/**
	 * The loader lives in the activity's LoaderManager, which the other tabs use too, so this id
	 * must differ from the match tab's.
	 */
	private final int LOADER_ID_APPLY = 0xf6;

	private List<Apply> items = new ArrayList<Apply>();
	private Date lastTime = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_message_center_apply, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// initView must come first, since starting the loader calls onCreateLoader, which uses
		// swipeRefresh.
		initView();
		initData();
	}

	private void initView() {
		listView  = (LoadMoreListView) getView().findViewById(R.id.listview_more);
		swipeRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_refresh);
		emptyView = (TextView) getView().findViewById(R.id.empty_view);

		adapter = new MessageCenterApplyAdapter(getActivity(), items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		emptyView.setText(R.string.apply_empty_message);
		listView.setEmptyView(emptyView);

		swipeRefresh.setOnRefreshListener(this);

		swipeRefresh.setColorScheme(R.color.loading_red_light, R.color.loading_blue_light, R.color.loading_red_light, R.color.loading_blue_light);

		listView.setOnScrollListener(this);
		listView.setOnLoadMoreListener(this);
		adapter.setOnClickAgreeListener(clickAgree);
		adapter.setOnClickFaceListener(clickFace);
	}

	private void initData() {
		getActivity().getSupportLoaderManager().restartLoader(LOADER_ID_APPLY, null, this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows past the items, such as a footer, are ignored. An item without a user throws here
		// and the click is ignored.
		if (position > items.size() - 1) {
			return;
		}
		try {
			User friend = items.get(position).getUser();
			UI.startProfileCard(getActivity(), friend);
		} catch (NullPointerException e) {
		}
	}

	@Override
	public Loader<List<Apply>> onCreateLoader(int id, Bundle args) {
		// Only a first-page load shows the refresh spinner; a load-more relies on the list's own
		// load-more state, which onLoadFinished closes.
		if (lastTime == null) {
			swipeRefresh.setRefreshing(true);
		}

		return new MessageCenterApplyLoader(getActivity(), lastTime);
	}

	@Override
	public void onLoadFinished(Loader<List<Apply>> loader, List<Apply> data) {
		swipeRefresh.setRefreshing(false);
		listView.onLoadMoreComplete();

		if (loader instanceof MessageCenterApplyLoader) {
			AVException e = ((MessageCenterApplyLoader) loader).getError();
			// On error the current rows stay unchanged, though both progress states were already
			// stopped above.
			if (UI.error(getActivity(), e)) {
				return;
			}
		}

		// A first page replaces the list; for example, after a refresh with 20 rows shown and 5
		// returned, 5 rows remain.
		if (lastTime == null) {
			items.clear();
		}

		items.addAll(data);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<List<Apply>> loader) {
	}

	@Override
	public void onRefresh() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// lastTime is reset inside the delayed task, so the restarted loader asks for the
				// first page.
				lastTime = null;
				// The screen may have closed during the delay.
				if (getActivity() != null) {
					getActivity().getSupportLoaderManager().restartLoader(LOADER_ID_APPLY, null, MessageCenterApplyFragment.this);
				}
			}
		}, 300);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Pull-to-refresh is allowed only when the first visible child's top is at or below the
		// list's top edge; if it sits at -40, the swipe is disabled and the drag scrolls the list
		// instead.
		int top = listView == null || listView.getChildCount() == 0 ? 0 : listView.getChildAt(0).getTop();
		swipeRefresh.setEnabled(top >= 0);
	}

	@Override
	public void onLoadMore() {
		// Every element is an Apply, so this takes the createdAt of the last row; with an empty
		// list lastTime keeps its value, and a null value reloads the first page.
		for (int i = items.size() - 1; i >= 0; i--) {
			if (items.get(i) instanceof Apply) {
				lastTime = items.get(i).getCreatedAt();
				break;
			}
		}
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The screen may have closed during the delay.
				if (getActivity() != null) {
					getActivity().getSupportLoaderManager().restartLoader(LOADER_ID_APPLY, null, MessageCenterApplyFragment.this);
				}
			}
		}, 300);
	}

	/**
	 * 同意申请
	 */
	private View.OnClickListener clickAgree = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The button's tag is read as the row's index into items.
			int position = (Integer) v.getTag();
			final Apply apply = items.get(position);

			apply.setUserName(apply.getUser().getName());
			// 1: 同意, 0: 申请中
			apply.setStatus(1);
			// fetchWhenSave has the save bring the server's values back into this object. On
			// failure the status returns to 0 locally; the rows are only redrawn on success.
			apply.setFetchWhenSave(true);
			apply.saveInBackground(new SaveCallback() {
				@Override
				public void done(AVException e) {
					if (UI.error(getActivity(), e)) {
						apply.setStatus(0);
					} else {
						UI.makeToast(getActivity(), R.string.apply_agree_success);
						adapter.notifyDataSetChanged();
					}
				}
			});
		}
	};
	/**
	 * 查看用户资料
	 */
	private View.OnClickListener clickFace = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();

			User friend = items.get(position).getUser();

			UI.startProfileCard(getActivity(), friend);
		}
	};
}
