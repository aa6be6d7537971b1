/*
 * Loads one page of at most 20 Like records, newest first: either likes aimed at the current user,
 * with the liker included, or likes the current user made, with the liked user included. lastDate
 * pages backwards through older records. On failure the error is kept and an empty list is
 * returned.
 */
package com.teltevia.friend.ui.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.teltevia.friend.model.Like;
import com.teltevia.friend.model.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LikeLoader extends AsyncTaskLoader<List<Like>> {
    private Date lastDate;
    /**
     * true selects likes whose like_user is the current user; false selects likes the current user
     * made.
     */
    private boolean likeMe = true;
    private AVException error;

    public LikeLoader(Context context, Date lastDate, boolean likeMe) {
        super(context);
        this.lastDate = lastDate;
        this.likeMe = likeMe;
    }

    @Override
    public void onStartLoading() {
        forceLoad();
    }

    @Override
    public List<Like> loadInBackground() {
        List<Like> likes = new ArrayList<Like>();
        AVQuery<Like> likeQuery = AVObject.getQuery(Like.class);
        if (likeMe) {
            likeQuery.whereEqualTo("like_user", User.getCurrentUser());
            likeQuery.include("user");
        } else {
            likeQuery.whereEqualTo("user", User.getCurrentUser());
            likeQuery.include("like_user");
        }
        // Only records strictly older than lastDate are returned, giving the next page.
        if (lastDate != null)
            likeQuery.whereLessThan("createdAt", lastDate);

        likeQuery.orderByDescending("createdAt");
        likeQuery.setLimit(20);
        try {
            likes = likeQuery.find();
        } catch (AVException e) {
            e.printStackTrace();
            // Nothing in this class clears error; setError(null) is how a caller resets it before
            // a reload.
            error = e;
        } finally {
            if (likeQuery == null) {
                likes = new ArrayList<Like>();
            }
        }
        return likes;
    }

    public Date getLastDate() {
        return lastDate;
    }

    public void setLastDate(Date lastDate) {
        this.lastDate = lastDate;
    }


    public AVException getError() {
        return error;
    }

    public void setError(AVException error) {
        this.error = error;
    }
}
