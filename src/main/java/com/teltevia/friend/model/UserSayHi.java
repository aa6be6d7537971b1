/*
 * Records one user greeting another as a cloud row with a from-user pointer and a to-user pointer.
 */
package com.teltevia.friend.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

@AVClassName("UserSayHi")
public class UserSayHi extends AVObject {

    private User user;
    private User friend;

    public UserSayHi() {

    }

    public UserSayHi(User fromUser, User toUser) {
        this.setUser(fromUser);
        this.setFriend(toUser);
    }

    /**
     * Resolves in order: the cached field, then the stored value if it is already a User, else the
     * stored pointer converted by getAVUser; the result is cached. getUser does the same for
     * user_obj.
     */
    public User getFriend() {
        if (this.friend != null) {
            return this.friend;
        }

        if (get("friend_obj") instanceof User) {
            this.friend = (User) get("friend_obj");
            return this.friend;
        }

        this.friend = getAVUser("friend_obj", User.class);
        return this.friend;
    }

    public void setFriend(User friend) {
        put("friend_obj", friend);
    }

    public User getUser() {
        if (this.user != null) {
            return this.user;
        }
        if (get("user_obj") instanceof User) {
            this.user = (User) get("user_obj");
            return this.user;
        }
        this.user = getAVUser("user_obj", User.class);
        return this.user;
    }

    public void setUser(User user) {
        put("user_obj", user);
    }
}
