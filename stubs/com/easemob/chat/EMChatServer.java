/* Stand-in for the chat server: accounts, groups and every user's conversations, in memory in this process; reset by EMChat.init (see README). */
package com.easemob.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.easemob.exceptions.EaseMobException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class EMChatServer {
    private static final Map<String, String> passwords = new HashMap<String, String>();
    private static final Map<String, Hashtable<String, EMConversation>> conversations =
            new HashMap<String, Hashtable<String, EMConversation>>();
    private static final Map<String, EMGroup> groups = new HashMap<String, EMGroup>();

    /** What another client of the chat server does: user from sends message (made with createSendMessage, addBody, setReceipt). */
    public static void send(String from, EMMessage message) throws EaseMobException {
        message.from = from;
        post(message);
        message.status = EMMessage.Status.SUCCESS;
    }

    static synchronized void reset() {
        passwords.clear();
        conversations.clear();
        groups.clear();
    }

    /** The first login of a username registers its password. */
    static synchronized boolean checkPassword(String user, String password) {
        if (!passwords.containsKey(user)) {
            passwords.put(user, password);
        }
        return passwords.get(user).equals(password);
    }

    static synchronized Hashtable<String, EMConversation> conversations(String user) {
        Hashtable<String, EMConversation> map = conversations.get(user);
        if (map == null) {
            map = new Hashtable<String, EMConversation>();
            conversations.put(user, map);
        }
        return map;
    }

    static synchronized EMConversation conversation(String user, String key) {
        Hashtable<String, EMConversation> map = conversations(user);
        EMConversation conversation = map.get(key);
        if (conversation == null) {
            conversation = new EMConversation(key, groups.containsKey(key));
            map.put(key, conversation);
        }
        return conversation;
    }

    static synchronized EMGroup createGroup(String name, List<String> members) {
        String id = Long.toString(System.currentTimeMillis()) + groups.size();
        EMGroup group = new EMGroup(id, name, members);
        groups.put(id, group);
        return group;
    }

    static synchronized EMGroup group(String id) {
        return groups.get(id);
    }

    static synchronized List<EMGroup> groupsOf(String user) {
        List<EMGroup> list = new ArrayList<EMGroup>();
        for (EMGroup group : groups.values()) {
            if (group.getMembers().contains(user)) {
                list.add(group);
            }
        }
        return list;
    }

    /** Stores the message for its sender and for each recipient, then delivers it if a recipient is logged in here. */
    static synchronized void post(EMMessage message) throws EaseMobException {
        boolean isGroup = message.getChatType() == EMMessage.ChatType.GroupChat;
        List<String> recipients = Collections.singletonList(message.getTo());
        if (isGroup) {
            if (!groups.containsKey(message.getTo())) {
                throw new EaseMobException("group not found: " + message.getTo());
            }
            recipients = groups.get(message.getTo()).getMembers();
        }
        String file = null;
        if (message.body instanceof FileMessageBody) {
            file = upload((FileMessageBody) message.body, message.getMsgId());
        }
        EMConversation own = conversation(message.from, message.getTo());
        if (own.getMessage(message.getMsgId()) == null) {
            own.addMessage(message);
        }
        for (String recipient : recipients) {
            if (recipient.equals(message.from)) {
                continue;
            }
            EMMessage copy = message.received();
            if (file != null) {
                ((FileMessageBody) copy.body).localUrl = file;
            }
            conversation(recipient, isGroup ? message.getTo() : message.from).receive(copy);
            if (recipient.equals(EMChatManager.getInstance().getCurrentUser())) {
                EMChatManager.getInstance().delivered(copy);
            }
        }
    }

    /** reader has read message msgId that from sent: marks from's copy acked (also what another client does). */
    public static synchronized void ack(String reader, String from, String msgId) {
        EMMessage sent = conversation(from, reader).getMessage(msgId);
        if (sent != null) {
            sent.isAcked = true;
            if (from.equals(EMChatManager.getInstance().getCurrentUser())) {
                EMChatManager.getInstance().acked(reader, msgId);
            }
        }
    }

    /** Copies the file to the server's store (the app's files dir); images also get the "th" thumbnail receivers show. */
    private static String upload(FileMessageBody body, String msgId) throws EaseMobException {
        File dir = new File(EMChat.getInstance().context.getFilesDir(), "chat");
        File stored = new File(dir, msgId + "_" + new File(body.localUrl).getName());
        try {
            dir.mkdirs();
            Files.copy(new File(body.localUrl).toPath(), stored.toPath());
            if (body instanceof ImageMessageBody) {
                thumbnail(stored, new File(dir, "th" + stored.getName()));
            }
        } catch (IOException e) {
            throw new EaseMobException("upload failed: " + e);
        }
        body.remoteUrl = "file://" + stored.getPath();
        return stored.getPath();
    }

    private static void thumbnail(File image, File thumb) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getPath(), options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 200);
        Bitmap bitmap = BitmapFactory.decodeFile(image.getPath(), options);
        if (bitmap == null) {
            Files.copy(image.toPath(), thumb.toPath());
            return;
        }
        FileOutputStream out = new FileOutputStream(thumb);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } finally {
            out.close();
        }
    }
}
