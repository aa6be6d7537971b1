/*
 * Robolectric tests check what the app does when rows addressed to me are saved from another
 * account. They look at the notifications posted, the screens their intents open, the
 * message-center lists, and the dialogs shown while the app is in front. asHer saves rows as her
 * account, so the pushes they cause are posted to me. notifications() and target() read those
 * pushes and are also used by MatchTest. The daily reminder is checked through the alarm it
 * schedules with AlarmManager. Chat notifications are checked through ChatTest.says, with Home
 * destroyed first.
 */
package com.teltevia.friend;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.teltevia.friend.model.*;
import com.teltevia.friend.notification.ViscosityReceiver;
import com.teltevia.friend.ui.*;
import com.teltevia.friend.utils.UI;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import static com.teltevia.friend.ChatTest.ME;
import static com.teltevia.friend.ChatTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** MSG-1, MSG-2, NOTIF-1..5, SET-3: the message center, pushes, the daily reminder, chat notifications. */
public class NotifyTest extends AppTest {
    /**
     * The intent extra that carries the push payload as JSON, read for its type and alert fields
     * below.
     */
    private static final String DATA = "com.avos.avoscloud.Data";
    private User her;
    private User me;

    @Before
    public void setUp() throws Exception {
        // Both accounts exist before every test. asHer signs in with her phone number, and ME is
        // shared with ChatTest.
        her = member("13800000002", "小红", User.Sex.Female, null);
        me = member(ME, "小明", User.Sex.Male, null);
    }

