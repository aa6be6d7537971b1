/*
 * Builds the chat history list from the chat SDK's local conversations, keeping only those that
 * hold at least one message. It first gathers every user id involved: the assistant, the peer of
 * each one-to-one chat, and all members of each group chat, fetching a group from the server when
 * the local copy has no members. Those users are read with a cache-first query into userHashMap,
 * and each one's display name is stored as a local EMChatUser row. A second pass wraps each
 * conversation in a ChatHistory with its users attached, using a placeholder User for any id the
 * query did not return.
 */
package com.teltevia.friend.ui.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.activeandroid.query.Delete;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.teltevia.friend.model.ChatHistory;
import com.teltevia.friend.model.EMChatUser;
import com.teltevia.friend.model.User;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class ChatHistoryLoader extends AsyncTaskLoader<List<ChatHistory>> {

    private AVException error;
    /**
     * Filled by loadInBackground and never cleared, so entries from earlier loads remain; keys are
     * object ids, except the assistant, which is stored under ASSISTANT_USERNAME.
     */
    private HashMap<String, User> userHashMap = new HashMap<String, User>();

    public ChatHistoryLoader(Context context) {
        super(context);

    }

    @Override
    public void onStartLoading() {
        // Every start runs a full load again rather than delivering an earlier result.
        forceLoad();
    }

    @Override
    public List<ChatHistory> loadInBackground() {
        List<ChatHistory> chatHistories = new ArrayList<ChatHistory>();
        List<EMConversation> conversations = new ArrayList<EMConversation>();
        // A NullPointerException anywhere in this scan is swallowed, leaving whichever
        // conversations were gathered before it.
        try {
            Hashtable<String, EMConversation> conversationHashtable = EMChatManager
                    .getInstance().getAllConversations();
            Set<String> keys = conversationHashtable.keySet();
            for (String key : keys) {
                EMConversation conversation = conversationHashtable.get(key);
                // Conversations without messages are skipped here, so they produce no history row
                // in the second pass.
                if (conversation.getMsgCount() > 0) {
                    conversations.add(conversation);
                }
            }
        } catch (NullPointerException e) {
        }
        List<String> userIds = new ArrayList<String>();
        // The assistant id is always queried, so its record can be loaded even when no
        // conversation involves it.
        userIds.add(User.ASSISTANT_OBJECTID);
        for (EMConversation conversation : conversations) {
            if (conversation.getIsGroup()) {
                EMGroup group = EMGroupManager.getInstance().getGroup(
                        conversation.getUserName());
                // A missing or memberless local group is fetched from the server and stored
                // locally, so the second pass can read it with getGroup; if the fetch fails, group
                // keeps its earlier value and its members are left out.
                if (group == null || group.getMembers() == null
                        || group.getMembers().size() == 0){
                    try {
                        group = EMGroupManager.getInstance()
                                .getGroupFromServer(conversation.getUserName());
                        if (group != null)
                            EMGroupManager.getInstance()
                                    .createOrUpdateLocalGroup(group);
                    } catch (EaseMobException e) {
                    }
                }
                if (group != null && group.getMembers() != null) {
                    for (String userId : group.getMembers()) {
                        userIds.add(userId);
                    }
                }
            } else {
                // For a one-to-one chat the conversation's user name is used as the peer's
                // objectId.
                userIds.add(conversation.getUserName());
            }
        }
// 直接在本地查找所有的用户信息
        // 如果Cache中有，就直接读取Cache，否则去Server查询
        AVQuery<User> userQuery = User.getQuery(User.class);
        // Users already in the query cache are read from it; only on a cache miss does the query
        // go to the network.
        userQuery.setCachePolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK);
        userQuery.whereContainedIn("objectId",
                userIds);

        try {
            List<User> users = userQuery.find();

            for (User user : users) {
                // Storing the assistant under ASSISTANT_USERNAME means a conversation whose user
                // name is ASSISTANT_USERNAME finds the assistant record in the second pass.
                if (user.isAssistant()) {
                    userHashMap.put(User.ASSISTANT_USERNAME, user);

                } else {
                    userHashMap.put(user.getObjectId(), user);
                }
            }
            Set<String> keys = userHashMap.keySet();
            for (String key : keys) {
                User user = userHashMap.get(key);
                EMChatUser chatUser = new EMChatUser(key, user.getName());

                // Deleting before saving keeps one EMChatUser row per key, with the latest name;
                // the loop covers every map entry, including those kept from earlier loads.
                new Delete().from(EMChatUser.class)
                        .where("username = ?", key)
                        .execute();
                chatUser.save();
            }

        } catch (AVException e) {
            // On query failure the map keeps only earlier entries, and unmatched ids become
            // placeholders below.
            e.printStackTrace();
        }

        for (EMConversation conversation : conversations) {
            ChatHistory chatHistory = new ChatHistory(conversation);
            if (conversation.isGroup()) {
                // Only the local group is read here; if it was never obtained, members are skipped
                // and setEMGroup receives null.
                EMGroup group = EMGroupManager.getInstance().getGroup(
                        conversation.getUserName());
                if (group != null && group.getMembers() != null) {
                    for (String userId : group.getMembers()) {
                        if (userHashMap.containsKey(userId)) {
                            chatHistory.addUser(userHashMap.get(userId));
                        } else {
                            // Placeholder for an id with no loaded record: both objectId and name
                            // hold the raw id.
                            User user = new User();
                            user.setObjectId(userId);
                            user.setName(userId);
                            chatHistory.addUser(user);
                        }
                    }
                }

                chatHistory.setEMGroup(group);

            } else {
                if (userHashMap.containsKey(conversation.getUserName())) {
                    chatHistory.addUser(userHashMap.get(conversation
                            .getUserName()));
                } else {
                    User user = new User();
                    user.setObjectId(conversation.getUserName());
                    user.setName(conversation.getUserName());
                    chatHistory.addUser(user);
                }
            }
            // Histories follow the Hashtable's iteration order, not message time.
            chatHistories.add(chatHistory);
        }

        return chatHistories;
    }

    public AVException getError() {
        return error;
    }

    public void setError(AVException error) {
        this.error = error;
    }

    /**
     * Returns the live map held by this loader, the same one loadInBackground keeps filling.
     */
    public HashMap<String, User> getAllUser() {
        return userHashMap;
    }

}
