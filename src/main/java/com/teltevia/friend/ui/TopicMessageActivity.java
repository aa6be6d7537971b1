package com.teltevia.friend.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.avos.avoscloud.AVException;
import com.teltevia.friend.R;
import com.teltevia.friend.model.PostComment;
import com.teltevia.friend.ui.adapter.PostMessageAdapter;
import com.teltevia.friend.ui.loader.PostMessageListLoader;
import com.teltevia.friend.ui.view.LoadMoreListView;
import com.teltevia.friend.utils.UI;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * List of post comments addressed to the user, with pull-to-refresh, load-more, and a per-item
 * action dialog.
 */
public class TopicMessageActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener,
        LoadMoreListView.OnLoadMoreListener,
        AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener,
        View.OnClickListener,
        LoaderManager.LoaderCallbacks<List<PostComment>> {
    private final String TAG = TopicMessageActivity.class.getSimpleName();
    private final int LOADER_ID_TOPICPOST = 252;

    private LoadMoreListView listView;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout emptyView;

    private PostMessageAdapter adapter;

    /**
     * The adapter holds this same list, so it is only changed in place before notifying.
     */
    private List<PostComment> items = new ArrayList<PostComment>();
    /**
     * Null requests the newest page. Otherwise it holds the creation date of the last shown
     * comment, passed to the loader as the paging point.
     */
    private Date last = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_topic_message);

        init();
    }

    private void init() {
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        emptyView = (LinearLayout) findViewById(R.id.empty_view);
        listView = (LoadMoreListView) findViewById(R.id.listview_more);

        adapter = new PostMessageAdapter(this, items);
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);

        swipeRefresh.setOnRefreshListener(this);
        listView.setOnLoadMoreListener(this);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        listView.setEmptyView(emptyView);

        swipeRefresh.setColorScheme(R.color.loading_red_light, R.color.loading_blue_light, R.color.loading_red_light, R.color.loading_blue_light);

        getSupportLoaderManager().restartLoader(LOADER_ID_TOPICPOST, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Destroying the loader on pause stops late results, and resetting both indicators leaves
        // no spinner stuck on.
        getSupportLoaderManager().destroyLoader(LOADER_ID_TOPICPOST);
        swipeRefresh.setRefreshing(false);
        listView.onLoadMoreComplete();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onRefresh() {
        // Cleared at once, before the 300 ms delay, so the restarted loader starts from the newest
        // comments and the list is replaced.
        last = null;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getSupportLoaderManager().restartLoader(LOADER_ID_TOPICPOST, null, TopicMessageActivity.this);
            }
        }, 300);
    }

    @Override
    public void onLoadMore() {
        // An empty list leaves last unchanged.
        if(items.size() > 0)
            last = items.get(items.size()-1).getCreatedAt();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getSupportLoaderManager().restartLoader(LOADER_ID_TOPICPOST, null, TopicMessageActivity.this);
            }
        }, 300);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            final PostComment postComment = items.get(position);

            // The option order must match the which checks below: 0 replies to the comment, 1
            // opens its post.
            CharSequence[] items = new CharSequence[]{
                getString(R.string.reply_to_comment),
                    getString(R.string.view_original_post)
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(TopicMessageActivity.this)
                .setTitle(R.string.please_select)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0)  //回复评论
                            UI.startPostNew(TopicMessageActivity.this, postComment);
                        else if (which == 1)  //查看原文
                            UI.startPostDetail(TopicMessageActivity.this, postComment.getPost(), postComment.getPost().getTopic());
                    }
                });

            builder.show();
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
        // Refresh is allowed only when the first child's top is at or below 0. No children counts
        // as the top.
        int top = (listView == null || listView.getChildCount() == 0) ? 0 : listView.getChildAt(0).getTop();
        swipeRefresh.setEnabled(top >= 0);
    }

    @Override
    public Loader<List<PostComment>> onCreateLoader(int id, Bundle bundle) {
        if(last == null) swipeRefresh.setRefreshing(true);
        // Receives last as the paging point: null for the newest page, otherwise the date of the
        // last shown comment.
        return new PostMessageListLoader(this, last);
    }

    @Override
    public void onLoadFinished(Loader<List<PostComment>> listLoader, List<PostComment> items) {
        swipeRefresh.setRefreshing(false);
        listView.onLoadMoreComplete();

        if(listLoader instanceof PostMessageListLoader) {
            AVException e = ((PostMessageListLoader) listLoader).getError();
            if(UI.error(this, e)) return;
        }

        // A fresh load replaces the items and load-more appends. On error the return above keeps
        // the current items.
        if(last == null) this.items.clear();
        this.items.addAll(items);

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<List<PostComment>> listLoader) {

    }
}
