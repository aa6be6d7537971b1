/*
 * Cloud-stored post by a user under a topic, with text, an optional image, like and comment counts
 * and an anonymity flag; it can also be passed between Android components as a Parcelable. Values
 * that the parcel cannot carry as cloud data (image URLs, liked state, creation time) go into
 * plain Java fields, and the getters check those fields first before falling back to cloud data.
 * writeToParcel and the parcel constructor must keep the same field order.
 */
package com.teltevia.friend.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUtils;
import com.teltevia.friend.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import net.evrivio.util.DateTime;

import org.json.JSONArray;
import org.json.JSONException;

@AVClassName("Post")
public class Post extends AVObject implements Parcelable {

    public Post() {
        super();
    }

    public Post(User user, Topic topic, String content, boolean isAnonymity, Uri outputUri) throws IOException {
        super();
        this.setUser(user);
        this.setTopic(topic);
        this.setContent(content);
        this.setLikeCount(0);
        this.setCommentCount(0);
        this.setAnonymity(isAnonymity);
        if (outputUri != null) {
            File image = new File(outputUri.toString());
            this.setImage(AVFile.withAbsoluteLocalPath(image.getName(), outputUri.toString().replace("file://", "")));
            localUrl = outputUri.toString();
        }
    }

    public Post(HashMap<String, Object> map) {
        super();
        AVUtils.copyPropertiesFromMapToAVObject(map, this);
    }

    private User user;

    /**
     * Reuses the stored value when it is already a User, and otherwise converts it with getAVUser;
     * only a non-null result is cached.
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

    /**
     * Also updates the cache, so getUser returns this user right away.
     */
    public void setUser(User user) {
        this.user = user;
        this.put("user", user);
    }

    private Topic topic;

    /**
     * A conversion failure returns null without caching, so the next call retries.
     */
    public Topic getTopic() {
        if (this.topic != null) {
            return this.topic;
        } else {
            if (this.get("topic") instanceof Topic) {
                this.topic = (Topic) this.get("topic");
            } else {
                try {
                    this.topic = this.getAVObject("topic", Topic.class);
                } catch (Exception e) {
                    return null;
                }
            }
            return this.topic;
        }
    }

    public void setTopic(Topic topic) {
        this.topic = topic;
        this.put("topic", topic);
    }

    public String getContent() {
        return this.getString("content");
    }

    public void setContent(String content) {
        this.put("content", content);
    }

    public AVFile getImage() {
        return this.getAVFile("image");
    }

    public void setImage(AVFile image) {
        this.put("image", image);
    }

    public int getLikeCount() {
        return this.getInt("like_count");
    }

    public void setLikeCount(int like_count) {
        this.put("like_count", like_count);
    }

    public int getCommentCount() {
        return this.getInt("comment_count");
    }

    public void setCommentCount(int comment_count) {
        this.put("comment_count", comment_count);
    }

    /**
     * Null means unknown, and isLiked then scans like_all; a value set through setIsLiked or read
     * from a parcel takes precedence over the scan.
     */
    private Boolean isLiked = null;

    public boolean isLiked() {
        if (this.isLiked != null) {
            return this.isLiked;
        } else {
            // Looks for the current user's objectId among the like_all entries. Entries that fail
            // to read are skipped, and the result is not stored, so each call scans again.
            JSONArray like_all = this.getJSONArray("like_all");
            if (like_all != null) {
                for (int i = 0; i < like_all.length(); i++) {
                    try {
                        if (like_all.getString(i).equals(User.getCurrentUser().getObjectId())) {
                            return true;
                        }
                    } catch (JSONException e) {
                    }
                }
            }
            return false;
        }
    }

    public void setIsLiked(Boolean isLiked) {
        this.isLiked = isLiked;
    }

    private String localUrl;

    private String imageThumbnailUrl;

