/*
 * Lists the signed-in user's posts through a PostListAdapter backed by the items list. The query
 * runs on every onResume, so coming back from a post's detail reloads it. The rows are replaced in
 * place and the adapter is notified only when UI.error returns false.
 */
package com.teltevia.friend.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.teltevia.friend.R;
import com.teltevia.friend.model.Post;
import com.teltevia.friend.model.User;
import com.teltevia.friend.ui.adapter.PostListAdapter;
import com.teltevia.friend.utils.UI;

import java.util.ArrayList;
import java.util.List;

/**
 * The current user's own posts, newest first; a row opens the post's detail.
 */
public class MyTopicsActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * The adapter is built over this same list, so it is only changed in place and never
     * reassigned.
     */
    private final List<Post> items = new ArrayList<Post>();
    private PostListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_topics);
        setTitle(R.string.discovery_my_topics);

        ListView listView = (ListView) findViewById(R.id.list);
        adapter = new PostListAdapter(this, items, null, null);
        listView.setAdapter(adapter);
        listView.setEmptyView(findViewById(R.id.empty));
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AVQuery<Post> query = AVObject.getQuery(Post.class);
        query.whereEqualTo("user", User.getCurrentUser());
        // Includes the user and topic so the rows, and onItemClick's getTopic, get them loaded
        // with each post without a fetch per row.
        query.include("user");
        query.include("topic");
        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<Post>() {
            @Override
            public void done(List<Post> posts, AVException e) {
                if (!UI.error(MyTopicsActivity.this, e)) {
                    // Clearing before adding replaces the rows instead of appending a second copy
                    // on each resume.
                    items.clear();
                    items.addAll(posts);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Post post = items.get(position);
        UI.startPostDetail(this, post, post.getTopic());
    }
}
