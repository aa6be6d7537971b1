/* Replacement for the chat SDK's EMChatManager: this device's client of the in-process chat server; delivers new messages as ordered broadcasts and posts a notification when no receiver aborts them (see README). */
package com.easemob.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.easemob.EMCallBack;
import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

public class EMChatManager {
    private static final int NOTIFICATION_ID = 341;
    private static EMChatManager instance = new EMChatManager();
    private volatile String user;
    private String token;
    private final EMChatOptions options = new EMChatOptions();
    private boolean appInited;
    private final List<EMMessage> held = new ArrayList<EMMessage>();
    private BroadcastReceiver notifier;

    public static EMChatManager getInstance() {
        return instance;
    }

    static void reset() {
        instance = new EMChatManager();
    }

    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The first login of a username registers its password; callbacks run on the main thread. */
    public void login(final String username, String password, final EMCallBack callback) {
        // Failure and success are posted to the main thread here, while the SDK calls login
        // callbacks on its own worker thread.
        if (!EMChatServer.checkPassword(username, password)) {
            onMain(new Runnable() {
                public void run() {
                    callback.onError(-1, "invalid password for " + username);
                }
            });
            return;
        }
        user = username;
        // A random UUID made on each login, not a token issued by a server.
        token = UUID.randomUUID().toString();
        for (EMConversation conversation : EMChatServer.conversations(username).values()) {
            conversation.unloadOld();
        }
        EMGroupManager.getInstance().loadGroups(username);
        onMain(new Runnable() {
            public void run() {
                callback.onSuccess();
            }
        });
    }

    public void logout() {
        user = null;
        token = null;
        EMGroupManager.getInstance().loadGroups(null);
        synchronized (this) {
            held.clear();
        }
    }

    /** The logged-in username, or null. */
    public String getCurrentUser() {
        return user;
    }

    public String getAccessToken() {
        return token;
    }

    public boolean updateCurrentUserNick(String nick) {
        // The nick is ignored and nothing is stored or sent; the result only tells whether someone
        // is logged in, whereas the SDK uploads the nick as the name shown in push notifications.
        return user != null;
    }

    public EMChatOptions getChatOptions() {
        return options;
    }

    /** The in-process connection never changes state, so no event is ever due. */
    public void addConnectionListener(ConnectionListener listener) {
    }

    public void removeConnectionListener(ConnectionListener listener) {
    }

    /** INPROGRESS on return, then SUCCESS or FAIL with the callback on the main thread. */
    public void sendMessage(final EMMessage message, final EMCallBack callback) {
        message.status = EMMessage.Status.INPROGRESS;
        // The send and its callback run on the main thread in this stub, whereas the SDK sends in
        // the background and calls back off the UI thread.
        onMain(new Runnable() {
            public void run() {
                try {
                    sendMessage(message);
                    callback.onSuccess();
                } catch (EaseMobException e) {
                    callback.onError(-1, e.getMessage());
                }
            }
        });
    }

    /** Blocking send. */
    public void sendMessage(EMMessage message) throws EaseMobException {
        message.status = EMMessage.Status.INPROGRESS;
        try {
            if (user == null) {
                throw new EaseMobException("not logged in");
            }
            message.from = user;
            EMChatServer.post(message);
            message.status = EMMessage.Status.SUCCESS;
        } catch (EaseMobException e) {
            message.status = EMMessage.Status.FAIL;
            throw e;
        }
    }

    /** Conversation with a username or group id, created empty on demand. */
    public EMConversation getConversation(String username) {
        return EMChatServer.conversation(user, username);
    }

    public Hashtable<String, EMConversation> getAllConversations() {
        return new Hashtable<String, EMConversation>(EMChatServer.conversations(user));
    }

    public boolean deleteConversation(String username) {
        // Only the in-memory entry is dropped; the SDK also deletes the conversation's locally
        // stored messages.
        return EMChatServer.conversations(user).remove(username) != null;
    }

    public EMMessage getMessage(String msgId) {
        for (EMConversation conversation : EMChatServer.conversations(user).values()) {
            EMMessage message = conversation.getMessage(msgId);
            if (message != null) {
                return message;
            }
        }
        return null;
    }

    public int getUnreadMsgsCount() {
        int count = 0;
        for (EMConversation conversation : EMChatServer.conversations(user).values()) {
            count += conversation.getUnreadMsgCount();
        }
        return count;
    }

    /** Tells the sender (from) that the current user has read message msgId. */
    public void ackMessageRead(String from, String msgId) throws EaseMobException {
        if (user == null) {
            throw new EaseMobException("not logged in");
        }
        EMChatServer.ack(user, from, msgId);
    }

    public String getNewMessageBroadcastAction() {
        return "com.easemob.chat.NEW_MESSAGE";
    }

    public String getAckMessageBroadcastAction() {
        return "com.easemob.chat.ACK_MESSAGE";
    }

    synchronized void appInited() {
        appInited = true;
        for (EMMessage message : held) {
            broadcast(message);
        }
        held.clear();
    }

    /** A message for the current user arrived; broadcast once the app is inited. */
    synchronized void delivered(EMMessage message) {
        if (appInited) {
            broadcast(message);
        } else {
            held.add(message);
        }
    }

    /** Ordered; the lowest-priority receiver, reached only when no app receiver aborts, posts the notification. */
    private void broadcast(EMMessage message) {
        final Context context = EMChat.getInstance().context;
        final Intent intent = new Intent(getNewMessageBroadcastAction()).setPackage(context.getPackageName())
                .putExtra("from", message.getFrom()).putExtra("msgid", message.getMsgId());
        onMain(new Runnable() {
            public void run() {
                if (notifier == null) {
                    notifier = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context c, Intent i) {
                            EMMessage received = getMessage(i.getStringExtra("msgid"));
                            if (instance == EMChatManager.this && received != null) {
                                postNotification(received);
                            }
                        }
                    };
                    IntentFilter filter = new IntentFilter(getNewMessageBroadcastAction());
                    filter.setPriority(IntentFilter.SYSTEM_LOW_PRIORITY);
                    context.registerReceiver(notifier, filter);
                }
                context.sendOrderedBroadcast(intent, null);
            }
        });
    }

    void acked(String reader, String msgId) {
        final Context context = EMChat.getInstance().context;
        final Intent intent = new Intent(getAckMessageBroadcastAction()).setPackage(context.getPackageName())
                .putExtra("msgid", msgId).putExtra("from", reader);
        onMain(new Runnable() {
            public void run() {
                context.sendOrderedBroadcast(intent, null);
            }
        });
    }

    private void postNotification(EMMessage message) {
        if (!options.notificationEnable) {
            return;
        }
        Context context = EMChat.getInstance().context;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                    new NotificationChannel("chat", "Chat", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, "chat");
        } else {
            builder = new Notification.Builder(context);
        }
        Intent target = options.clickListener != null ? options.clickListener.onNotificationClick(message)
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (target != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, target,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(options.notifyListener != null ? options.notifyListener.onNewMessageNotify(message)
                        : "你有一条新消息")
                .setAutoCancel(true)
                .setDefaults((options.noticeBySound ? Notification.DEFAULT_SOUND : 0)
                        | (options.noticedByVibrate ? Notification.DEFAULT_VIBRATE : 0));
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
