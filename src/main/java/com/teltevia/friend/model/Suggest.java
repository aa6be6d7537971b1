/*
 * Models a server record that pairs a user with another user suggested to them, under the "user"
 * and "suggest_user" keys. Each getter keeps a local User cache. It returns the cached value if
 * there is one. Otherwise it casts the stored value when that is already a User, or converts it
 * through getAVUser. The setters write both the cache and the stored field, so later reads skip
 * the lookup.
 */
package com.teltevia.friend.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

/**
 * Suggest 推荐表，记录推荐给用户的其他用户
 *
 */
@AVClassName("Suggest")
public class Suggest extends AVObject {

    public Suggest() {

    }

    /**
     * Goes through the setters so both caches are filled before the record is saved.
     */
    public Suggest(User user, User suggest_user) {

        setUser(user);
        setSuggestUser(suggest_user);
    }

    private User user;

    public User getUser() {
        if (user != null) {
            // 先尝试取缓存
            return user;
        } else if (get("user") instanceof User) {
            // 同步拉数据了
            user = (User) get("user");
            return user;
        } else {
            user = getAVUser("user", User.class);
            return user;
        }
    }

    public void setUser(User user) {
        this.user = user;
        put("user", user);
    }

    private User suggest_user;

    public User getSuggestUser() {
        if (suggest_user != null) {
            // 先尝试取缓存
            return suggest_user;
        } else if (get("suggest_user") instanceof User) {
            // 同步拉数据了
            suggest_user = (User) get("suggest_user");
            return suggest_user;
        } else {
            suggest_user = getAVUser("suggest_user", User.class);
            return suggest_user;
        }
    }

    public void setSuggestUser(User suggest_user) {
        this.suggest_user = suggest_user;
        put("suggest_user", suggest_user);
    }
}
