/*
 * Loads one page of at most 20 UserFriend rows owned by the current user with PERFECT status,
 * newest first, optionally limited to single men or single women. Callers set filter and lastTime
 * before a load and read getError afterwards. When the server call fails for a network reason, the
 * same query is repeated against the cache only, and its rows are returned with the original error
 * still reported. Rows whose friend is missing are dropped only when the load recorded no error.
 */
package com.teltevia.friend.ui.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.teltevia.friend.model.User;
import com.teltevia.friend.model.UserFriend;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpException;

public class FriendLoader extends AsyncTaskLoader<List<UserFriend>> {
    private AVException error;
    /**
     * createdAt of the oldest row already shown; null asks for the first page.
     */
    private Date lastTime;
    private UserFriend.Filter filter;
    private final String TAG = "HomeFriendFragment";

    public FriendLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public List<UserFriend> loadInBackground() {
        // A reload starts without the error of an earlier load.
        setError(null);
        List<UserFriend> data = new ArrayList<UserFriend>();
        AVQuery<UserFriend> query = AVObject.getQuery(UserFriend.class);

        // Any other filter value, null included, adds no sex or single constraint.
        if (filter == UserFriend.Filter.SingleMale) {
            query.whereEqualTo("sex", User.Sex.Male.value());
            query.whereEqualTo("is_single", User.Single.YES.value());
        } else if (filter == UserFriend.Filter.SingleFemale) {
            query.whereEqualTo("sex", User.Sex.Female.value());
            query.whereEqualTo("is_single", User.Single.YES.value());
        }
        query.whereEqualTo("status", User.Status.PERFECT.value());
        // Restricts results to rows owned by the current user.
        query.whereEqualTo("user_obj", User.getCurrentUser());
        query.setLimit(20);
        // Paging: given the oldest shown row's createdAt, the next page holds only rows strictly
        // older than it.
        if (getLastTime() != null) {
            query.whereLessThan("createdAt", getLastTime());
        }
        query.orderByDescending("createdAt");
        // Including both pointer paths returns each friend and the friend's location with the
        // rows, without separate fetches.
        query.include("friend_obj");


        query.include("friend_obj.location");

        try {
            data = query.find();
        } catch (AVException e) {

            // UnknownHostException, ConnectException and SocketException are all IOException
            // subclasses, so for them the IOException test alone decides.
            if (e.getCause() instanceof UnknownHostException || e.getCause() instanceof ConnectException || e.getCause() instanceof IOException || e.getCause() instanceof HttpException || e.getCause() instanceof SocketException) {
                // Network failure: fall back to cached results, but still report the original error
                query.setCachePolicy(AVQuery.CachePolicy.CACHE_ONLY);
                try {
                    data = query.find();
                    // The error is set even when cached rows come back, so the caller gets both
                    // data and the network error; a failing cache read reports e2 instead and
                    // returns the empty list.
                    setError(e);
                } catch (AVException e2) {
                    setError(e2);
                }
            } else {
                setError(e);
            }


        } finally {
            // Pruning runs only without an error, so rows from the cache fallback keep null
            // friends; walking backwards keeps remove(i) from shifting rows not yet checked.
            if (getError() == null) {
                if (data.size() > 0) {
                    for (int i = data.size() - 1; i >= 0; i--) {
                        if (data.get(i).getFriend() == null) {
                            data.remove(i);
                        }
                    }
                }
            }
        }

        return data;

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
