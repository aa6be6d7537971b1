/*
 * Cloud-stored "Like" that links a user to the user they like, plus a user_name field that the
 * constructor does not fill. Both user getters resolve the referenced User and cache it after the
 * first successful lookup.
 */
package com.teltevia.friend.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

@AVClassName("Like")
public class Like extends AVObject {

    public Like() {
        super();
    }

    public Like(User user, User like_user) {
        super();
        this.setUser(user);
        this.setLikeUser(like_user);
    }

    private User user;

    /**
     * Takes the stored value as is when it is already a User, and otherwise converts it with
     * getAVUser; a null result is not cached, so later calls retry.
     */
    public User getUser() {
        if (this.user != null) {
            return this.user;
        } else {
            if (this.get("user") instanceof User) {
                this.user = (User) this.get("user");
            } else {
                this.user = this.getAVUser("user", User.class);
            }
            return this.user;
        }
    }

    public void setUser(User user) {
        this.put("user", user);
    }

    private User like_user;

    /**
     * Same lazy lookup as getUser, applied to the like_user field.
     */
    public User getLikeUser() {
        if (this.like_user != null) {
            return this.like_user;
        } else {
            if (this.get("like_user") instanceof User) {
                this.like_user = (User) this.get("like_user");
            } else {
                this.like_user = this.getAVUser("like_user", User.class);
            }
            return this.like_user;
        }
    }

    public void setLikeUser(User like_user) {
        this.put("like_user", like_user);
    }

    public String getUserName() {
        return this.getString("user_name");

    }

    public void setUserName(String user_name) {
        this.put("user_name", user_name);
    }
}
