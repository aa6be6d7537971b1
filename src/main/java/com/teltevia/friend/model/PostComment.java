/*
 * Cloud-stored comment on a post. It holds the comment's author, its text, an anonymity flag, an
 * optional replied-to user with a reply floor, and a copy of the post's author under post_user.
 * The getters resolve referenced objects lazily and cache them. As a Parcelable it carries the
 * objectId, user, post, reply, floor, content and anonymity, but not post_user.
 */
package com.teltevia.friend.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

@AVClassName("PostComment")
public class PostComment extends AVObject implements Parcelable {

    public PostComment() {
        super();
    }

    /**
     * post must be non-null, since its author is read here and stored as post_user.
     */
    public PostComment(User user, Post post, String content, boolean isAnonymity, User reply, int reply_floor) {
        super();
        this.setUser(user);
        this.setPost(post);
        this.setContent(content);
        this.setAnonymity(isAnonymity);
        this.setReply(reply);
        this.setReplyFloor(reply_floor);
        this.setPostUser(post.getUser());
    }

    private User user;

    /**
     * Uses the stored value as is when it is already a User, and otherwise converts it with
     * getAVUser; null results are not cached, so later calls retry.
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

    private Post post;

    /**
     * A conversion failure returns null and leaves the cache empty, so the next call retries.
     */
    public Post getPost() {
        if (this.post != null) {
            return this.post;
        } else {
            if (this.get("post") instanceof Post) {
                this.post = (Post) this.get("post");
            } else {
                try {
                    this.post = this.getAVObject("post", Post.class);
                } catch (Exception e) {
                    return null;
                }
            }
            return this.post;
        }
    }

    public void setPost(Post post) {
        this.put("post", post);
    }

    private User post_user;

    /**
     * Same lazy lookup as getUser, applied to the post author that the constructor copies in.
     */
    public User getPostUser() {
        if (this.post_user != null) {
            return this.post_user;
        } else {
            if (this.get("post_user") instanceof User) {
                this.post_user = (User) this.get("post_user");
            } else {
                this.post_user = this.getAVUser("post_user", User.class);
            }
            return this.post_user;
        }
    }

    public void setPostUser(User post_user) {
        this.put("post_user", post_user);
    }

    private User reply;

    /**
     * Same lazy lookup, applied to the user being replied to; reply_floor holds the number given
     * alongside it.
     */
    public User getReply() {
        if (this.reply != null) {
            return this.reply;
        } else {
            if (this.get("reply") instanceof User) {
                this.reply = (User) this.get("reply");
            } else {
                this.reply = this.getAVUser("reply", User.class);
            }
            return this.reply;
        }
    }

    public void setReply(User user) {
        this.put("reply", user);
    }


    public int getReplyFloor() {
        return this.getInt("reply_floor");
    }

    public void setReplyFloor(int reply_floor) {
        this.put("reply_floor", reply_floor);
    }

    public String getContent() {
        return this.getString("content");
    }

    public void setContent(String content) {
        this.put("content", content);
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

    public static final Creator<PostComment> CREATOR = new Creator<PostComment>() {

        public PostComment createFromParcel(Parcel in) {
            return new PostComment(in);
        }

        public PostComment[] newArray(int size) {
            return new PostComment[size];
        }

    };

    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the parcel constructor. post_user is left out, so a comment
     * rebuilt from a parcel has no post_user field.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getObjectId());
        dest.writeValue(this.getUser());
        dest.writeValue(this.getPost());
        dest.writeValue(this.getReply());
        dest.writeInt(this.getReplyFloor());
        dest.writeString(this.getContent());
        dest.writeInt(this.isAnonymity() ? 1 : 0);
    }

    private PostComment(Parcel in) {
        this.setObjectId(in.readString());
        this.setUser((User) in.readValue(User.class.getClassLoader()));
        this.setPost((Post) in.readValue(Post.class.getClassLoader()));
        this.setReply((User) in.readValue(User.class.getClassLoader()));
        this.setReplyFloor(in.readInt());
        this.setContent(in.readString());
        // Anonymity is carried in the parcel as 1 or 0.
        this.setAnonymity(in.readInt() == 1 ? true : false);
    }

}
