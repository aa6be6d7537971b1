/*
 * Cloud-stored "Apply" record that links a user to a friend with an integer status. The
 * constructor also copies the user's name into user_name, so the name is stored on the record
 * itself. The user getters cache the resolved User after the first successful lookup.
 */
package com.teltevia.friend.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

@AVClassName("Apply")
public class Apply extends AVObject {

    public Apply() {
        super();
    }

    /**
     * user must be non-null, since its name is read here.
     */
    public Apply(User user, User friend, int status) {
        super();
        this.setUser(user);
        this.setUserName(user.getName());
        this.setFriend(friend);
        this.setStatus(status);
    }

    private User friend;

    /**
     * Uses the stored value directly when it is already a User, and otherwise converts it with
     * getAVUser; a null result is not cached, so the next call tries again.
     */
    public User getFriend() {
        if (this.friend != null) {
            return this.friend;
        } else {
            if (this.get("friend") instanceof User) {
                this.friend = (User) this.get("friend");
            } else {
                this.friend = this.getAVUser("friend", User.class);
            }
            return this.friend;
        }
    }

    public void setFriend(User friend) {
        this.put("friend", friend);
    }

    private User user;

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

    public int getStatus() {
        return this.getInt("status");
    }

    public void setStatus(int status) {
        this.put("status", status);
    }

    public String getUserName() {
        return this.getString("user_name");
    }

    public void setUserName(String user_name) {
        this.put("user_name", user_name);
    }

}
