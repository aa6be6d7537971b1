/*
 * Maps the server "Topic" class onto typed getters and lets a topic travel in an Intent as a
 * Parcelable. Parcelling writes the object id, title and icon url, and the private constructor
 * reads them back in the same order into a fresh object. The copy therefore answers the same
 * getters but holds no other server fields.
 */
package com.teltevia.friend.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

/**
 * A discussion topic, read from the server and ordered by "position". newPostCount is a local
 * value the topic list fills in; it is neither stored nor parcelled.
 */
@AVClassName("Topic")
public class Topic extends AVObject implements Parcelable {

    public Topic() {
        super();
    }

    public String getTitle() {
        return this.getString("title");
    }

    public String getIconUrl() {
        return this.getString("icon_url");
    }

    /**
     * A plain field that is never put into the object, so a copy rebuilt from a parcel reads 0.
     */
    private int newPostCount;

    public int getNewPostCount() {
        return newPostCount;
    }

    public void setNewPostCount(int newPostCount) {
        this.newPostCount = newPostCount;
    }

    public int describeContents() {
        return 0;
    }

    public static final Creator<Topic> CREATOR = new Creator<Topic>() {

        public Topic createFromParcel(Parcel in) {
            return new Topic(in);
        }

        public Topic[] newArray(int size) {
            return new Topic[size];
        }

    };

    /**
     * The write order must match the read order in Topic(Parcel).
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getObjectId());
        dest.writeString(getTitle());
        dest.writeString(getIconUrl());
    }

    private Topic(Parcel in) {
        this.setObjectId(in.readString());
        this.put("title", in.readString());
        this.put("icon_url", in.readString());
    }
}
