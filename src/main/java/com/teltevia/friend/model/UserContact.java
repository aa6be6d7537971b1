/*
 * Keeps a user's contact phone strings in the cloud as rows tied to that user, and uploads only
 * the ones not yet stored. saveAll first calls findAll for the current user and collects the
 * stored phone strings. It then saves each given row whose phone is new and reports through the
 * callback exactly once. findAll runs its blocking count and page queries on a new thread and
 * hands back the list or the error through a Handler, so the callback runs on the thread that
 * called findAll.
 */
package com.teltevia.friend.model;

import android.os.Handler;
import android.os.Message;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@AVClassName("UserContact")
public class UserContact extends AVObject {

    private static final String TAG = "UserContact";

    public UserContact() {

    }

    /**
     * Sets both the user id string and the user pointer from the same user; the phone string is
     * stored as passed, with no hashing here.
     */
    public UserContact(User user_obj, String phone_md5) {
        setUserId(user_obj.getObjectId());
        setUserObj(user_obj);
        setPhone(phone_md5);
    }

    /**
     * Existing rows are looked up for the current user, not for the users set on the given rows.
     * Two given rows with the same new phone are both saved, because the map is not updated inside
     * the loop.
     */
    public static void saveAll(final List<UserContact> userContacts, final SaveCallback callback) {
        User user = User.getCurrentUser();
        UserContact.findAll(user, new FindCallback<UserContact>() {
            @Override
            public void done(List<UserContact> contacts, AVException e) {
                if (e != null) {
                    callback.done(e);
                } else {
                    // 所有电话加密后的MD5
                    HashMap<String, String> phones = new HashMap<String, String>();
                    for (int i = 0; i < contacts.size(); i++) {
                        UserContact userContact = contacts.get(i);
                        // Keyed by phone so each test below is a single lookup.
                        phones.put(userContact.getPhone(), userContact.getObjectId());
                    }

                    // Saves still running; the callback is told once, by the first failed save
                    // or by the last save to finish.
                    final int[] running = {0};
                    for (int i = 0; i < userContacts.size(); i++) {
                        UserContact userContact = userContacts.get(i);
                        // 如果不存在, 那么就保存到leancloud里面
                        if (!phones.containsKey(userContact.getPhone())) {
                            running[0]++;
                            userContact.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(AVException e) {
                                    // Trace with three saves where the second fails: the count
                                    // starts at 3, the failure resets it to 0 and reports the
                                    // error, and the other two callbacks then see 0 and do
                                    // nothing. With three successes the count falls 3, 2, 1, 0 and
                                    // the last save reports null.
                                    if (running[0] > 0 && (e != null || --running[0] == 0)) {
                                        running[0] = 0;
                                        callback.done(e);
                                    }
                                }
                            });
                        }
                    }

                    // With nothing new to save, success is reported at once.
                    if (running[0] == 0) {
                        callback.done(null);
                    }
                }
            }
        });
    }

    public static void findAll(final User user_obj, final FindCallback<UserContact> callback) {
        // Created with no looper argument, the Handler binds to the calling thread's looper, so
        // findAll must be called from a thread that has one, such as the main thread.
        final Handler handler = new Handler() {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    List<UserContact> userContacts = (List<UserContact>) msg.obj;
                    callback.done(userContacts, null);
                } else {
                    AVException e = (AVException) msg.obj;
                    callback.done(null, e);
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                List<UserContact> userContactList = new ArrayList<UserContact>();
                AVQuery<UserContact> query = AVObject.getQuery(UserContact.class);
                query.whereEqualTo("user_obj", user_obj);
                // The page size must match the step of the loop below; for a count of 250 the
                // skips are 0, 100 and 200, which makes three finds in all.
                query.setLimit(100);
                try {
                    int count = query.count();
                    for (int i = 0; i < count; i += 100) {
                        query.setSkip(i);
                        userContactList.addAll(query.find());
                    }
                    msg.what = 1;
                    msg.obj = userContactList;
                    handler.sendMessage(msg);
                } catch (AVException e) {
                    msg.what = 0;
                    msg.obj = e;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    public String getPhone() {
        return getString("phone");
    }

    public void setPhone(String phone) {
        put("phone", phone);
    }

    public String getUserId() {
        return getString("user_id");
    }

    public void setUserId(String user_id) {
        put("user_id", user_id);
    }

    public User getUserObj() {
        // The stored pointer comes back as an AVUser and is cast to the User subclass.
        return AVUser.cast(getAVUser("user_obj"), User.class);
    }

    public void setUserObj(User user_obj) {
        put("user_obj", user_obj);
    }
}
