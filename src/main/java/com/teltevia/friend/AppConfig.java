/*
 * Sets up the cloud backend, push, chat, local database, image loader and social platform SDKs
 * when the process starts, then serves as a static store over one private SharedPreferences file
 * named "app_config". onCreate must run before any static accessor, because every accessor reaches
 * the preferences through the instance it saves. The chat notification switches are read from the
 * store during setup, and each setter also pushes its value into the live chat options, so the
 * stored and active values agree. Dates are kept as epoch milliseconds, and a missing key means
 * null. Per-topic dates share one key prefix so they can be cleared together.
 */
package com.teltevia.friend;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.PushService;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMMessage;
import com.easemob.chat.OnMessageNotifyListener;
import com.easemob.chat.OnNotificationClickListener;
import com.easemob.chat.TextMessageBody;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.teltevia.friend.model.Apply;
import com.teltevia.friend.model.Card;
import com.teltevia.friend.model.CardHistory;
import com.teltevia.friend.model.ChatHistory;
import com.teltevia.friend.model.Dislike;
import com.teltevia.friend.model.EMChatUser;
import com.teltevia.friend.model.Like;
import com.teltevia.friend.model.Post;
import com.teltevia.friend.model.PostComment;
import com.teltevia.friend.model.Report;
import com.teltevia.friend.model.ShareText;
import com.teltevia.friend.model.Suggest;
import com.teltevia.friend.model.Tag;
import com.teltevia.friend.model.Topic;
import com.teltevia.friend.model.UserAsk;
import com.teltevia.friend.model.UserCard;
import com.teltevia.friend.model.UserContact;
import com.teltevia.friend.model.UserContactArray;
import com.teltevia.friend.model.UserFriend;
import com.teltevia.friend.model.UserHistory;
import com.teltevia.friend.model.UserInfo;
import com.teltevia.friend.model.UserMatch;
import com.teltevia.friend.model.UserPhoto;
import com.teltevia.friend.model.UserSayHi;
import com.teltevia.friend.model.UserTag;
import com.teltevia.friend.model.Version;
import com.teltevia.friend.notification.ViscosityReceiver;
import com.teltevia.friend.ui.ChatActivity;
import com.teltevia.friend.ui.HomeActivity;
import com.teltevia.friend.utils.EMImageDownloader;
import com.teltevia.friend.utils.UI;

import net.evrivio.sns.SNS;
import net.evrivio.sns.SNSType;

import java.util.Date;
import java.util.UUID;

/**
 * The Application: sets up the SDKs at start and keeps the app's settings and caches in
 * SharedPreferences, so every accessor is static and safe to call from any thread.
 */
public class AppConfig extends Application {

    public static final String APP_ID = "friend-app-id";
    public static final String APP_KEY = "friend-app-key";
    public static final String WECHAT_APP_ID = "wx-app-id";
    public static final String WECHAT_APP_SECRET = "wx-app-secret";
    public static final String QQ_APP_ID = "qq-app-id";
    public static final String WEIBO_APP_KEY = "weibo-app-key";
    public static final String WEIBO_APP_SECRET = "weibo-app-secret";
    public static final String WEIBO_REDIRECT_URL = "http://weibo.example/callback";

    /**
     * Prefix of the per-topic last-post date keys; the topic's object id is appended, and
     * setTopicLastDate(null) removes every key that starts with it.
     */
    private static final String TOPIC_LAST = "topic_last_";

    /**
     * Set first thing in onCreate; prefs() and getPackageInfo dereference it, so any call before
     * that throws NullPointerException.
     */
    private static AppConfig instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before the getEasemobMsg* calls below, which reach the preferences through
        // this instance.
        instance = this;

        AVOSCloud.initialize(this, APP_ID, APP_KEY);
        // Registers each model class with the backend so it builds these typed subclasses for
        // their server classes.
        for (Class<? extends AVObject> c : new Class[]{Apply.class, Card.class, CardHistory.class,
                Dislike.class, Like.class, Post.class, PostComment.class, Report.class, ShareText.class,
                Suggest.class, Tag.class, Topic.class, UserAsk.class, UserCard.class, UserContact.class,
                UserContactArray.class, UserFriend.class, UserHistory.class, UserInfo.class,
                UserMatch.class, UserPhoto.class, UserSayHi.class, UserTag.class, Version.class}) {
            AVObject.registerSubclass(c);
        }
        // Pushes that carry no target of their own open HomeActivity.
        PushService.setDefaultPushCallback(this, HomeActivity.class);
        // Saves this device's installation record in the background so the server can address
        // pushes to it.
        AVInstallation.getCurrentInstallation().saveInBackground();

