/*
 * Robolectric tests of chat. They cover the message tab's conversation list; the one-to-one chat
 * screen with text, emoji, camera image, voice and location messages; paging of older messages and
 * read acks; group chats set up by a matchmaker; the anonymous night chat; and received files and
 * cancelled recordings. setUp creates both members. Each test then signs in and injects incoming
 * messages through EMChatServer.send as the other client would. The fields her, me and home carry
 * the current test's users and Home screen.
 */
package com.teltevia.friend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.easemob.EMCallBack;
import com.easemob.chat.*;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.teltevia.friend.adapter.VoicePlayClickListener;
import com.teltevia.friend.model.User;
import com.teltevia.friend.model.UserMatch;
import com.teltevia.friend.ui.*;
import com.teltevia.friend.utils.UI;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** CHAT-1..5 and MSG-3: the message tab, the chat screen, match groups, the night chat. */
@Config(qualifiers = "w360dp-h800dp")
public class ChatTest extends AppTest {
    /**
     * Username of the member every test signs in as.
     */
    static final String ME = "13800000001";
    private User her;
    private User me;
    /**
     * Set by signIn inside each test and read by messageTab.
     */
    private HomeActivity home;

    /** The device geocoder names the place of a fix. */
    @Implements(Geocoder.class)
    public static class Geo {
        @Implementation
        protected static boolean isPresent() {
            // Reporting a geocoder as present lets code that checks for one go on to call
            // getFromLocation.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Every lookup, whatever the coordinates, answers with the same one-line address,
            // which sendTextImageVoiceLocation expects on the location message.
            Address a = new Address(Locale.CHINA);
            a.setAddressLine(0, "北京市东城区");
            return Collections.singletonList(a);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Each member signs up and logs out, so no one is signed in when a test begins.
        her = member("13800000002", "小红", User.Sex.Female, null);
        me = member(ME, "小明", User.Sex.Male, null);
    }

    /** The sender's client sends a text. */
    static EMMessage says(User from, User to, String text) throws Exception {
        EMMessage m = EMMessage.createSendMessage(EMMessage.Type.TXT);
        m.addBody(new TextMessageBody(text));
        // The receipt is the recipient's object id, which also serves as their chat id.
        m.setReceipt(to.getObjectId());
        EMChatServer.send(from.getObjectId(), m);
        idle();
        return m;
    }

    static void idleFor(long ms) {
        // Advances the main looper's clock by ms and runs whatever falls due, so delayed posts run
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the screen lay out (list rows bind, which is where the chat sends a new message). */
    static void frame() {
        idleFor(50);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private ListView messageTab() {
        home.findViewById(R.id.tab_message).performClick();
        ListView lv = (ListView) home.findViewById(R.id.listview);
        // Waits for at least one conversation row, then gives the list a frame to lay out.
        waitFor(() -> lv.getAdapter().getCount() > 0);
        frame();
        return lv;
    }

    private <T extends Activity> T open(ListView list, Activity from, Class<T> screen) {
        list.performItemClick(null, 0, 0);
        T next = next(from, screen);
        frame();
        return next;
    }

    private EMConversation withHer() {
        return EMChatManager.getInstance().getConversation(her.getObjectId());
    }

    private static View lastRow(Activity chat) {
        ListView ml = (ListView) chat.findViewById(R.id.listview);
        // getChildAt takes an index among the laid-out children, so the last visible adapter
        // position is offset by the first visible one. For example, with positions 3 to 7 visible
        // the child index is 4.
        return ml.getChildAt(ml.getLastVisiblePosition() - ml.getFirstVisiblePosition());
    }

    private static void type(ChatActivity chat, String text) {
        // Enters the text through the chat's onEmojiconClicked, then presses send.
        chat.onEmojiconClicked(Emojicon.fromChars(text));
        chat.findViewById(R.id.send).performClick();
        frame();
    }

    private static void press(View v, long ms, float releaseY) throws Exception {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The real sleep sets the hold time: 1100 ms yields a voice message of at least a second,
        // while 0 ms is refused as too short.
        Thread.sleep(ms);
        // releaseY is where the finger lifts: 1, inside the button, sends the recording; -50,
        // above it, drops it.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, releaseY, 0));
        frame();
    }

    private static Intent more(ChatActivity chat, int button) {
        chat.findViewById(R.id.more).performClick();
        chat.findViewById(button).performClick();
        // Returns the intent the button started (camera or location picker) so the test can answer
        // it with receiveResult.
        return shadowOf(chat).getNextStartedActivity();
    }

    private static MapActivity map(Intent pick) {
        MapActivity map = Robolectric.buildActivity(MapActivity.class, pick).setup().get();
        idle();
        return map;
    }

    @Test
    public void conversationList() throws Exception {
        home = signIn(ME);
        says(her, me, "在吗");
        says(her, me, "晚上好");
        // An incoming message switches the message tab's top drawable to the new-message icon.
        assertEquals(R.drawable.main_tab_message_new, shadowOf(
                ((TextView) home.findViewById(R.id.tab_message)).getCompoundDrawables()[1]).getCreatedFromResId());
        ListView lv = messageTab();
        View row = lv.getChildAt(0);
        assertEquals("小红", text(row, R.id.name));
        assertEquals("晚上好", text(row, R.id.last_message));
        // Both messages are unread, so the row counts two and shows the later text.
        assertEquals("2", text(row, R.id.unread_count));

        row.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Refreshes the message fragment directly so the list reloads after the delete.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeMessageFragment) {
                ((HomeMessageFragment) f).onRefresh();
            }
        }
        // 400 ms of looper time lets the refresh's delayed work run before the list is polled.
        idleFor(400);
        waitFor(() -> lv.getAdapter().getCount() == 0);
        // The first item of the long-press menu removed the conversation from the chat manager
        // entirely.
        assertNull(EMChatManager.getInstance().getAllConversations().get(her.getObjectId()));
    }

