/*
 * Loads one page of at most 20 Apply records sent to the current user, newest first, with each
 * applicant included, and drops records whose applicant did not come back. Loading the first page
 * (lastDate null) also stores the newest record's createdAt through AppConfig.setLastApply, or
 * null when the page is empty. Loading older pages leaves that stored value unchanged.
 */
package com.teltevia.friend.ui.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.teltevia.friend.AppConfig;
import com.teltevia.friend.model.Apply;
import com.teltevia.friend.model.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageCenterApplyLoader extends AsyncTaskLoader<List<Apply>> {
    private Date lastDate;
    private AVException error;

    public MessageCenterApplyLoader(Context context, Date lastDate) {
        super(context);
        this.lastDate = lastDate;
    }

    @Override
    public void onStartLoading() {
        forceLoad();
    }

    @Override
    public List<Apply> loadInBackground() {
        List<Apply> applies = new ArrayList<Apply>();
        AVQuery<Apply> applyQuery = AVObject.getQuery(Apply.class);
        // Only applies whose friend field is the current user, that is, applies received.
        applyQuery.whereEqualTo("friend", User.getCurrentUser());
        if (lastDate != null)
            applyQuery.whereLessThan("createdAt", lastDate);
        applyQuery.orderByDescending("createdAt");
        applyQuery.setLimit(20);
        applyQuery.include("user");
        try {
            applies = applyQuery.find();
        } catch (AVException e) {
            // On failure applies stays empty, so a failed first-page load also resets the stored
            // last apply time to null.
            error = e;
            e.printStackTrace();
        } finally {
            if (applyQuery == null) {
                applies = new ArrayList<Apply>();
            }
            // Records whose user pointer did not resolve are removed, walking backwards so
            // removals don't skip entries.
            for (int i = applies.size() - 1; i >= 0; i--) {
                if (applies.get(i).getUser() == null) {
                    applies.remove(i);
                }
            }
            // Only the first page updates the marker: if its newest apply was created at 10:00,
            // setLastApply(10:00) is stored, and list order makes index 0 the newest.
            if (lastDate == null) {
                if (applies.size() > 0) {
                    AppConfig.setLastApply(applies.get(0).getCreatedAt());
                } else {
                    AppConfig.setLastApply(null);
                }
            }
        }
        return applies;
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
