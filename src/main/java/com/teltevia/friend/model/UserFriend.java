/*
 * Links a user to a friend with a degree value in one cloud row, and can be passed between Android
 * components as a Parcelable. The two user getters cache what they resolve in fields. The data map
 * is kept only in memory: it is not stored in the row and not written to the parcel.
 */
package com.teltevia.friend.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

import java.util.HashMap;

@AVClassName("UserFriend")
public class UserFriend extends AVObject implements Parcelable {

    private User user;
    private User friend;
    private HashMap<String, Object> data = new HashMap<String, Object>();

    public UserFriend() {

    }

    public UserFriend(User user, User friend) {
        this.setUser(user);
        this.setFriend(friend);
        // A new link starts at degree -1; isOnce is true only when the stored degree is 1.
        this.setDegrees(-1);
    }

    /**
     * Resolves in three steps: the cached field, then the stored value if it is already a User,
     * else getAVUser converting the stored pointer to User. Whichever is found is cached, and
     * getUser works the same way on user_obj.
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

    public boolean isOnce() {
        return getInt("degrees") == 1;
    }

    public int getDegrees() {
        return getInt("degrees");
    }

    public void setDegrees(int degrees) {
        put("degrees", degrees);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public HashMap<String, Object> getData() {
        return data;
    }

    public void setData(HashMap<String, Object> data) {
        this.data = data;
    }

    public void addData(String category, Object value) {
        this.data.put(category, value);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of writes must match the private constructor's reads: id, user, friend,
        // degree.
        dest.writeString(getObjectId());
        dest.writeValue(getUser());
        dest.writeValue(getFriend());
        dest.writeInt(getDegrees());
    }

    /**
     * Goes through the setters, so the rebuilt object holds these values as row fields; its data
     * map starts empty.
     */
    private UserFriend(Parcel in) {
        this.setObjectId(in.readString());
        this.setUser((User) in.readValue(User.class.getClassLoader()));
        this.setFriend((User) in.readValue(User.class.getClassLoader()));
        this.setDegrees(in.readInt());
    }

    public static final Parcelable.Creator<UserFriend> CREATOR = new Parcelable.Creator<UserFriend>() {
        public UserFriend createFromParcel(Parcel in) {
            return new UserFriend(in);
        }

        public UserFriend[] newArray(int size) {
            return new UserFriend[size];
        }
    };

    public enum Filter {
        All, SingleMale, SingleFemale,
    }
}