    /**
     * Checks in this order: an explicitly set URL; then localUrl while the post has no objectId
     * yet; then a 200x200 thumbnail of the stored image, or null when there is no image.
     */
    public String getImageThumbnailUrl() {
        if (StringUtils.isEmpty(this.imageThumbnailUrl) == false) {
            return this.imageThumbnailUrl;
        } else {
            if (StringUtils.isEmpty(this.getObjectId())) {
                return localUrl;
            } else {
                return this.getImageThumbnailUrl(200, 200);
            }
        }
    }

    public String getImageThumbnailUrl(int width, int height) {
        return this.getImage() == null ? null : this.getImage().getThumbnailUrl(false, width, height);
    }

    public void setImageThumbnailUrl(String imageThumbnailUrl) {
        this.imageThumbnailUrl = imageThumbnailUrl;
    }

    private String imageUrl;

    /**
     * A URL set explicitly, for example from a parcel, takes precedence over the stored image's
     * URL.
     */
    public String getImageUrl() {
        if (StringUtils.isEmpty(this.imageUrl) == false) {
            return this.imageUrl;
        } else {
            return this.getImage() == null ? null : this.getImage().getUrl();
        }
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Stored as 1 or 0; any other stored value reads as false.
     */
    public boolean isAnonymity() {
        return getInt("is_anonymity") == 1;
    }

    public void setAnonymity(boolean isAnonymity) {
        this.put("is_anonymity", isAnonymity ? 1 : 0);
    }

    /**
     * Creation time read from a parcel; getCreatedAt uses it only when the base class has no date.
     */
    private long createdAt2;

    public Date getCreatedAt() {
        if (super.getCreatedAt() != null) {
            return super.getCreatedAt();
        } else {
            // Any exception here falls back to the base class value, which was null when this
            // branch was entered.
            try {
                return (new DateTime(this.createdAt2)).toDate();
            } catch (NullPointerException e) {
                return super.getCreatedAt();
            } catch (Exception e) {
                return super.getCreatedAt();
            }
        }
    }

    public void setCreatedAt2(long createdAt2) {
        this.createdAt2 = createdAt2;
    }


    public int describeContents() {
        return 0;
    }

    public static final Creator<Post> CREATOR = new Creator<Post>() {

        public Post createFromParcel(Parcel in) {
            return new Post(in);
        }

        public Post[] newArray(int size) {
            return new Post[size];
        }

    };

    /**
     * The write order must match the parcel constructor's read order exactly. Booleans are written
     * as 1 or 0, and a post without a creation date is sent with DateTime.today()'s time.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getObjectId());
        dest.writeValue(this.getUser());
        dest.writeValue(this.getTopic());
        dest.writeString(this.getContent());
        dest.writeString(this.getImageUrl());
        dest.writeString(this.getImageThumbnailUrl());
        dest.writeInt(this.getCommentCount());
        dest.writeInt(this.getLikeCount());
        dest.writeInt(this.isLiked() ? 1 : 0);
        dest.writeInt(this.isAnonymity() ? 1 : 0);
        if (super.getCreatedAt() != null) {
            dest.writeLong((new DateTime(super.getCreatedAt())).getTime());
        } else {
            dest.writeLong(DateTime.today().getTime());
        }
    }

    private Post(Parcel in) {
        // Only the parcelled fields are restored; like_all and the image file are not, so the URLs
        // and the liked state live in plain fields.
        this.setObjectId(in.readString());
        this.setUser((User) in.readValue(User.class.getClassLoader()));
        this.setTopic((Topic) in.readValue(Topic.class.getClassLoader()));
        this.setContent(in.readString());
        this.setImageUrl(in.readString());
        this.setImageThumbnailUrl(in.readString());
        this.setCommentCount(in.readInt());
        this.setLikeCount(in.readInt());
        // Set directly into the field so that isLiked returns it instead of scanning like_all.
        this.isLiked = in.readInt() == 1 ? true : false;
        this.setAnonymity(in.readInt() == 1 ? true : false);
        this.setCreatedAt2(in.readLong());
    }

}