    @Test
    @Config(shadows = Geo.class)
    public void sendTextImageVoiceLocation() throws Exception {
        home = signIn(ME);
        says(her, me, "在吗");
        ChatActivity chat = open(messageTab(), home, ChatActivity.class);
        chat.findViewById(R.id.emoji).performClick();
        // The emoji panel opens first; the text typed is a single emoji given as a UTF-16
        // surrogate pair.
        type(chat, "\uD83D\uDE04");

        Intent camera = more(chat, R.id.more_camera);
        // Writes a 40x30 JPEG to the path the camera intent passed in EXTRA_OUTPUT, then answers
        // with RESULT_OK so the chat sends it as an image.
        try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        frame();

        chat.findViewById(R.id.voice).performClick();
        // A 1.1 s hold on the record button, released inside it, sends a voice message.
        press(chat.findViewById(R.id.recording), 1100, 1);
        String voice = ((VoiceMessageBody) withHer().getLastMessage().getBody()).getLocalUrl();
        // Registers a one-second duration for the recorded file, so the shadow media player can
        // play it to completion.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(1000, 0));
        lastRow(chat).findViewById(R.id.voice).performClick();
        assertTrue(VoicePlayClickListener.isPlaying);
        idleFor(1500);
        // After 1.5 s of looper time the 1 s clip has finished and the playing flag is cleared.
        assertFalse(VoicePlayClickListener.isPlaying);

        chat.findViewById(R.id.keyboard).performClick();
        Intent pick = more(chat, R.id.more_loc);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        // Gives GPS a last known fix before the map screen is built.
        shadowOf(app().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        MapActivity map = map(pick);
        map.findViewById(R.id.send).performClick();
        // Hands the map screen's result code and intent back to the chat as the framework would.
        shadowOf(chat).receiveResult(pick, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        frame();

        EMConversation c = withHer();
        // Five messages: her greeting at index 0, then the four sent here in order, each of which
        // must reach SUCCESS.
        assertEquals(5, c.getMsgCount());
        assertEquals("\uD83D\uDE04", ((TextMessageBody) c.getMessage(1).getBody()).getMessage());
        assertEquals(EMMessage.Type.IMAGE, c.getMessage(2).getType());
        assertTrue(((VoiceMessageBody) c.getMessage(3).getBody()).getLength() >= 1);
        assertEquals("北京市东城区", ((LocationMessageBody) c.getMessage(4).getBody()).getAddress());
        for (int i = 1; i < 5; i++) {
            assertEquals(EMMessage.Status.SUCCESS, c.getMessage(i).status);
        }
    }

    @Test
    public void sendNothingUsable() throws Exception {
        home = signIn(ME);
        says(her, me, "在吗");
        ChatActivity chat = open(messageTab(), home, ChatActivity.class);
        chat.findViewById(R.id.voice).performClick();
        View recording = chat.findViewById(R.id.recording);
        // A zero-length hold is refused with a toast. The next hold is long enough but released 50
        // px above the button, so it is dropped.
        press(recording, 0, 1);
        assertEquals("录音时间太短", ShadowToast.getTextOfLatestToast());
        press(recording, 1100, -50);

        chat.findViewById(R.id.keyboard).performClick();
        Intent pick = more(chat, R.id.more_loc);
        MapActivity map = map(pick);
        // With no last known fix, the map shows map_locate_failed and disables send.
        assertEquals(app().getString(R.string.map_locate_failed), text(map.getWindow().getDecorView(), R.id.address));
        assertFalse(map.findViewById(R.id.send).isEnabled());
        // A result holding only lat and lng is refused with a toast and nothing is sent, so her
        // greeting stays the only message.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("lat", 39.9).putExtra("lng", 116.4));
        assertEquals("无法获取到您的位置信息", ShadowToast.getTextOfLatestToast());
        assertEquals(1, withHer().getMsgCount());
    }

    @Test
    public void readConversation() throws Exception {
        List<EMMessage> sent = new ArrayList<>();
        // 25 messages arrive before sign-in, so the chat opens with a backlog.
        for (int i = 1; i <= 25; i++) {
            sent.add(says(her, me, "第" + i + "条"));
        }
        home = signIn(ME);
        ChatActivity chat = open(messageTab(), home, ChatActivity.class);
        assertEquals("小红", chat.getSupportActionBar().getTitle());
        // Opening loads the latest 20; the refresh below brings in the remaining 5.
        assertEquals(20, withHer().getMsgCount());
        assertEquals(0, withHer().getUnreadMsgCount());
        // Opening marks everything read and acknowledges the newest message.
        assertTrue(sent.get(24).isAcked);
        chat.onRefresh();
        idleFor(400);
        assertEquals(25, withHer().getMsgCount());

        says(her, me, "还在吗");
        frame();
        assertEquals("还在吗", text(lastRow(chat), R.id.text));
        // A message arriving while its chat is open shows in the list and posts no notification.
        assertTrue(NotifyTest.notifications().isEmpty());

        type(chat, "好");
        // Her client acknowledges the message just typed, which makes the ack mark visible on that
        // row.
        EMChatServer.ack(her.getObjectId(), me.getObjectId(), withHer().getLastMessage().getMsgId());
        frame();
        assertEquals(View.VISIBLE, lastRow(chat).findViewById(R.id.ack).getVisibility());
    }

    /** 老王 matched me with her: his client made the group and greeted it, his account saved the match. */
    private void matchGroup() throws Exception {
        User wang = member("13800000003", "老王", User.Sex.Male, null);
        // Logs into chat as the matchmaker, so the group and its greeting are created under his
        // id.
        EMChatManager.getInstance().login(wang.getObjectId(), "pw", new EMCallBack() {
            public void onSuccess() {
            }

            public void onError(int code, String message) {
            }

            public void onProgress(int progress, String status) {
            }
        });
        EMGroup group = EMGroupManager.getInstance().createPrivateGroup("老王牵的红线", "",
                new String[]{me.getObjectId(), her.getObjectId()}, false);
        EMMessage m = EMMessage.createSendMessage(EMMessage.Type.TXT);
        m.setChatType(EMMessage.ChatType.GroupChat);
        m.addBody(new TextMessageBody("你们聊聊"));
        m.setReceipt(group.getGroupId());
        EMChatServer.send(wang.getObjectId(), m);
        // Leaves chat and signs into the backend as him, so the match record is saved under his
        // session before logging out.
        EMChatManager.getInstance().logout();
        AVUser.logIn("13800000003", "secret1");
        UserMatch match = new UserMatch(wang, me, her, UserMatch.MatchType.Match, "你们聊聊");
        match.setGroupId(group.getGroupId());
        saved(match);
        AVUser.logOut();
    }

    @Test
    public void matchGroupFromMessageCenter() throws Exception {
        matchGroup();
        home = signIn(ME);
        MessageCenterActivity center = NotifyTest.messageCenter(home);
        // Opens the first row of the center's tab at index 2, which leads to the group info
        // screen.
        ChatGroupInfoActivity info = open(NotifyTest.tab(center, 2), center, ChatGroupInfoActivity.class);
        View v = info.getWindow().getDecorView();
        // Group details load asynchronously; the owner's name appearing shows they have arrived.
        waitFor(() -> text(v, R.id.master_name).equals("老王"));
        assertEquals("老王牵的红线", text(v, R.id.group_name));
        assertEquals("小明", text(v, R.id.left_name));
        assertEquals("小红", text(v, R.id.right_name));
        // Tapping the couple area opens the group's chat.
        info.findViewById(R.id.couple_bg).performClick();
        ChatActivity chat = next(info, ChatActivity.class);
        frame();
        assertEquals("老王牵的红线", chat.getSupportActionBar().getTitle());
        assertEquals("你们聊聊", text(lastRow(chat), R.id.text));
        shadowOf(chat).clickMenuItem(R.id.group_info);
        assertEquals(ChatGroupInfoActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());

        // A group id with no group behind it ends in the data_not_found toast.
        Intent none = new Intent(app(), ChatGroupInfoActivity.class).putExtra(UI.EXTRA_OBJ1, "no-such-group");
        Robolectric.buildActivity(ChatGroupInfoActivity.class, none).setup();
        waitFor(() -> app().getString(R.string.data_not_found).equals(ShadowToast.getTextOfLatestToast()));
    }

    private AnonymousNightChatActivity startNightChat() {
        home = signIn(ME);
        home.findViewById(R.id.tab_discovery).performClick();
        idle();
        home.findViewById(R.id.anonymous_night_chat).performClick();
        AnonymousNightChatActivity night = next(home, AnonymousNightChatActivity.class);
        night.findViewById(R.id.start_night_chat).performClick();
        // Gives the start request 500 ms of looper time before the test checks what it opened.
        idleFor(500);
        return night;
    }

    @Test
    public void anonymousNightChat() throws Exception {
        NightChatActivity chat = next(startNightChat(), NightChatActivity.class);
        type(chat, "晚安");
        // The night chat pairs the user with her, the only other member, and the message is
        // delivered.
        assertEquals(EMMessage.Status.SUCCESS, withHer().getLastMessage().status);
    }

    @Test
    public void anonymousNightChatWithNobody() throws Exception {
        AVUser user = AVUser.logIn("13800000002", "secret1");
        // With her marked not single, no one is left to pair, so the night chat opens nothing.
        user.put("is_single", User.Single.NO.value());
        user.save();
        AVUser.logOut();
        assertNull(shadowOf(startNightChat()).getNextStartedActivity());
    }

    /** Her client sends a file, which the chat has no bubble for: the row names its kind. */
    @Test
    public void receiveFile() throws Exception {
        File doc = new File(app().getFilesDir(), "行程.pdf");
        // A one-byte file is enough; only the message type decides what the row shows.
        Files.write(doc.toPath(), new byte[]{1});
        EMMessage m = EMMessage.createSendMessage(EMMessage.Type.FILE);
        m.addBody(new NormalFileMessageBody(doc));
        m.setReceipt(me.getObjectId());
        EMChatServer.send(her.getObjectId(), m);
        home = signIn(ME);
        ChatActivity chat = open(messageTab(), home, ChatActivity.class);
        assertEquals("[文件]", text(lastRow(chat), R.id.text));
    }

    /** A hold on the record button that the system takes away (CANCEL) stops and drops the recording. */
    @Test
    public void recordingCancelled() throws Exception {
        home = signIn(ME);
        says(her, me, "在吗");
        ChatActivity chat = open(messageTab(), home, ChatActivity.class);
        chat.findViewById(R.id.voice).performClick();
        View recording = chat.findViewById(R.id.recording);
        recording.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        recording.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        frame();
        // The cancel released the wake lock, hid the recording overlay and left no file in the
        // voice folder; her greeting stays the only message.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.recording_container).getVisibility());
        assertEquals(0, new File(app().getFilesDir(), "voice").list().length);
        assertEquals(1, withHer().getMsgCount());
    }
}
