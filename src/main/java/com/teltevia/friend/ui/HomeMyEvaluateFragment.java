/*
 * Lists UserTag records whose friend_obj is the current user and opens a record's user profile on
 * tap. initData queries long, named tags with their user_obj loaded and drops records whose user
 * is missing. It then replaces the contents of items, the list that EvaluateAdapter shares, and
 * onItemClick reads that same list by position.
 */
package com.teltevia.friend.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.teltevia.friend.R;
import com.teltevia.friend.adapter.EvaluateAdapter;
import com.teltevia.friend.model.User;
import com.teltevia.friend.model.UserTag;
import com.teltevia.friend.utils.UI;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人页中的评价列表
 */
public class HomeMyEvaluateFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private final String TAG = this.getClass().getSimpleName();

    private EvaluateAdapter adapter;
    private TextView emptyView;
    private ListView listView;

    /**
     * Shared with EvaluateAdapter, so a row position indexes this list directly.
     */
    private List<UserTag> items = new ArrayList<UserTag>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_home_my_evaluate, null);
        initView(view);
        initData();
        return view;
    }

    private void initView(View view) {
        listView = (ListView) view.findViewById(R.id.listview);
        emptyView = (TextView) view.findViewById(R.id.empty_view);
        listView.setEmptyView(emptyView);

        adapter = new EvaluateAdapter(getActivity(), items);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this);
    }

    private void initData() {
        AVQuery<UserTag> query = AVObject.getQuery(UserTag.class);
        query.whereEqualTo("friend_obj", User.getCurrentUser());
        // Only records with is_longtag equal to 1 are returned, which leaves the first sort key
        // below with a single value.
        query.whereEqualTo("is_longtag", 1);
        query.whereNotEqualTo("name","");
        // Because of that filter, updatedAt decides the order, newest first.
        query.addDescendingOrder("is_longtag");
        query.addDescendingOrder("updatedAt");
        // Loads user_obj together with each tag, so getUser returns the fetched object without
        // another query.
        query.include("user_obj");

        query.findInBackground(new FindCallback<UserTag>() {
            @Override
            public void done(List<UserTag> results, AVException e) {
                // On error the list is not touched and keeps its earlier rows.
                if (UI.error(getActivity(), e)) {
                    //update ui when error
                } else {
                    //update ui when ok

                    // 过滤 user 为空的记录
                    if(null == e && results.size() > 0){
                        // Walks backwards so that removing index i does not shift entries not yet
                        // checked: with [a, null, b], index 1 is removed and a is still visited
                        // next.
                        for(int i = results.size()-1; i >= 0; i--){
                            final UserTag userTag = results.get(i);
                            final User user = userTag.getUser();
                            if(null == user){
                                results.remove(i);
                            }
                        }
                    }

                    if (null != results && results.size()==0){
                    }

                    // Replacing rather than appending keeps a reload from duplicating rows.
                    items.clear();
                    items.addAll(results);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UserTag userTag = items.get(position);
        // Records with a null user were filtered out at load time, so the tapped record carries a
        // loaded user.
        UI.startProfileCard(getActivity(), userTag.getUser());
    }

}
