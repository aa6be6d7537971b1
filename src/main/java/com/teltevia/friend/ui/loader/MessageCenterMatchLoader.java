/*
 * Loads one page of at most 20 UserMatch records in which the current user is either friend_obj or
 * to_friend_obj and a group_id is present, newest first, with all three user pointers included.
 * Records missing any of those three users are dropped. Loading the first page (lastDate null)
 * stores the newest record's createdAt through AppConfig.setLastMatch, or null when none remain.
 */
package com.teltevia.friend.ui.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.teltevia.friend.AppConfig;
import com.teltevia.friend.model.User;
import com.teltevia.friend.model.UserMatch;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageCenterMatchLoader extends AsyncTaskLoader<List<UserMatch>> {
    private Date lastDate;
    private AVException error;

    public MessageCenterMatchLoader(Context context, Date lastDate) {
        super(context);
        this.lastDate = lastDate;
    }

    @Override
    public void onStartLoading() {
        forceLoad();
    }

    @Override
    public List<UserMatch> loadInBackground() {
        List<UserMatch> userMatches = new ArrayList<UserMatch>();

        AVQuery<UserMatch> firstMatch = AVObject.getQuery(UserMatch.class);
        firstMatch.whereEqualTo("friend_obj", User.getCurrentUser());

        AVQuery<UserMatch> lastMatch = AVObject.getQuery(UserMatch.class);
        lastMatch.whereEqualTo("to_friend_obj", User.getCurrentUser());

        List<AVQuery<UserMatch>> matchQueries = new ArrayList<AVQuery<UserMatch>>();
        matchQueries.add(firstMatch);
        matchQueries.add(lastMatch);

        // Combines both queries so a match is returned when the current user holds either role;
        // the constraints, ordering and limit added below apply to the combined query.
        AVQuery<UserMatch> query = AVQuery.or(matchQueries);
        // Only matches that already have a chat group are listed.
        query.whereExists("group_id");
        query.include("user_obj");
        query.include("friend_obj");
        query.include("to_friend_obj");

        if (lastDate != null)
            query.whereLessThan("createdAt", lastDate);
        query.orderByDescending("createdAt");
        query.setLimit(20);
        try {
            userMatches = query.find();
        } catch (AVException e) {
            // On failure the list stays empty, so a failed first-page load resets the stored last
            // match time to null.
            error = e;
        } finally {
            if (userMatches == null) {
                userMatches = new ArrayList<UserMatch>();
            }
            // A match is removed when any of its three users failed to resolve; walking backwards
            // keeps the indexes of unchecked entries stable.
            for (int i = userMatches.size() - 1; i >= 0; i--) {
                if (userMatches.get(i).getUser() == null
                        || userMatches.get(i).getFriend() == null
                        || userMatches.get(i).getToFriend() == null) {
                    userMatches.remove(i);
                }
            }
            // Only the first page updates the marker, and the descending order makes index 0 the
            // newest remaining match.
            if (lastDate == null) {
                if (userMatches.size() > 0) {
                    AppConfig.setLastMatch(userMatches.get(0).getCreatedAt());
                } else {
                    AppConfig.setLastMatch(null);
                }
            }
        }
        return userMatches;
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