        EMChat.getInstance().init(this);
        // The four notification switches default to true when never set, so a fresh install starts
        // with sound, vibration, speaker and notifications on.
        EMChatOptions options = EMChatManager.getInstance().getChatOptions();
        options.setNoticeBySound(getEasemobMsgSound());
        options.setNoticedByVibrate(getEasemobMsgVibrate());
        options.setUseSpeaker(getEasemobMsgSpeaker());
        options.setNotificationEnable(getEasemobMsgNotification());
        options.setNotifyText(new OnMessageNotifyListener() {
            @Override
            public String onNewMessageNotify(EMMessage message) {
                // Looks up the sender's locally saved display name. With no row the raw chat
                // username is used: sender "u42" sending "hi" with no row gives "u42: hi".
                EMChatUser user = new Select().from(EMChatUser.class)
                        .where("username = ?", message.getFrom()).executeSingle();
                String name = user == null ? message.getFrom() : user.name;
                // Only text messages show their content; voice, image and every other type show
                // just the name.
                if (message.getType() == EMMessage.Type.TXT) {
                    return name + ": " + ((TextMessageBody) message.getBody()).getMessage();
                }
                return name;
            }
        });
        options.setOnNotificationClickListener(new OnNotificationClickListener() {
            @Override
            public Intent onNotificationClick(EMMessage message) {
                // For a group message the conversation is the group, taken from the recipient
                // field; otherwise it is the sender. The two extras carry the conversation type
                // and id, and from_push marks the start as coming from a notification.
                boolean group = message.getChatType() == EMMessage.ChatType.GroupChat;
                Intent intent = new Intent(AppConfig.this, ChatActivity.class);
                intent.putExtra(UI.EXTRA_OBJ1, group ? ChatHistory.GROUP_CHAT : ChatHistory.CHAT);
                intent.putExtra(UI.EXTRA_OBJ2, group ? message.getTo() : message.getFrom());
                intent.putExtra("from_push", true);
                return intent;
            }
        });

        // The notification text listener above queries EMChatUser through this database, so it
        // must be initialized before such a lookup runs.
        ActiveAndroid.initialize(this);