    static List<Notification> notifications() {
        // Returns every notification currently posted through the shadowed NotificationManager;
        // callers take the last element as the newest.
        return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** The screen a notification opens. */
    static Intent target(Notification n) {
        // A notification's PendingIntent can hold a stack of intents. The last one is the screen
        // on top, so it is the one returned.
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        return stack[stack.length - 1];
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** Rows her client saves while she is signed in. */
    private void asHer(AVObject... rows) throws Exception {
        // Saving while signed in as her makes her the sender. Logging out afterwards leaves no
        // session, so each test signs in as me itself, and idle lets the pushes caused by the
        // saves arrive.
        AVUser.logIn("13800000002", "secret1");
        for (AVObject row : rows) {
            row.save();
        }
        AVUser.logOut();
        idle();
    }

    /** A post of mine in a topic an operator made. */
    private Post myPost() throws Exception {
        Topic topic = new Topic();
        // The topic is saved first so that the post can refer to it.
        topic.put("title", "周末去哪");
        return saved(new Post(me, saved(topic), "周末爬山", false, null));
    }

    static MessageCenterActivity messageCenter(HomeActivity home) {
        shadowOf(home).clickMenuItem(R.id.msg_center);
        return next(home, MessageCenterActivity.class);
    }

    static ListView tab(MessageCenterActivity center, int i) {
        // android:switcher:<pager id>:<index> is the tag FragmentPagerAdapter gives its pages, so
        // i picks a message-center page. As the push routes below show, 0 is applications, 1
        // greetings and 2 matches.
        ListView lv = (ListView) center.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getView().findViewById(R.id.listview_more);
        // Waits for at least one row and calls ChatTest.frame() before callers read rows with
        // getChildAt.
        waitFor(() -> lv.getAdapter().getCount() > 0);
        ChatTest.frame();
        return lv;
    }

    @Test
    public void agreeToFriendApplication() throws Exception {
        // Her application to me, with status 0, fills the first message-center page.
        asHer(new Apply(her, me, 0));
        View row = tab(messageCenter(signIn(ME)), 0).getChildAt(0);
        assertEquals("小红 申请加你为好友", text(row, R.id.content));
        row.findViewById(R.id.agree).performClick();
        // After the success toast, the test finds the UserFriend row whose user_obj is me and
        // checks that it points at her.
        waitFor(() -> app().getString(R.string.apply_agree_success).equals(ShadowToast.getTextOfLatestToast()));
        List<UserFriend> friends = AVObject.getQuery(UserFriend.class).whereEqualTo("user_obj", me).find();
        assertEquals(her.getObjectId(), friends.get(0).getFriend().getObjectId());
    }

    @Test
    public void greetingsReceived() throws Exception {
        asHer(new UserSayHi(her, me));
        MessageCenterActivity center = messageCenter(signIn(ME));
        ListView lv = tab(center, 1);
        assertEquals("小红 向你打了招呼", text(lv.getChildAt(0), R.id.content));
        // Tapping a greeting opens the sender's card.
        lv.performItemClick(null, 0, 0);
        assertEquals("小红", next(center, ProfileCardActivity.class).getSupportActionBar().getTitle());
    }

    @Test
    public void pushNotificationsOpenTheirScreens() throws Exception {
        User wang = member("13800000003", "老王", User.Sex.Male, null);
        signIn(ME);
        Post post = myPost();
        // Six rows from her, each of a different kind, including a comment on my post in a topic.
        asHer(new Apply(her, me, 0), new UserSayHi(her, me), new UserMatch(her, me, wang, UserMatch.MatchType.Match, "认识一下"),
                new Like(her, me), new UserTag("靠谱", her, me), new PostComment(her, post, "算我一个", false, null, 0));
        // A TreeMap keys the opened intents by the payload's type, so the routes come out sorted
        // by type name. Two pushes of the same type would keep only the last.
        Map<String, Intent> opens = new TreeMap<>();
        for (Notification n : notifications()) {
            opens.put(new JSONObject(target(n).getStringExtra(DATA)).getString("type"), target(n));
        }
        StringBuilder routes = new StringBuilder();
        for (Map.Entry<String, Intent> e : opens.entrySet()) {
            // Each entry is the type, the class name relative to the package, and EXTRA_OBJ1 or
            // null. For example, add_friend, .ui.MessageCenterActivity and 0 give
            // add_friend.ui.MessageCenterActivity0.
            routes.append(e.getKey()).append(e.getValue().getComponent().getShortClassName())
                    .append(e.getValue().getExtras().get(UI.EXTRA_OBJ1)).append(' ');
        }
        assertEquals("add_friend.ui.MessageCenterActivity0 comment.ui.HomeActivitynull like_me.ui.HomeActivitynull "
                + "match.ui.MessageCenterActivity2 post_comment.ui.TopicPostDetailActivitynull "
                + "say_hi.ui.MessageCenterActivity1 ", routes.toString());

        // The say_hi push opens the message center on page 1, the EXTRA_OBJ1 it carried. Going
        // back from a center opened this way leads to Home.
        MessageCenterActivity center = Robolectric.buildActivity(MessageCenterActivity.class, opens.get("say_hi")).setup().get();
        assertEquals(1, ((ViewPager) center.findViewById(R.id.pager)).getCurrentItem());
        center.onBackPressed();
        assertOpens(HomeActivity.class, shadowOf(center).getNextStartedActivity());
        // The post_comment push opens the post's detail screen, whose list holds two items, with
        // her comment at position 1.
        TopicPostDetailActivity detail = Robolectric.buildActivity(TopicPostDetailActivity.class, opens.get("post_comment")).setup().get();
        waitFor(() -> "周末爬山".equals(text(detail.getWindow().getDecorView(), R.id.content)));
        ListView lv = (ListView) detail.findViewById(R.id.listview_more);
        waitFor(() -> lv.getAdapter().getCount() == 2);
        ChatTest.frame();
        assertEquals("算我一个", text(lv.getChildAt(1), R.id.comment_content));
    }

    private static MessageDialogActivity dialog(Intent push) {
        // setup builds the dialog activity, and idle lets the dialog it shows appear before
        // ShadowDialog reads the latest one.
        MessageDialogActivity d = Robolectric.buildActivity(MessageDialogActivity.class, push).setup().get();
        idle();
        return d;
    }

    @Test
    public void pushDialogInFront() throws Exception {
        HomeActivity home = signIn(ME);
        // A faked running task whose top activity is Home puts the app in front, so her pushes
        // start MessageDialogActivity instead of posting notifications.
        ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
        front.topActivity = new ComponentName(home, HomeActivity.class);
        shadowOf(app().getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(front));
        asHer(new Apply(her, me, 0), new UserTag("靠谱", her, me));
        assertTrue(notifications().isEmpty());
        // getNextStartedActivity returns the most recently started intent first, so the UserTag
        // one, saved last, comes before the application.
        Intent comment = shadowOf((Application) app()).getNextStartedActivity();
        Intent apply = shadowOf((Application) app()).getNextStartedActivity();
        MessageDialogActivity d = dialog(comment);
        View box = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("小红 评价了你", text(box, R.id.title));
        assertEquals("靠谱", text(box, R.id.summary));
        // Yes on the evaluation dialog starts nothing.
        box.findViewById(R.id.yes).performClick();
        assertNull(shadowOf(d).getNextStartedActivity());

        d = dialog(apply);
        box = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("小红 想加你为好友", text(box, R.id.summary));
        // Yes on the application dialog opens the message center with EXTRA_OBJ1 set to 0, the
        // applications page, and finishes the dialog.
        box.findViewById(R.id.yes).performClick();
        idle();
        assertEquals(0, shadowOf(d).getNextStartedActivity().getExtras().get(UI.EXTRA_OBJ1));
        assertTrue(d.isFinishing());

        // A payload with only an alert, handed to Home on start, also opens the dialog; yes then
        // just finishes it.
        home.setIntent(new Intent().putExtra(DATA, "{\"alert\":\"系统维护\"}"));
        home.onStart();
        d = dialog(shadowOf(home).getNextStartedActivity());
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        idle();
        assertTrue(d.isFinishing());
    }

    @Test
    public void dailyReminder() throws Exception {
        // The reminder is found scheduled without a sign-in or any other step in the test.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app().getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // 24 * 3600 * 1000 is 86,400,000 ms, one day, and the trigger falls at hour 20 local time.
        assertEquals(24 * 3600 * 1000L, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(20, at.get(Calendar.HOUR_OF_DAY));
        // Fired while no one is signed in, the reminder posts nothing. After signIn it posts the
        // male text, and setUp made me male.
        alarm.operation.send();
        idle();
        assertTrue(notifications().isEmpty());
        signIn(ME);
        alarm.operation.send();
        idle();
        Notification n = notifications().get(0);
        assertEquals(app().getString(R.string.viscosity_receiver_male), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertOpens(HomeActivity.class, target(n));
    }

    /** No screen takes the new-message broadcast once Home is gone. */
    private static void homeGone(HomeActivity home) {
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(home);
    }

    @Test
    public void chatNotificationOpensChat() throws Exception {
        homeGone(signIn(ME));
        ChatTest.says(her, me, "在吗");
        Notification n = notifications().get(0);
        // The notification text ends with a colon, a space and the message, whatever comes before
        // them.
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(": 在吗"));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, target(n)).setup().get();
        // The chat it opens is with her, passed as EXTRA_OBJ2. Going back from it leads to Home.
        assertEquals(her.getObjectId(), chat.getIntent().getStringExtra(UI.EXTRA_OBJ2));
        chat.onBackPressed();
        assertOpens(HomeActivity.class, shadowOf(chat).getNextStartedActivity());
    }

    @Test
    public void chatNotificationSwitches() throws Exception {
        HomeActivity home = signIn(ME);
        home.findViewById(R.id.tab_my).performClick();
        idle();
        shadowOf(home).clickMenuItem(R.id.setting);
        SettingActivity setting = next(home, SettingActivity.class);
        setting.findViewById(R.id.notification).performClick();
        NotificationSettingActivity switches = next(setting, NotificationSettingActivity.class);
        // Turning easemob_sound off leaves vibration as the only default of the next chat
        // notification.
        switches.findViewById(R.id.easemob_sound).performClick();
        homeGone(home);
        ChatTest.says(her, me, "在吗");
        assertEquals(Notification.DEFAULT_VIBRATE, notifications().get(0).defaults);

        // cancelAll clears the first notification, so the emptiness check below sees only what the
        // second message posts.
        app().getSystemService(NotificationManager.class).cancelAll();
        // With vibration also off, a chat message posts no notification, and the stored
        // chat-notification setting reads false.
        switches.findViewById(R.id.easemob_vibrate).performClick();
        ChatTest.says(her, me, "还在吗");
        assertTrue(notifications().isEmpty());
        assertFalse(AppConfig.getEasemobMsgNotification());
    }

    /** The app started at 21:00 sets the first reminder for tomorrow's 20:00, not a past time that fires at once. */
    @Test
    public void dailyReminderSetInTheEvening() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // offset is the GMT offset that makes the local hour 21 right now: UTC hour + offset ≡ 45
        // ≡ 21 (mod 24). For example, at UTC hour 3, (45 - 3) % 24 = 18, which is over 14, so
        // GMT-6 is used, and 3 - 6 wraps to 21.
        int offset = (45 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) % 24;
        // Offsets from 0 to 23 are folded into the range -9 to 14, so the zone string stays a
        // valid GMT offset.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 14 ? offset - 24 : offset)));
        try {
            // start is called directly, so the alarm is computed under the shifted zone. Its
            // trigger must lie in the future and fall at hour 20 local, which means the next day.
            ViscosityReceiver.start(app());
            long at = shadowOf(app().getSystemService(AlarmManager.class)).getNextScheduledAlarm().getTriggerAtMs();
            assertTrue(at > System.currentTimeMillis());
            Calendar local = Calendar.getInstance();
            local.setTimeInMillis(at);
            assertEquals(20, local.get(Calendar.HOUR_OF_DAY));
        } finally {
            // The default zone is shared by the whole JVM, so it is restored even when an assert
            // fails.
            TimeZone.setDefault(zone);
        }
    }

    /** Pulling to refresh the applications and leaving the message center at once. */
    @Test
    public void leaveWhileApplicationsReload() throws Exception {
        asHer(new Apply(her, me, 0));
        MessageCenterActivity center = messageCenter(signIn(ME));
        tab(center, 0);
        ((MessageCenterApplyFragment) center.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0")).onRefresh();
        // onRefresh starts a reload, and the center is backed out of and destroyed before the
        // reload answers.
        center.onBackPressed();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(center);
        // Gives the reload time to finish after the destroy; the reload must not throw and the
        // center must remain destroyed.
        ChatTest.idleFor(400);
        assertTrue(center.isDestroyed());
    }
}
