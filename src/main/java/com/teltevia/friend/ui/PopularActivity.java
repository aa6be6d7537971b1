/*
 * Shows a paged list of users loaded through PopularLoader, filtered by a sex chosen from the
 * action bar's drop-down list. Each load restarts one loader id, and the lastTime cursor, read
 * when the loader is created, decides whether the result replaces the list (pull-to-refresh, first
 * load, filter change) or is appended (scrolling to the end). Load-more stops once 100 users are
 * shown. Pausing destroys the loader and clears both loading indicators.
 */
package com.teltevia.friend.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.teltevia.friend.R;
import com.teltevia.friend.model.User;
import com.teltevia.friend.ui.adapter.PopularAdapter;
import com.teltevia.friend.ui.loader.PopularLoader;
import com.teltevia.friend.ui.view.LoadMoreListView;
import com.teltevia.friend.utils.UI;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.evrivio.annotation.ViewById;

public class PopularActivity extends BaseActivity implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<User>>, AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener, LoadMoreListView.OnLoadMoreListener, ActionBar.OnNavigationListener {

    private final String TAG = getClass().getSimpleName();
    /**
     * Single loader id used by every restart and by destroyLoader in onPause, so a new request
     * replaces any pending one.
     */
    private final int LOADER_ID_POPULAR = 249;

    @ViewById(R.id.listview_more)
    private LoadMoreListView listView;

    @ViewById(R.id.swipe_refresh)
    private SwipeRefreshLayout swipeRefresh;

    @ViewById(R.id.empty_view)
    private TextView emptyView;

    private PopularAdapter adapter;
    private List<User> items = new ArrayList<>();

    /**
     * Paging cursor. Null means the next load is a first page, whose result replaces items.
     * Otherwise it holds the createdAt of the last shown user, and the load's result is appended.
     */
    private Date lastTime = null;

    /**
     * Filter handed to each new PopularLoader; changed only by onNavigationItemSelected.
     */
    private User.Sex sex = User.Sex.Female;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_popular);
        initView();
        initData();
    }

    private void initView() {
        adapter = new PopularAdapter(this, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setEmptyView(emptyView);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorScheme(R.color.loading_red_light,
                R.color.loading_blue_light,
                R.color.loading_red_light,
                R.color.loading_blue_light);
        listView.setOnScrollListener(this);
        listView.setOnLoadMoreListener(this);

        // The drop-down lists the R.array.popular entries; a selection calls
        // onNavigationItemSelected with its position.
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(getSupportActionBar().getThemedContext(),
                R.array.popular,
                android.R.layout.simple_spinner_item);
        list.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        getSupportActionBar().setListNavigationCallbacks(list, this);

    }

    private void initData() {
        getSupportLoaderManager().restartLoader(LOADER_ID_POPULAR, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Destroying the loader means its result is not delivered while paused, and resetting both
        // indicators keeps them from spinning for a load that was dropped.
        getSupportLoaderManager().destroyLoader(LOADER_ID_POPULAR);
        swipeRefresh.setRefreshing(false);
        listView.onLoadMoreComplete();
    }

    @Override
    public Loader<List<User>> onCreateLoader(int id, Bundle args) {
        // The swipe spinner shows only for first-page loads; load-more loads leave it off, and
        // both kinds end in onLoadFinished.
        if(lastTime==null)
            swipeRefresh.setRefreshing(true);
        PopularLoader loader = new PopularLoader(this, sex);
        // The cursor is handed to the loader now, so later reassignment of lastTime does not
        // change this load.
        loader.setLastTime(lastTime);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<User>> listLoader, List<User> users) {
        swipeRefresh.setRefreshing(false);
        listView.onLoadMoreComplete();

        // A loader error is passed to UI.error for display; the users list is then merged as
        // below.
        if (listLoader instanceof PopularLoader) {
            AVException e = ((PopularLoader) listLoader).getError();
            if (UI.error(this, e)) {

            }
        }

        // Whether to replace or append depends on the cursor the load was started with, as
        // load-more may set lastTime while a first page is still loading.
        if(((PopularLoader) listLoader).getLastTime()==null)
            items.clear();
        items.addAll(users);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<List<User>> listLoader) {

    }

    @Override
    public void onRefresh() {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clearing the cursor makes the next load a first page that replaces items.
                lastTime = null;
                getSupportLoaderManager().restartLoader(LOADER_ID_POPULAR, null, PopularActivity.this);
            }
        }, 500);

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Pull-to-refresh only while the list is scrolled to the top
        int top = (listView==null || listView.getChildCount()==0)?0:listView.getChildAt(0).getTop();
        // Example: a first row whose top is at -40 px means the list is scrolled down, so refresh
        // is disabled; at 0 it is enabled again. With no rows, top is taken as 0.
        swipeRefresh.setEnabled(top>=0);
    }

    @Override
    public void onLoadMore() {
        // Cap: at 100 or more users, the footer is reset and no further page is requested.
        if(items.size()>=100){
            listView.onLoadMoreComplete();
        }else{
            int lastIndex = items.size()-1;
            // With an empty list the cursor stays as it is, so a null cursor still yields a
            // first-page load.
            if(lastIndex>=0){
                lastTime = items.get(lastIndex).getCreatedAt();
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getSupportLoaderManager().restartLoader(LOADER_ID_POPULAR, null, PopularActivity.this);
                }
            }, 500);
        }
    }

    //点击事件
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A position outside items throws from get, and the exception message is shown as a toast
        // instead of opening a profile.
        try{
            User user = items.get(position);
            UI.startProfileCard(this, user, null);
        }catch (Exception e){
            UI.makeToast(this, e.getMessage());
        }
    }

    @Override
    public boolean onNavigationItemSelected(int position, long itemId) {
        // Position 0 selects Female and 1 selects Male; any other position keeps the current
        // filter but still reloads.
        switch (position){
            case 0:
                sex = User.Sex.Female;
                break;
            case 1:
                sex = User.Sex.Male;
                break;
        }

        // Clearing items and cursor before restarting makes the new filter's first page replace
        // the old filter's users.
        items.clear();
        lastTime = null;
        adapter.notifyDataSetChanged();
        getSupportLoaderManager().restartLoader(LOADER_ID_POPULAR, null, this);
        return false;
    }
}