        // Images load through EMImageDownloader and, unless a call overrides it, are cached in
        // memory and on disk.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .imageDownloader(new EMImageDownloader(this, null))
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                        .cacheInMemory(true).cacheOnDisk(true).build())
                .build());

        // Registers the three social platforms with the credentials declared above.
        SNS.setupPlatform(SNSType.SNSWeChat, WECHAT_APP_ID, WECHAT_APP_SECRET, true);
        SNS.setupPlatform(SNSType.SNSQQ, QQ_APP_ID, false);
        SNS.setupPlatform(SNSType.SNSWeibo, WEIBO_APP_KEY, WEIBO_APP_SECRET, WEIBO_REDIRECT_URL);

        ViscosityReceiver.start(this);
    }

    /**
     * Opens the private "app_config" file on every call; the framework keeps one instance per
     * name, so repeated calls are cheap.
     */
    private static SharedPreferences prefs() {
        return instance.getSharedPreferences("app_config", MODE_PRIVATE);
    }

    private static void putString(String key, String value) {
        // apply() updates the in-memory map at once and writes to disk in the background, so a
        // read right after this sees the new value.
        prefs().edit().putString(key, value).apply();
    }

    private static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /**
     * Null removes the key instead of storing a value, which is how getDate tells an unset date
     * apart.
     */
    private static void putDate(String key, Date date) {
        if (date == null) {
            prefs().edit().remove(key).apply();
        } else {
            prefs().edit().putLong(key, date.getTime()).apply();
        }
    }

    private static Date getDate(String key) {
        SharedPreferences p = prefs();
        // Presence of the key, not its value, decides null: a stored 0 still returns new Date(0),
        // the epoch.
        return p.contains(key) ? new Date(p.getLong(key, 0)) : null;
    }

    public static PackageInfo getPackageInfo() {
        try {
            // Looks up this app's own package; the checked exception is rethrown unchecked so
            // callers such as AboutActivity need no try block.
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A random id made on first use and kept for the life of the installation.
     */
    public static synchronized String getAppId() {
        // The class lock plus apply()'s immediate in-memory update mean a concurrent second caller
        // sees the id the first one stored, so both get the same UUID.
        String id = prefs().getString("app_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            putString("app_id", id);
        }
        return id;
    }

    public static String getUsername() {
        // Returns an empty string, not null, when unset; StartActivity treats an empty username or
        // password as no stored account.
        return prefs().getString("username", "");
    }

    public static void setUsername(String username) {
        putString("username", username);
    }

    public static String getPassword() {
        return prefs().getString("password", "");
    }

    public static void setPassword(String password) {
        putString("password", password);
    }

    public static void setShareContent(ShareText shareText) {
        // The object id and content go in one edit, keyed by share type, so they are applied
        // together.
        prefs().edit().putString("share_id_" + shareText.getType(), shareText.getObjectId())
                .putString("share_content_" + shareText.getType(), shareText.getContent()).apply();
    }

    /**
     * Never null: before any text is stored for the type, a text with no object id and the app
     * description as content stands in.
     */
    public static ShareText getShareContent(String type) {
        SharedPreferences p = prefs();
        // Only the content key decides; a stored text whose id was null comes back with a null id.
        if (!p.contains("share_content_" + type)) {
            return new ShareText(null, type, instance.getString(R.string.app_description));
        }
        return new ShareText(p.getString("share_id_" + type, null), type, p.getString("share_content_" + type, null));
    }

    /**
     * Keeps the fields the update dialog reads; null clears the stored version.
     */
    public static void setUpdater(Version version) {
        if (version == null) {
            // Only the version key is removed; getUpdater checks just that key, so the leftover
            // content, url and force values are never read.
            prefs().edit().remove("updater_version").apply();
        } else {
            prefs().edit().putInt("updater_version", version.getVersion())
                    .putString("updater_content", version.getContent())
                    .putString("updater_url", version.getUrl())
                    .putBoolean("updater_force", version.isForce()).apply();
        }
    }

    public static Version getUpdater() {
        SharedPreferences p = prefs();
        if (!p.contains("updater_version")) {
            return null;
        }
        // Builds a fresh, unsaved Version from the stored fields; it carries no object id.
        Version version = new Version();
        version.setVersion(p.getInt("updater_version", 0));
        version.setContent(p.getString("updater_content", null));
        version.setUrl(p.getString("updater_url", null));
        version.setForce(p.getBoolean("updater_force", false));
        return version;
    }

    public static Date getLastApply() {
        return getDate("last_apply");
    }

    public static void setLastApply(Date date) {
        putDate("last_apply", date);
    }

    public static Date getLastMatch() {
        return getDate("last_match");
    }

    public static void setLastMatch(Date date) {
        putDate("last_match", date);
    }

    public static Date getLastSayHi() {
        return getDate("last_say_hi");
    }

    public static void setLastSayHi(Date date) {
        putDate("last_say_hi", date);
    }

    /**
     * Stores the post's creation time under its topic; null forgets every topic's date.
     */
    public static void setTopicLastDate(Post post) {
        if (post == null) {
            // Collects the removal of every prefixed key in one editor so all topic dates go in a
            // single apply, while other keys are untouched. For example, topic_last_a and
            // topic_last_b are both removed.
            SharedPreferences.Editor editor = prefs().edit();
            for (String key : prefs().getAll().keySet()) {
                if (key.startsWith(TOPIC_LAST)) {
                    editor.remove(key);
                }
            }
            editor.apply();
        } else {
            // The key is the prefix plus the topic's object id, so the post must have its topic
            // set; a null creation time removes that topic's date.
            putDate(TOPIC_LAST + post.getTopic().getObjectId(), post.getCreatedAt());
        }
    }

    public static Date getTopicLastDate(String topicObjectId) {
        return getDate(TOPIC_LAST + topicObjectId);
    }

    public static int getUserScore() {
        return prefs().getInt("user_score", 0);
    }

    public static void setUserScore(int score) {
        prefs().edit().putInt("user_score", score).apply();
    }

    public static boolean getEasemobMsgSound() {
        return prefs().getBoolean("easemob_sound", true);
    }

    /**
     * This setter and the three like it below persist the choice and apply it to the running chat
     * options at once, so it takes effect without a restart; onCreate applies it again on the next
     * launch.
     */
    public static void setEasemobMsgSound(boolean on) {
        putBoolean("easemob_sound", on);
        EMChatManager.getInstance().getChatOptions().setNoticeBySound(on);
    }

    public static boolean getEasemobMsgVibrate() {
        return prefs().getBoolean("easemob_vibrate", true);
    }

    public static void setEasemobMsgVibrate(boolean on) {
        putBoolean("easemob_vibrate", on);
        EMChatManager.getInstance().getChatOptions().setNoticedByVibrate(on);
    }

    public static boolean getEasemobMsgSpeaker() {
        return prefs().getBoolean("easemob_speaker", true);
    }

    public static void setEasemobMsgSpeaker(boolean on) {
        putBoolean("easemob_speaker", on);
        EMChatManager.getInstance().getChatOptions().setUseSpeaker(on);
    }

    public static boolean getEasemobMsgNotification() {
        return prefs().getBoolean("easemob_notification", true);
    }

    public static void setEasemobMsgNotification(boolean on) {
        putBoolean("easemob_notification", on);
        EMChatManager.getInstance().getChatOptions().setNotificationEnable(on);
    }
}
