package com.teltevia.friend.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Local copy of a chat partner's display name, keyed by chat username.
 */
@Table(name = "EMChatUser")
public class EMChatUser extends Model {

    @Column(name = "username")
    public String username;

    @Column(name = "name")
    public String name;

    public EMChatUser() {
        super();
    }

    public EMChatUser(String username, String name) {
        super();
        this.username = username;
        this.name = name;
    }
}
