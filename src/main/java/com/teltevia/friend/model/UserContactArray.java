/*
 * Holds one user pointer and that user's phones as a single array in one cloud row. The setter
 * takes a fastjson array, while the getter reads the same field back as an org.json array.
 */
package com.teltevia.friend.model;

import com.alibaba.fastjson.JSONArray;
import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

@AVClassName("UserContactArray")
public class UserContactArray extends AVObject {

    public UserContactArray() {

    }

    public UserContactArray(User user, JSONArray phones) {
        super();
        this.setUser(user);
        this.setPhones(phones);
    }

    public User getUser() {
        return getAVUser("user_obj", User.class);
    }

    public void setUser(User user) {
        put("user_obj", user);
    }

    public org.json.JSONArray getPhones() {
        return getJSONArray("phones");
    }

    public void setPhones(JSONArray phones) {
        put("phones", phones);
    }
}
