/*
 * Robolectric tests of the topic screens: the topic list and its paging, the new and hot post
 * pages with a last-read date per topic, likes, writing posts with album or camera pictures,
 * comments and floor replies, shares, reply messages and my topics. Each test first saves members,
 * topics, posts and comments on the server, then signs in and walks the screens through chained
 * helpers. topics opens Discovery's topic list and waits for rows, posts clicks its first topic,
 * and detail clicks the first post on the new page. Rows are built straight from adapters, and
 * later advances the main looper 300 ms so delayed reloads run.
 */
package com.teltevia.friend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.teltevia.friend.model.Post;
import com.teltevia.friend.model.PostComment;
import com.teltevia.friend.model.Topic;
import com.teltevia.friend.model.User;
import com.teltevia.friend.ui.HomeActivity;
import com.teltevia.friend.ui.MyTopicsActivity;
import com.teltevia.friend.ui.NewPostActivity;
import com.teltevia.friend.ui.TopicDescActivity;
import com.teltevia.friend.ui.TopicListActivity;
import com.teltevia.friend.ui.TopicMessageActivity;
import com.teltevia.friend.ui.TopicPostDetailActivity;
import com.teltevia.friend.ui.TopicPostListActivity;
import com.teltevia.friend.wxapi.WXEntryActivity;

