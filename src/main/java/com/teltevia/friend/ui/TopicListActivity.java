package com.teltevia.friend.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.avos.avoscloud.AVException;
import com.teltevia.friend.R;
import com.teltevia.friend.model.Topic;
import com.teltevia.friend.ui.adapter.TopicListAdapter;
import com.teltevia.friend.ui.loader.TopicListLoader;
import com.teltevia.friend.ui.view.LoadMoreListView;
import com.teltevia.friend.utils.UI;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.evrivio.annotation.ViewById;

/**
 * Topic list with pull-to-refresh and load-more. Results from the loader fill the list shared with
 * the adapter.
 */
public class TopicListActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener,
        LoadMoreListView.OnLoadMoreListener,
        AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<List<Topic>>,
        AbsListView.OnScrollListener {
    private final String TAG = getClass().getSimpleName();
    private final int LOADER_ID_TOPIC = 249;

    private TopicListAdapter adapter;

    @ViewById(R.id.swipe_refresh) private SwipeRefreshLayout swipeRefresh;
    @ViewById(R.id.empty_view) private LinearLayout emptyView;
    @ViewById(R.id.listview_more) private LoadMoreListView listView;

    /**
     * The adapter holds this same list, so it is changed in place and then notified. Assigning a
     * new list would leave the adapter on the old one.
     */
    private List<Topic> items = new ArrayList<Topic>();
    /**
     * Null means the next load is a fresh first page. Otherwise it holds the creation date of the
     * last shown topic, set by load-more.
     */
    private Date last = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_topiclist);

        init();
    }

    private void init() {

        adapter = new TopicListAdapter(this, items);
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);

        swipeRefresh.setOnRefreshListener(this);
        listView.setOnLoadMoreListener(this);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        listView.setEmptyView(emptyView);

        swipeRefresh.setColorScheme(R.color.loading_red_light, R.color.loading_blue_light, R.color.loading_red_light, R.color.loading_blue_light);

        getSupportLoaderManager().restartLoader(LOADER_ID_TOPIC, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The loader is destroyed on pause and both indicators are reset, so no spinner stays on
        // after returning.
        getSupportLoaderManager().destroyLoader(LOADER_ID_TOPIC);
        swipeRefresh.setRefreshing(false);
        listView.onLoadMoreComplete();
    }

    /** 菜单等相关 */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.topic_list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        if(item.getItemId() == R.id.topic_message) {
            UI.startTopicMessage(this);
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Cleared inside the delayed task, just before the restart, so onCreateLoader and
                // onLoadFinished treat this as a fresh load.
                last = null;
                getSupportLoaderManager().restartLoader(LOADER_ID_TOPIC, null, TopicListActivity.this);
            }
        }, 300);
    }

    @Override
    public void onLoadMore() {
        // On an empty list, last keeps its previous value.
        int lastIdx = items.size() - 1;
        if(lastIdx >= 0)
            last = items.get(lastIdx).getCreatedAt();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getSupportLoaderManager().restartLoader(LOADER_ID_TOPIC, null, TopicListActivity.this);
            }
        }, 300);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            final Topic topic = items.get(position);

            // Clears the new-post badge locally. The notify below redraws it.
            topic.setNewPostCount(0);

            UI.startPostList(this, topic);
            adapter.notifyDataSetChanged();
        }
        catch(Exception ex) {
            UI.makeToast(this, ex.getMessage());
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Pull-to-refresh is enabled only while the first child's top is at or below 0, that is,
        // the list sits at its top. An empty list counts as at the top.
        int top = (listView == null || listView.getChildCount() == 0) ? 0 : listView.getChildAt(0).getTop();
        swipeRefresh.setEnabled(top >= 0);
    }

    @Override
    public Loader<List<Topic>> onCreateLoader(int id, Bundle bundle) {
        // The swipe spinner shows only for fresh loads. Load-more uses the list footer.
        if(last == null) swipeRefresh.setRefreshing(true);
        TopicListLoader loader = new TopicListLoader(this);
        if(last != null) loader.setSkip(items.size());
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<Topic>> listLoader, List<Topic> items) {
        swipeRefresh.setRefreshing(false);
        listView.onLoadMoreComplete();

        if(listLoader instanceof TopicListLoader) {
            AVException e = ((TopicListLoader) listLoader).getError();
            // On error the current items stay as they are.
            if(UI.error(this, e)) return;
        }

        // A fresh load replaces the list, and load-more appends to it.
        if(last == null) this.items.clear();
        this.items.addAll(items);

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<List<Topic>> listLoader) {

    }
}
