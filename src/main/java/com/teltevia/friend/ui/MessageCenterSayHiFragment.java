/*
 * Shows a paged list of say-hi entries with pull-to-refresh and load-more, and opens a user's
 * profile card when a row is tapped. Both gestures end by restarting the same loader. The lastTime
 * field tells the loader and the result handler which kind of load is running: null means reload
 * from the newest entries, and a date means fetch the page after it. onLoadFinished replaces the
 * list on a reload and appends on a paged load, then notifies the adapter. onActivityCreated must
 * run initView before initData, because onCreateLoader already uses the swipe view.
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
import com.teltevia.friend.model.UserSayHi;
import com.teltevia.friend.ui.adapter.MessageCenterSayHiAdapter;
import com.teltevia.friend.ui.loader.MessageCenterSayHiLoader;
import com.teltevia.friend.ui.view.LoadMoreListView;
import com.teltevia.friend.utils.UI;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageCenterSayHiFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<UserSayHi>>, AbsListView.OnScrollListener, LoadMoreListView.OnLoadMoreListener {
    private final String TAG = getClass().getSimpleName();
    private final int LOADER_ID_SAYHI = 0xF4;

    private LoadMoreListView listView;
    private MessageCenterSayHiAdapter adapter;
    /**
     * The adapter is given this same list object in initView, so changes made here show once
     * notifyDataSetChanged runs.
     */
    private List<UserSayHi> items = new ArrayList<UserSayHi>();
    private SwipeRefreshLayout swipeRefresh;
    private TextView emptyView;
    /**
     * Paging cursor: null for a full reload, otherwise the creation time of the last loaded entry.
     * It stays set after a page loads until the next refresh clears it.
     */
    private Date lastTime = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message_center_sayhi, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initView();
        initData();
    }

    private void initView() {
        listView = (LoadMoreListView) getView().findViewById(R.id.listview_more);
        swipeRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_refresh);
        emptyView = (TextView) getView().findViewById(R.id.empty_view);

        adapter = new MessageCenterSayHiAdapter(getActivity(), items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setEmptyView(emptyView);

        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorScheme(R.color.loading_red_light, R.color.loading_blue_light, R.color.loading_red_light, R.color.loading_blue_light);

        listView.setOnScrollListener(this);
        listView.setOnLoadMoreListener(this);
    }

    private void initData() {
        getActivity().getSupportLoaderManager().restartLoader(LOADER_ID_SAYHI, null, this);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions at or past items.size() are ignored; with 5 items, position 5 opens nothing.
        if (position <= items.size() - 1) {
            UI.startProfileCard(getActivity(), items.get(position).getUser());
        }
    }

    @Override
    public Loader<List<UserSayHi>> onCreateLoader(int id, Bundle args) {
        // Only a full reload shows the swipe spinner; a paged load relies on the list's own
        // load-more indicator.
        if (lastTime == null) {
            swipeRefresh.setRefreshing(true);
        }

        return new MessageCenterSayHiLoader(getActivity(), lastTime);
    }

    @Override
    public void onLoadFinished(Loader<List<UserSayHi>> loader, List<UserSayHi> data) {
        // Both indicators are cleared before the error check, so a failed load leaves neither of
        // them spinning.
        swipeRefresh.setRefreshing(false);
        listView.onLoadMoreComplete();
        if (loader instanceof MessageCenterSayHiLoader) {
            AVException e = ((MessageCenterSayHiLoader) loader).getError();
            // When UI.error reports the exception, the list keeps its current entries unchanged.
            if (UI.error(getActivity(), e)) {
                return;
            }
        }

        // Clearing only on a reload means a paged load, made with lastTime set, appends after the
        // existing rows.
        if (lastTime == null) {
            items.clear();
        }

        items.addAll(data);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<List<UserSayHi>> loader) {

    }

    @Override
    public void onRefresh() {
        // The 300 ms delay is posted on a Handler. lastTime is reset inside the runnable, so
        // onCreateLoader sees null and shows the spinner.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                lastTime = null;
                // The screen may have closed during the delay.
                if (getActivity() != null) {
                    getActivity().getSupportLoaderManager().restartLoader(LOADER_ID_SAYHI, null, MessageCenterSayHiFragment.this);
                }
            }
        }, 300);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Takes the top edge of the first visible child, or 0 when the list has no children.
        int top = (listView != null && listView.getChildCount() != 0) ? listView.getChildAt(0).getTop() : 0;
        // Pull-to-refresh is allowed only while that child is not scrolled above the top edge, so
        // a pull mid-list scrolls the list instead. Example: a top of -12 disables it, and a top
        // of 0 enables it.
        swipeRefresh.setEnabled(top >= 0);
    }

    @Override
    public void onLoadMore() {
        // 从末尾找到最后一项，用它的创建时间作为下一页的起点
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i) instanceof UserSayHi) {
                lastTime = items.get(i).getCreatedAt();
                break;
            }
        }

        // Same delayed restart as onRefresh, but lastTime now holds the cursor, so the loader
        // fetches the following page.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The screen may have closed during the delay.
                if (getActivity() != null) {
                    getActivity().getSupportLoaderManager().restartLoader(LOADER_ID_SAYHI, null, MessageCenterSayHiFragment.this);
                }
            }
        }, 300);
    }
}