import net.evrivio.sns.SNSType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TopicTest extends AppTest {
    /**
     * Phones used both to create members and to sign in; ME is the member who signs in.
     */
    private static final String ME = "13800000001", A = "13800000002", C = "13800000003";

    @Test
    public void topicListPagesByPositionWithoutRepeats() throws Exception {
        member(ME, "小明", User.Sex.Male, null);
        // i*7 % 22 visits each of 0..21 exactly once because 7 and 22 share no factor, so the
        // topics are saved out of order (0, 7, 14, 21, 6, ...) and the list must still come back
        // sorted by position.
        for (int i = 0; i < 22; i++) topic("t" + (i * 7 % 22), i * 7 % 22);
        ListView list = list(topics(signIn(ME)));
        // The first page holds 20 rows. Scrolling to the end must add exactly the other 2, with no
        // repeats, in t0..t21 order.
        assertEquals(20, list.getCount());
        scrollToEnd(list);
        waitFor(() -> list.getCount() > 20);
        assertEquals(22, list.getCount());
        for (int i = 0; i < 22; i++) assertEquals("t" + i, text(row(list, i), R.id.title));
    }

    @Test
    public void topicPostsNewAndHotKeepLastDatePerTopic() throws Exception {
        User a = member(A, "阿花", User.Sex.Female, null);
        member(ME, "小明", User.Sex.Male, null);
        Topic travel = topic("旅行", 1), food = topic("美食", 2);
        Post tibet = post(a, travel, "去西藏");
        Post yunnan = post(a, travel, "去云南");
        post(a, food, "火锅");
        // Only the Tibet post is liked, so the hot page has just that post while the new page has
        // both travel posts, newest first.
        like(A, tibet);
        HomeActivity home = signIn(ME);
        TopicListActivity topics = topics(home);
        ListView list = list(topics);
        // Row 0 is travel (position 1). A topic that was never opened shows an empty new-post
        // count.
        assertEquals("", text(row(list, 0), R.id.new_post_count));
        TopicPostListActivity posts = click(topics, list, 0, TopicPostListActivity.class);
        ListView fresh = page(posts, 0), hot = page(posts, 1);
        waitFor(() -> fresh.getCount() == 2 && hot.getCount() == 1);
        assertEquals("去云南", text(row(fresh, 0), R.id.content));
        assertEquals("去西藏", text(row(hot, 0), R.id.content));
        // Opening travel stores its newest post's createdAt as that topic's last date; food, never
        // opened, has none.
        assertEquals(yunnan.getCreatedAt(), AppConfig.getTopicLastDate(travel.getObjectId()));
        assertNull(AppConfig.getTopicLastDate(food.getObjectId()));

        shadowOf(posts).clickMenuItem(R.id.topic_desc);
        assertEquals("旅行", ((TextView) view(next(posts, TopicDescActivity.class), R.id.title)).getText().toString());

        // After one more post in each topic, only travel, which has a stored date, shows "+1";
        // food shows nothing.
        post(a, travel, "去新疆");
        post(a, food, "烧烤");
        ListView again = list(topics(home));
        assertEquals("+1", text(row(again, 0), R.id.new_post_count));
        assertEquals("", text(row(again, 1), R.id.new_post_count));
        // Opening travel again clears its count, which is read from a freshly built row.
        click(again.getContext(), again, 0, TopicPostListActivity.class);
        assertEquals("", text(row(again, 0), R.id.new_post_count));
    }

    @Test
    public void likeAndUnlikeAPost() throws Exception {
        User a = member(A, "阿花", User.Sex.Female, null);
        member(ME, "小明", User.Sex.Male, null);
        Post p = post(a, topic("旅行", 1), "去西藏");
        ListView fresh = page(posts(signIn(ME)), 0);
        waitFor(() -> fresh.getCount() == 1);
        // The like button is clicked on a freshly built row. The like count and flag are then read
        // back from the server.
        row(fresh, 0).findViewById(R.id.post_like).performClick();
        waitFor(() -> server(p).getLikeCount() == 1);
        // idle lets the list refresh, so a row built now shows the count "1".
        idle();
        assertEquals("1", text(row(fresh, 0), R.id.post_like_count));
        assertTrue(server(p).isLiked());
        row(fresh, 0).findViewById(R.id.post_like).performClick();
        waitFor(() -> server(p).getLikeCount() == 0);
        // The second click unlikes, and the adapter's own item must also drop its liked flag.
        assertFalse(((Post) fresh.getAdapter().getItem(0)).isLiked());
    }

    @Test
    public void writeAnAnonymousPostWithAnImage() throws Exception {
        member(ME, "小明", User.Sex.Male, null);
        topic("旅行", 1);
        TopicPostListActivity posts = posts(signIn(ME));
        shadowOf(posts).clickMenuItem(R.id.post_new);
        NewPostActivity write = next(posts, NewPostActivity.class);
        EditText content = (EditText) view(write, R.id.content);
        // Submitting with empty content sets the required error and saves no Post.
        shadowOf(write).clickMenuItem(R.id.sure);
        assertEquals(app().getString(R.string.content_required), content.getError().toString());
        assertEquals(0, AVObject.getQuery(Post.class).count());

        view(write, R.id.image_choice).performClick();
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the picker is the album; the intent it starts for a result is answered below.
        pick.getListView().performItemClick(null, 1, 1);
        Intent album = shadowOf(write).getNextStartedActivityForResult().intent;
        ContentValues photo = new ContentValues();
        photo.put(MediaStore.Images.Media.DISPLAY_NAME, "beach.jpg");
        photo.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The MediaStore insert gives a content Uri whose DATA column names a file. That file is
        // then written as a real JPEG so the screen has an image to load.
        Uri picked = app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        Cursor c = app().getContentResolver().query(picked, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        c.moveToFirst();
        File file = new File(c.getString(0));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivering the album result must make the image view visible.
        shadowOf(write).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(View.VISIBLE, view(write, R.id.image).getVisibility());

        content.setText("海边");
        // The anonymity toggle makes the saved post anonymous, and the list shows the anonymous
        // user name instead of the author.
        view(write, R.id.anonymity).performClick();
        shadowOf(write).clickMenuItem(R.id.sure);
        waitFor(write::isFinishing);
        assertEquals(app().getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        Post saved = AVObject.getQuery(Post.class).find().get(0);
        assertEquals("海边", saved.getContent());
        assertTrue(saved.isAnonymity());
        assertTrue(saved.getImageUrl().startsWith("content://"));
        ListView fresh = page(posts, 0);
        waitFor(() -> fresh.getCount() == 1);
        assertEquals(app().getString(R.string.anonymity_user), text(row(fresh, 0), R.id.name));
    }

    @Test
    public void readAPostAndItsCommentsFromTheListAndFromAPush() throws Exception {
        User a = member(A, "阿花", User.Sex.Female, null);
        User c = member(C, "小红", User.Sex.Female, null);
        member(ME, "小明", User.Sex.Male, null);
        Post p = post(a, topic("旅行", 1), "去西藏");
        comment(c, p, "第一");
        comment(a, p, "第二");
        ListView fresh = page(posts(signIn(ME)), 0);
        waitFor(() -> fresh.getCount() == 1);
        TopicPostDetailActivity detail = click(fresh.getContext(), fresh, 0, TopicPostDetailActivity.class);
        assertComments(detail);

        // The push extra is the JSON this screen reads, with type post_comment and post_id.
        // Opening from it must show the same post and comments as opening from the list.
        Intent push = new Intent(app(), TopicPostDetailActivity.class).putExtra("com.avos.avoscloud.Data",
                "{\"type\":\"post_comment\",\"alert\":\"新回复\",\"post_id\":\"" + p.getObjectId() + "\"}");
        assertComments(Robolectric.buildActivity(TopicPostDetailActivity.class, push).setup().get());
    }

    @Test
    public void commentOnAPostAndReplyToAFloor() throws Exception {
        User a = member(A, "阿花", User.Sex.Female, null);
        User c = member(C, "小红", User.Sex.Female, null);
        member(ME, "小明", User.Sex.Male, null);
        Post p = post(a, topic("旅行", 1), "去西藏");
        comment(c, p, "第一");
        TopicPostDetailActivity detail = detail(signIn(ME));
        ListView list = list(detail);
        waitFor(() -> list.getCount() == 2);
        // Row 0 is the post, which has a comment count of 1, and row 1 is the first comment.
        assertEquals("1", text(row(list, 0), R.id.post_comment_count));
        EditText input = (EditText) view(detail, R.id.input);
        // Sending with empty input sets the required error.
        view(detail, R.id.send).performClick();
        assertEquals(app().getString(R.string.content_required), input.getError().toString());

        // Clicking the comment at floor 1 sets the reply target, shown as a prefix with that
        // commenter's name.
        list.performItemClick(row(list, 1), 1, 1);
        assertEquals("回复小红：", ((TextView) view(detail, R.id.at)).getText().toString());
        input.setText("同意");
        view(detail, R.id.send).performClick();
        waitFor(() -> app().getString(R.string.save_success).equals(ShadowToast.getTextOfLatestToast()));
        // later runs the delayed reload that brings the new comment in as the third row.
        later();
        waitFor(() -> list.getCount() == 3);
        assertEquals("", input.getText().toString());
        // The new row shows the reply prefix before the text. The saved comment points to the
        // commenter replied to, floor 1, the post's author and the post.
        assertEquals("回复小红：同意", text(row(list, 2), R.id.comment_content));
        PostComment saved = AVObject.getQuery(PostComment.class).whereEqualTo("content", "同意").find().get(0);
        assertEquals(c.getObjectId(), saved.getReply().getObjectId());
        assertEquals(1, saved.getReplyFloor());
        assertEquals(a.getObjectId(), saved.getPostUser().getObjectId());
        assertEquals(p.getObjectId(), saved.getPost().getObjectId());
    }

    @Test
    public void shareAPostToWeChat() throws Exception {
        User a = member(A, "阿花", User.Sex.Female, null);
        member(ME, "小明", User.Sex.Male, null);
        post(a, topic("旅行", 1), "去西藏");
        TopicPostDetailActivity detail = detail(signIn(ME));
        // Row 0 is the post, and its share button opens the quick-share dialog.
        list(detail).getAdapter().getView(0, null, list(detail)).findViewById(R.id.post_share).performClick();
        GridView platforms = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.platforms);
        for (int i = 0; i < platforms.getCount(); i++) {
            // Comparing with == is enough for the enum constant. Picking WeChat starts
            // WXEntryActivity, which is read from the application's started activities.
            if (platforms.getAdapter().getItem(i) == SNSType.SNSWeChat) platforms.performItemClick(null, i, 0);
        }
        idle();
        Intent wx = shadowOf((Application) app()).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), wx.getComponent().getClassName());
        // Building that activity through setup hands it the result, which must show the
        // share-success toast.
        Robolectric.buildActivity(WXEntryActivity.class, wx).setup();
        assertEquals(app().getString(R.string.share_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repliesToMyPostsAnswered() throws Exception {
        User a = member(A, "阿花", User.Sex.Female, null);
        User me = member(ME, "小明", User.Sex.Male, null);
        Post mine = post(me, topic("旅行", 1), "去西藏");
        comment(a, mine, "带上我");
        TopicListActivity topics = topics(signIn(ME));
        shadowOf(topics).clickMenuItem(R.id.topic_message);
        TopicMessageActivity messages = next(topics, TopicMessageActivity.class);
        ListView list = list(messages);
        waitFor(() -> list.getCount() == 1);
        // The message row names the topic and quotes my post's content.
        assertEquals("回复了我在【旅行】的帖子：去西藏", text(row(list, 0), R.id.reply_my_post));
        list.performItemClick(row(list, 0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        NewPostActivity reply = next(messages, NewPostActivity.class);
        EditText content = (EditText) view(reply, R.id.content);
        // Typing 150 characters leaves 140 in the field, so the field caps its length at 140.
        content.setText(new String(new char[150]).replace('\0', '好'));
        assertEquals(140, content.length());
        shadowOf(reply).clickMenuItem(R.id.sure);
        waitFor(reply::isFinishing);
        PostComment saved = AVObject.getQuery(PostComment.class).whereEqualTo("user", me).find().get(0);
        assertEquals(a.getObjectId(), saved.getReply().getObjectId());
        assertEquals(mine.getObjectId(), saved.getPost().getObjectId());
        // A reply from the messages screen is saved with floor 0, targets the commenter and points
        // at my post.
        assertEquals(0, saved.getReplyFloor());
    }

    @Test
    public void myTopicsListsMyPostsAndOpensOne() throws Exception {
        User me = member(ME, "小明", User.Sex.Male, null);
        post(me, topic("旅行", 1), "去西藏");
        HomeActivity home = signIn(ME);
        MyTopicsActivity mine = discover(home, R.id.my_topics, MyTopicsActivity.class);
        // This screen's list has the id list, not listview_more.
        ListView list = (ListView) view(mine, R.id.list);
        waitFor(() -> list.getCount() == 1);
        TopicPostDetailActivity detail = click(mine, list, 0, TopicPostDetailActivity.class);
        assertEquals("去西藏", text(list(detail).getAdapter().getView(0, null, list(detail)), R.id.content));
    }

    private void assertComments(TopicPostDetailActivity detail) {
        ListView list = list(detail);
        // Waits until all three rows are there and row 0 is the post, so both opening paths are
        // checked only after loading.
        waitFor(() -> list.getCount() == 3 && "去西藏".equals(text(row(list, 0), R.id.content)));
        assertEquals("第一", text(row(list, 1), R.id.comment_content));
        assertEquals("第二", text(row(list, 2), R.id.comment_content));
    }

    private static Topic topic(String title, int position) throws Exception {
        Topic t = new Topic();
        t.put("title", title);
        // position sets the order of the topic list, as the paging test checks.
        t.put("position", position);
        return saved(t);
    }

    private static Post post(User user, Topic topic, String content) throws Exception {
        // A named post with no image.
        return saved(new Post(user, topic, content, false, null));
    }

    private static void comment(User user, Post post, String content) throws Exception {
        // A named comment with no reply target, at floor 0.
        saved(new PostComment(user, post, content, false, null, 0));
    }

    /** Another member liking the post through the cloud function. */
    private static void like(String phone, Post post) throws Exception {
        // Signs in as another member for the like. logOut leaves no user behind for the test's
        // later signIn.
        AVUser.logIn(phone, "secret1");
        // A one-element array lets the callback set a flag that the lambda passed to waitFor can
        // read, since captured locals must be effectively final.
        boolean[] done = {false};
        AVCloud.callFunctionInBackground("post_like", Collections.singletonMap("post_id", post.getObjectId()),
                new FunctionCallback<Object>() {
                    public void done(Object o, AVException e) {
                        done[0] = true;
                    }
                });
        waitFor(() -> done[0]);
        AVUser.logOut();
    }

    private static Post server(Post post) throws AVException {
        // Fetches a fresh copy from the server, so counts and flags are the server's.
        return AVObject.getQuery(Post.class).get(post.getObjectId());
    }

    private static <T extends Activity> T discover(HomeActivity home, int id, Class<T> clazz) {
        view(home, R.id.tab_discovery).performClick();
        // idle lets the Discovery tab show before its entry view is clicked.
        idle();
        view(home, id).performClick();
        return next(home, clazz);
    }

    private static TopicListActivity topics(HomeActivity home) {
        TopicListActivity topics = discover(home, R.id.topic_list, TopicListActivity.class);
        waitFor(() -> list(topics).getCount() > 0);
        return topics;
    }

    private static TopicPostListActivity posts(HomeActivity home) {
        TopicListActivity topics = topics(home);
        return click(topics, list(topics), 0, TopicPostListActivity.class);
    }

    private static TopicPostDetailActivity detail(HomeActivity home) {
        ListView fresh = page(posts(home), 0);
        waitFor(() -> fresh.getCount() == 1);
        return click(fresh.getContext(), fresh, 0, TopicPostDetailActivity.class);
    }

    private static <T extends Activity> T click(Object from, ListView list, int position, Class<T> clazz) {
        // The row view and its position are passed, with the position also used as the id. from is
        // typed Object so a list's context can be passed, but it must be an Activity or the cast
        // throws.
        list.performItemClick(row(list, position), position, position);
        return next((Activity) from, clazz);
    }

    private static ListView page(TopicPostListActivity posts, int index) {
        // This is the tag FragmentPagerAdapter gives its pages: "android:switcher:", the pager id,
        // ":" and the index. Index 0 is the new page and 1 the hot page.
        Fragment f = posts.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
        return (ListView) f.getView().findViewById(R.id.listview_more);
    }

    private static ListView list(Activity activity) {
        return (ListView) view(activity, R.id.listview_more);
    }

    private static View row(ListView list, int position) {
        // Passing a null convertView builds a new row each call, so the row reflects the adapter's
        // current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void scrollToEnd(ListView list) {
        // The cast requires the ListView itself to be an OnScrollListener. It is told a fling
        // reached the end, with first item 0 and the visible and total counts both getCount, and
        // later then runs the delayed load.
        AbsListView.OnScrollListener l = (AbsListView.OnScrollListener) list;
        l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        l.onScroll(list, 0, list.getCount(), list.getCount());
        later();
    }

    /** Runs the screens' delayed (300 ms) reloads. */
    private static void later() {
        // Advances the main looper's clock 300 ms, running every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void aNewPostReloadsTheNewPageFromTheTopAfterPaging() throws Exception {
        User a = member(A, "阿花", User.Sex.Female, null);
        member(ME, "小明", User.Sex.Male, null);
        Topic travel = topic("旅行", 1);
        // 21 posts, one more than a first page of 20, so paging adds a row.
        for (int i = 0; i < 21; i++) post(a, travel, "p" + i);
        TopicListActivity topics = topics(signIn(ME));
        // The screen is built by hand from the started intent, so its controller can pause, stop
        // and destroy it at the end.
        list(topics).performItemClick(row(list(topics), 0), 0, 0);
        ActivityController<TopicPostListActivity> screen =
                Robolectric.buildActivity(TopicPostListActivity.class, shadowOf(topics).getNextStartedActivity()).setup();
        TopicPostListActivity posts = screen.get();
        ListView fresh = page(posts, 0);
        waitFor(() -> fresh.getCount() == 20);
        scrollToEnd(fresh);
        waitFor(() -> fresh.getCount() == 21);
        shadowOf(posts).clickMenuItem(R.id.post_new);
        NewPostActivity write = next(posts, NewPostActivity.class);
        ((EditText) view(write, R.id.content)).setText("新帖");
        shadowOf(write).clickMenuItem(R.id.sure);
        // After the new post, the new page reloads from the top: the new post is row 0 and the
        // count goes back to 20, not 22.
        waitFor(() -> "新帖".equals(text(row(fresh, 0), R.id.content)));
        assertEquals(20, fresh.getCount());
        Fragment newPage = posts.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        // Destroying the screen must unregister the new page fragment from EventBus.
        screen.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(newPage));
    }

    @Test
    public void newPostAfterACancelledCameraOrAPhotoGoneMissing() throws Exception {
        member(ME, "小明", User.Sex.Male, null);
        topic("旅行", 1);
        TopicPostListActivity posts = posts(signIn(ME));
        shadowOf(posts).clickMenuItem(R.id.post_new);
        NewPostActivity write = next(posts, NewPostActivity.class);
        ((EditText) view(write, R.id.content)).setText("海边");
        // A cancelled camera leaves the image hidden. An OK shot whose file is then deleted still
        // shows the image, but submitting must toast the unknown error, hide the progress dialog
        // and keep the screen open.
        camera(write, Activity.RESULT_CANCELED);
        assertEquals(View.GONE, view(write, R.id.image).getVisibility());
        camera(write, Activity.RESULT_OK).delete();
        assertEquals(View.VISIBLE, view(write, R.id.image).getVisibility());
        shadowOf(write).clickMenuItem(R.id.sure);
        assertEquals(app().getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(write.isFinishing());
    }

    @Test
    public void anonymousRowsShowNoSexWhenRecycledFromNamedOnes() throws Exception {
        User a = member(A, "阿花", User.Sex.Female, null);
        User me = member(ME, "小明", User.Sex.Male, null);
        Topic travel = topic("旅行", 1);
        Post mine = post(me, travel, "去西藏");
        // An anonymous post and an anonymous comment sit next to named ones, so the recycled-row
        // checks below have both kinds.
        saved(new Post(a, travel, "悄悄", true, null));
        comment(a, mine, "带上我");
        saved(new PostComment(a, mine, "不告诉你", true, null, 0));
        TopicListActivity topics = topics(signIn(ME));
        ListView fresh = page(click(topics, list(topics), 0, TopicPostListActivity.class), 0);
        waitFor(() -> fresh.getCount() == 2);
        // On the new page the anonymous post is newest (row 0) and my named post is row 1.
        assertNoSexWhenRecycled(fresh, 1, 0);
        ListView comments = list(click(fresh.getContext(), fresh, 1, TopicPostDetailActivity.class));
        waitFor(() -> comments.getCount() == 3);
        // In my post's detail, row 0 is the post, row 1 the named comment and row 2 the anonymous
        // one.
        assertNoSexWhenRecycled(comments, 1, 2);
        shadowOf(topics).clickMenuItem(R.id.topic_message);
        ListView messages = list(next(topics, TopicMessageActivity.class));
        waitFor(() -> messages.getCount() == 2);
        assertNoSexWhenRecycled(messages, 1, 0);
    }

    @Test
    public void aPostDetailOpenedWithoutExtrasCanBeLeft() {
        // Opened with no extras, the screen must get through setup and its whole lifecycle without
        // throwing.
        Robolectric.buildActivity(TopicPostDetailActivity.class).setup().pause().stop().destroy();
    }

    private static void assertNoSexWhenRecycled(ListView list, int named, int anonymous) {
        // A named row shows a sex icon. Reusing that same view for an anonymous item must clear
        // the icon, not leave the old drawable.
        View recycled = row(list, named);
        assertNotNull(((ImageView) recycled.findViewById(R.id.sex)).getDrawable());
        list.getAdapter().getView(anonymous, recycled, list);
        assertNull(((ImageView) recycled.findViewById(R.id.sex)).getDrawable());
    }

    /** The camera app: cancelled, or a shot saved where the screen asked for it. */
    private static File camera(NewPostActivity write, int result) throws Exception {
        // Item 0 of the picker is the camera, and the shot goes to the Uri given as EXTRA_OUTPUT.
        view(write, R.id.image_choice).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent camera = shadowOf(write).getNextStartedActivityForResult().intent;
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // Only an OK result gets a 4x4 JPEG written at that path. The file is returned so a test
        // can delete it.
        if (result == Activity.RESULT_OK) {
            try (FileOutputStream out = new FileOutputStream(shot)) {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // The result carries null data, since the picture is expected at the output path.
        shadowOf(write).receiveResult(camera, result, null);
        return shot;
    }
}
