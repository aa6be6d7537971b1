/*
 * Loads one page of at most 20 UserFriend rows owned by the current user with PERFECT status,
 * newest first, optionally limited to single men or single women. It differs from the plain friend
 * loader in leaving out rows whose friend is the current user and in not retrying from the cache.
 * Callers set filter and lastTime before loading and check getError afterwards.
 */
package com.teltevia.friend.ui.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.teltevia.friend.model.User;
import com.teltevia.friend.model.UserFriend;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MatchFriendLoader extends AsyncTaskLoader<List<UserFriend>> {

    /**
     * createdAt of the oldest row already shown; null asks for the first page.
     */
    private Date lastTime;
    private UserFriend.Filter filter;
    private final String TAG = "HomeFriendFragment";
    private AVException error;

    public MatchFriendLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public List<UserFriend> loadInBackground() {
        List<UserFriend> userFriend = new ArrayList<UserFriend>();
        AVQuery<UserFriend> query = AVObject.getQuery(UserFriend.class);
        if (filter == UserFriend.Filter.SingleMale) {
            query.whereEqualTo("sex", User.Sex.Male.value());
            query.whereEqualTo("is_single",
                    User.Single.YES.value());
        } else if (filter == UserFriend.Filter.SingleFemale) {
            query.whereEqualTo("sex", User.Sex.Female.value());
            query.whereEqualTo("is_single",
                    User.Single.YES.value());
        }

        // Leaves out rows that point the current user back at themselves as a friend.
        query.whereNotEqualTo("friend_obj", User.getCurrentUser());

        query.whereEqualTo("status", User.Status.PERFECT.value());
        query.whereEqualTo("user_obj", User.getCurrentUser());
        query.setLimit(20);
        // Only rows strictly older than lastTime are returned, giving the next page.
        if (getLastTime() != null) {
            query.whereLessThan("createdAt", getLastTime());
        }
        query.orderByDescending("createdAt");
        query.include("friend_obj");


        try {
            userFriend = query.find();

        } catch (AVException e) {
            // On failure the empty list created above is returned.
            setError(e);
        } finally {
            // error is never cleared here, so after one failure later loads skip this pruning
            // unless setError(null) is called; walking backwards keeps remove(i) safe.
            if (getError() == null) {
                if (userFriend.size() > 0) {
                    for (int i = userFriend.size() - 1; i >= 0; i--) {
                        if (userFriend.get(i).getFriend() == null) {
                            userFriend.remove(i);
                        }
                    }
                }
            }
        }
        return userFriend;
    }

    public Date getLastTime() {
        return lastTime;
    }

    public void setLastTime(Date lastTime) {
        this.lastTime = lastTime;
    }

    public UserFriend.Filter getFilter() {
        return filter;
    }

    public void setFilter(UserFriend.Filter filter) {
        this.filter = filter;
    }

    public AVException getError() {
        return error;
    }

    public void setError(AVException error) {
        this.error = error;
    }

}
