/*
 * Records a match or request among three users (a user, a friend and a to-friend) in one cloud
 * row, with each user's name copied beside the pointer. The match type is kept as an int and
 * mapped through MatchType in both directions. The three user getters resolve and cache in the
 * same way. The Parcelable methods write and read ten fields in one fixed order.
 */
package com.teltevia.friend.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

@AVClassName("UserMatch")
public class UserMatch extends AVObject implements Parcelable {

    private User user;
    private User friend;
    private User to_friend;

    public UserMatch() {

    }

    /**
     * getName is read from each of the three users here, so none may be null; is_share starts at 0
     * and the group id is left unset.
     */
    public UserMatch(User user, User friend, User to_friend, MatchType type,
            String message) {
        this.setUserName(user.getName());
        this.setUser(user);

        this.setFriendName(friend.getName());
        this.setFriend(friend);

        this.setToFriendName(to_friend.getName());
        this.setToFriend(to_friend);

        this.setMatchType(type);
        this.setMatchMessage(message);

        put("is_share", 0);
    }

    public String getUserName() {
        return getString("user_name");
    }

    public void setUserName(String userName) {
        put("user_name", userName);
    }

    /**
     * Checks the cached field, then the stored value if it is already a User, else converts the
     * stored pointer with getAVUser; the result is cached for later calls. getFriend and
     * getToFriend work the same way on their own fields.
     */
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

    public String getFriendName() {
        return getString("friend_name");
    }

    public void setFriendName(String friendName) {
        put("friend_name", friendName);
    }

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

    public String getToFriendName() {
        return getString("to_friend_name");
    }

    public void setToFriendName(String toFriendName) {
        put("to_friend_name", toFriendName);
    }

    public User getToFriend() {
        if (this.to_friend != null) {
            return this.to_friend;
        }

        if (get("to_friend_obj") instanceof User) {
            this.to_friend = (User) get("to_friend_obj");
            return this.to_friend;
        }

        this.to_friend = getAVUser("to_friend_obj", User.class);
        return this.to_friend;
    }

    public void setToFriend(User toFriend) {
        put("to_friend_obj", toFriend);
    }

    public MatchType getMatchType() {
        // The stored int goes back through MatchType.valueOf(int), so an out-of-range number such
        // as 5 comes back as Unknown.
        return MatchType.valueOf(getInt("match_type"));
    }

    public void setMatchType(MatchType matchType) {
        put("match_type", matchType.value());
    }

    public String getMatchMessage() {
        return getString("match_message");
    }

    public void setMatchMessage(String matchMessage) {
        put("match_message", matchMessage);
    }

    public String getGroupId() {
        return getString("group_id");
    }

    public void setGroupId(String groupId) {
        put("group_id", groupId);
    }

    public enum MatchType {
        Unknown(0), Match(1), Request(2);

        private int value = 0;

        private MatchType(int value) {
            this.value = value;
        }

        /**
         * Overloads the enum's built-in valueOf(String) and never throws: any number other than 1
         * or 2 gives Unknown.
         */
        public static MatchType valueOf(int value) {
            switch (value) {
                case 0:
                    return Unknown;
                case 1:
                    return Match;
                case 2:
                    return Request;
                default:
                    return Unknown;
            }
        }

        public int value() {
            return this.value;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the reads in the private constructor field by field, so
        // a new field must be added at the same position in both. Match type is written as its int
        // value.
        dest.writeString(this.getObjectId());
        dest.writeString(getUserName());
        dest.writeValue(getUser());
        dest.writeString(getFriendName());
        dest.writeValue(getFriend());
        dest.writeString(getToFriendName());
        dest.writeValue(getToFriend());
        dest.writeInt(getMatchType().value());
        dest.writeString(getMatchMessage());
        dest.writeString(getGroupId());
    }

    public static final Creator<UserMatch> CREATOR = new Creator<UserMatch>() {

        @Override
        public UserMatch createFromParcel(Parcel source) {
            return new UserMatch(source);
        }

        @Override
        public UserMatch[] newArray(int size) {
            return new UserMatch[size];
        }
    };

    /**
     * Restores through the setters in the write order; is_share is not in the parcel, so the
     * rebuilt object has no is_share value.
     */
    private UserMatch(Parcel in) {
        this.setObjectId(in.readString());
        this.setUserName(in.readString());
        this.setUser((User) in.readValue(User.class.getClassLoader()));
        this.setFriendName(in.readString());
        this.setFriend((User) in.readValue(User.class.getClassLoader()));
        this.setToFriendName(in.readString());
        this.setToFriend((User) in.readValue(User.class.getClassLoader()));
        this.setMatchType(MatchType.valueOf(in.readInt()));
        this.setMatchMessage(in.readString());
        this.setGroupId(in.readString());
    }
}
