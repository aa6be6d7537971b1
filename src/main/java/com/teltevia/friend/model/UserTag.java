/*
 * Models one tag that a user has put on a friend, as a cloud row holding the tag name, the user
 * and friend both as object ids and as object pointers, and an integer long-tag flag (1 or 0). The
 * static finders query by the two pointers and hand results to a FindCallback. saveAll deletes and
 * saves on a worker thread and reports back through a Handler on the calling thread. Each instance
 * also caches one inflated button view for a flow layout, and caches the user and friend objects
 * once read.
 */
package com.teltevia.friend.model;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.teltevia.friend.R;
import com.wefika.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.List;

import net.evrivio.widget.Button;

@AVClassName("UserTag")
public class UserTag extends AVObject {
    public UserTag() {
        super();
    }

    /**
     * Both the id strings and the pointers are written because the finders match on
     * user_obj/friend_obj, while saveAll's delete matches on user_id/friend_id. New tags default
     * to short (is_longtag 0).
     */
    public UserTag(String name, User user, User friend) {
        super();
        this.setName(name);
        this.setUserId(user.getObjectId());
        this.setUser(user);
        this.setFriendId(friend.getObjectId());
        this.setFriendObj(friend);
        this.setIsLongTag(false);
    }

    public UserTag(String name, User user, User friend, boolean isLongTag) {
        super();
        this.setName(name);
        this.setUserId(user.getObjectId());
        this.setUser(user);
        this.setFriendId(friend.getObjectId());
        this.setFriendObj(friend);
        this.setIsLongTag(isLongTag);
    }

    /**
     * Matches rows whose is_longtag equals 1, so only long tags for this user/friend pair reach
     * the callback.
     */
    public static void findLongtag(User user, User friend,
            FindCallback<UserTag> callback) {
        AVQuery<UserTag> query = AVObject.getQuery(UserTag.class);
        query.whereEqualTo("user_obj", user);
        query.whereEqualTo("friend_obj", friend);
        query.whereEqualTo("is_longtag", 1);
        query.findInBackground(callback);
    }

    /**
     * Rows are sorted by is_longtag descending, so long tags (1) come before short ones (0).
     * NETWORK_ELSE_CACHE falls back to cached results when the network query fails.
     */
    public static void findAll(User user, User friend,
            FindCallback<UserTag> callback) {
        AVQuery<UserTag> query = AVObject.getQuery(UserTag.class);
        query.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.whereEqualTo("user_obj", user);
        query.whereEqualTo("friend_obj", friend);
        query.whereNotEqualTo("name", "");
        query.orderByDescending("is_longtag");
        query.findInBackground(callback);
    }

    /**
     * Returns only short tags: any row whose is_longtag is not 1.
     */
    public static void find(User user, User friend,
            FindCallback<UserTag> callback) {
        AVQuery<UserTag> query = AVObject.getQuery(UserTag.class);
        query.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.whereEqualTo("user_obj", user);
        query.whereEqualTo("friend_obj", friend);
        query.whereNotEqualTo("is_longtag", 1);
        query.findInBackground(callback);
    }

    /**
     * The Handler binds to the calling thread's Looper, so this must be called from a thread that
     * has one, and saveCallback runs on that thread. The worker sends what=1 with a null error on
     * success, or what=0 carrying the AVException.
     */
    public static void saveAll(final List<UserTag> selectedTags,
            final List<UserTag> unselectedTags, final SaveCallback saveCallback) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                AVException e = (AVException) msg.obj;
                if (msg.what == 1) {
                    saveCallback.done(null);
                } else if (msg.what == 0) {
                    saveCallback.done(e);
                } else {
                    saveCallback.done(new AVException(AVException.UNKNOWN, "未知错误"));
                }
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    // One delete covers every unselected name, using the user_id and friend_id of
                    // the first unselected tag, so all tags in the list are expected to share that
                    // pair. Long tags are excluded, so they are never removed here. With an empty
                    // list nothing is deleted.
                    if (unselectedTags.size() > 0) {
                        List<String> whereIn = new ArrayList<String>();
                        for (UserTag ut : unselectedTags) {
                            whereIn.add(ut.getName());
                        }
                        AVQuery<UserTag> query = AVObject
                                .getQuery(UserTag.class);
                        query.whereEqualTo("user_id", unselectedTags.get(0)
                                .getUserId());
                        query.whereEqualTo("friend_id", unselectedTags.get(0)
                                .getFriendId());
                        query.whereNotEqualTo("is_longtag", 1);
                        query.whereContainedIn("name", whereIn);
                        query.deleteAll();
                    }

                    // Saves run one at a time after the delete. If one throws, the tags saved
                    // before it stay saved and the rest are skipped.
                    for (int i = 0; i < selectedTags.size(); i++) {
                        selectedTags.get(i).save();
                    }
                    msg.what = 1;
                    msg.obj = null;
                    handler.sendMessage(msg);
                } catch (AVException e) {
                    msg.what = 0;
                    msg.obj = e;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    private LinearLayout tagView;

    /**
     * The layout is inflated only on the first call and then reused. Later calls rebind the same
     * button to this tag's name and the new listener. Because the button's tag is this UserTag,
     * the click listener can recover the tag from the clicked view.
     */
    public LinearLayout getTagView(Context context, View.OnClickListener onClickListener) {
        Button b = null;
        if (tagView == null) {
            tagView = (LinearLayout) LayoutInflater.from(context).inflate(
                    R.layout.__base_tag_selected, null);
            FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(
                    FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
            tagView.setLayoutParams(params);
        }
        b = (Button) tagView.findViewById(R.id.tag_selected);
        b.setTag(this);
        b.setText(this.getName());
        b.setOnClickListener(onClickListener);
        return tagView;
    }

    /**
     * Returns null until the two-argument overload has run.
     */
    public LinearLayout getTagView() {
        return tagView;
    }

    public String getName() {
        return this.getString("name");
    }

    public void setName(String name) {
        this.put("name", name);
    }

    public String getFriendId() {
        return this.getString("friend_id");
    }

    public void setFriendId(String friend_id) {
        this.put("friend_id", friend_id);
    }

    private User friend;

    /**
     * Once the field is filled, it is returned without rereading friend_obj, even after
     * setFriendObj. A stored value that is already a User is used as is; otherwise getAVUser
     * converts it.
     */
    public User getFriendObj() {
        if (friend != null) {
            return friend;
        } else if (this.get("friend_obj") instanceof User) {
            friend = (User) this.get("friend_obj");
            return friend;
        } else {
            friend = this.getAVUser("friend_obj", User.class);
            return friend;
        }
    }

    public void setFriendObj(User friend) {
        this.put("friend_obj", friend);
    }

    public String getUserId() {
        return this.getString("user_id");
    }

    public void setUserId(String user_id) {
        this.put("user_id", user_id);
    }

    private User user;

    /**
     * Caches exactly as getFriendObj does, but for the user_obj pointer.
     */
    public User getUser() {
        if (user != null) {
            return user;
        } else if (this.get("user_obj") instanceof User) {
            user = (User) this.get("user_obj");
            return user;
        } else {
            user = this.getAVUser("user_obj", User.class);
            return user;
        }
    }

    public void setUser(User user) {
        this.put("user_obj", user);
    }

    public boolean isLongTag() {
        return this.getInt("is_longtag") == 1;
    }

    /**
     * Stored as 1 or 0 rather than a boolean because the queries compare is_longtag with the
     * integer 1.
     */
    public void setIsLongTag(boolean isLongTag) {
        this.put("is_longtag", isLongTag ? 1 : 0);
    }
}
