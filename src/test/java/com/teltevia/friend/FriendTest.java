/*
 * Robolectric tests drive the home screen's suggestion page, friend list, like lists, the member's
 * own suggestion card and the popularity ranking, checking which names the rows show and which
 * cloud records the taps write. Each test first creates members, then writes likes, friend
 * applications or face files as a given member through the client API, and signs in only after
 * that. Helpers then scroll lists as a finger would, tap rows and read names out of adapters whose
 * items may be users, friendships or likes. Much of the screens' work is asynchronous or posted
 * with a delay, so steps wait on conditions or advance the main looper's clock instead of
 * asserting at once. Several tests end by turning the phone during a load and hold no assertion
 * after it, so those steps only check that the screens survive it.
 */
package com.teltevia.friend;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.teltevia.friend.model.Apply;
import com.teltevia.friend.model.Dislike;
import com.teltevia.friend.model.Like;
import com.teltevia.friend.model.User;
import com.teltevia.friend.model.UserFriend;
import com.teltevia.friend.ui.HomeActivity;
import com.teltevia.friend.ui.HomeFriendLikeFragment;
import com.teltevia.friend.ui.HomeFriendListFragment;
import com.teltevia.friend.ui.HomeMyFragment;
import com.teltevia.friend.ui.MySuggestPageActivity;
import com.teltevia.friend.ui.PopularActivity;
import com.teltevia.friend.ui.ProfileCardActivity;
import com.teltevia.friend.utils.UI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class FriendTest extends AppTest {

    /**
     * A small PNG kept as Base64 text with flag 0, which is Base64.DEFAULT; face writes these
     * bytes for every face file.
     */
    static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0);

    /** Profile fields with a face file, also as the cloud serves it sized to the screen height. */
    /** A face uploaded through the cloud's file service, as the member's own profile edit does. */
    static Map<String, Object> face(String name) throws Exception {
        // The file is named after the member, so two calls with the same name overwrite one local
        // file.
        File f = new File(app().getFilesDir(), name + ".png");
        Files.write(f.toPath(), PNG);
        AVFile file = AVFile.withAbsoluteLocalPath(name + ".png", f.getPath());
        // A one-element array lets the anonymous callback set a flag the enclosing method reads,
        // since the upload finishes off the calling thread.
        boolean[] done = {false};
        file.saveInBackground(new SaveCallback() {
            public void done(AVException e) {
                done[0] = true;
            }
        }, null);
        // Blocks until the callback has run, so getUrl below reads the URL the finished upload
        // assigned.
        waitFor(() -> done[0]);
        // Only face_url is filled; callers pass this map as the last argument of member.
        Map<String, Object> m = new HashMap<>();
        m.put("face_url", file.getUrl());
        return m;
    }

    /**
     * Pairs alternating keys and values: fields("score", 90, "is_single", 0) gives {score=90,
     * is_single=0}. Each key must be a String, and an odd count leaves the last key without a
     * value, so kv[i + 1] throws.
     */
    static Map<String, Object> fields(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Runs delayed posts (the screens wait 0.5 to 1.2 s before loading or opening). */
    static void later() {
        // 1300 ms passes the longest delay, 1.2 s, by 100 ms; the paused main looper's clock moves
        // on and everything that falls due runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
    }

    /**
     * Makes user the current AVUser with password secret1, so the saves that follow run in that
     * member's session.
     */
    static void as(User user) throws Exception {
        AVUser.logIn(user.getUsername(), "secret1");
    }

    /** a asks b to be friends and b agrees, both through the client API. */
    private static void befriend(User a, User b) throws Exception {
        as(a);
        // Status 0 is the open request a makes; b then sets it to 1 in b's own session.
        Apply apply = saved(new Apply(a, b, 0));
        as(b);
        apply.setStatus(1);
        apply.save();
        // Logs out so the test's later sign-in starts with no session.
        AVUser.logOut();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> List<T> fragments(HomeActivity home, Class<T> cls) {
        List<T> out = new ArrayList<>();
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) out.add((T) f);
            List<Fragment> children = f.getChildFragmentManager().getFragments();
            // The null check covers a child manager whose fragment list is null.
            if (children != null) for (Fragment c : children) if (cls.isInstance(c)) out.add((T) c);
        }
        return out;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            // Users map to themselves and friendships to the friend. A Like maps to whichever side
            // is not the signed-in member: Like(me, she) gives she, Like(fan, me) gives fan. Any
            // other item type fails the Like cast.
            User u = o instanceof User ? (User) o : o instanceof UserFriend ? ((UserFriend) o).getFriend()
                    : ((Like) o).getUser().isSelf() ? ((Like) o).getLikeUser() : ((Like) o).getUser();
            out.add(u.getName());
        }
        return out;
    }

    private static void waitNames(ListView list, String... expected) {
        // The rows must equal expected exactly, in count and in order.
        waitFor(() -> names(list).equals(Arrays.asList(expected)));
    }

    /** Scrolls the list to its end the way a finger would, so it asks for more. */
    private static void loadMore(AbsListView list) {
        reachEnd(list);
        ((AbsListView.OnScrollListener) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // After reachEnd the scroll state goes back to idle as when a finger lifts, and later runs
        // the delayed load this posts.
        later();
    }

    /** A finger brings the list's last row into view, which asks for more at once. */
    private static void reachEnd(AbsListView list) {
        // The list's own class must implement OnScrollListener, or this cast throws
        // ClassCastException.
        AbsListView.OnScrollListener l = (AbsListView.OnScrollListener) list;
        int n = list.getAdapter().getCount();
        l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // First visible n - 1, one visible, n in total: with 20 rows that is row 19 of 20, the
        // last.
        l.onScroll(list, n - 1, 1, n);
    }

    /** Taps row i and returns the name of the user on the started profile card. */
    static String openProfile(Activity from, ListView list, int i) {
        // A null view with position and id both i; later then covers the delay before the card
        // opens.
        list.performItemClick(null, i, i);
        later();
        // getNextStartedActivity takes the intent off the shadow's queue, so each started activity
        // is read once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(ProfileCardActivity.class.getName(), intent.getComponent().getClassName());
        return ((User) intent.getParcelableExtra(UI.EXTRA_OBJ1)).getName();
    }

    @Test
    public void browseLikeAndPassSuggestions() throws Exception {
        Map<String, User> women = new HashMap<>();
        // Phones run 13800000020 to 13800000022, because women.size() is read before each put.
        for (String n : new String[]{"甲", "乙", "丙"}) women.put(n, member("1380000002" + women.size(), n, User.Sex.Female, face(n)));
        User me = member("13800000001", "小明", User.Sex.Male, null);
        User fan = member("13800000009", "粉丝", User.Sex.Male, null);
        as(fan);
        // Only 甲 is liked by someone else, so her like line reads 1 and the other two read 0.
        saved(new Like(fan, women.get("甲")));
        AVUser.logOut();
        HomeActivity home = signIn("13800000001");
        // Home's start reloads the suggestions more than once, and each load shows its head: let
        // every load land, and each tap wait until no face is loading, so no tap falls into a reload.
        CountDownLatch loaded = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this countdown runs only after
        // every AsyncTask queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        waitFor(() -> loaded.getCount() == 0);
        View page = home.findViewById(R.id.person).getRootView();
        ImageView face = (ImageView) page.findViewById(R.id.big_face);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // A name not yet seen marks the next suggestion; the same name again means the page
            // has not moved on.
            waitFor(() -> !shown.contains(text(page, R.id.name)) && !text(page, R.id.name).isEmpty()
                    && ImageLoader.getInstance().getLoadingUriForView(face) == null);
            shown.add(text(page, R.id.name));
            assertEquals(app().getString(R.string.like_him, shown.get(i).equals("甲") ? 1 : 0), text(page, R.id.like_him));
            if (i == 0) {
                face.performClick();
                assertEquals(shown.get(0), ((User) shadowOf(home).getNextStartedActivity().getParcelableExtra(UI.EXTRA_OBJ1)).getName());
                // liked already from another device: the duplicate (137) counts as done
                saved(new Like(me, women.get(shown.get(0))));
            }
            // Tap 0 likes, tap 1 passes, tap 2 likes: two likes and one pass are expected.
            page.findViewById(i == 1 ? R.id.dislike : R.id.like).performClick();
        }
        // Child 1 of the switcher is the view left once the three suggestions are used up.
        waitFor(() -> ((ViewSwitcher) page.findViewById(R.id.switcher)).getDisplayedChild() == 1);
        // Two, not three: the like saved directly for the first woman and her tapped like leave
        // one row between them, and the third woman's is the other.
        assertEquals(2, AVObject.getQuery(Like.class).whereEqualTo("user", me).count());
        assertEquals(shown.get(1), AVObject.getQuery(Dislike.class).include("dislike_user").find().get(0).getAVUser("dislike_user", User.class).getName());
        page.findViewById(R.id.like).performClick();
        assertEquals(app().getString(R.string.crop__wait), ShadowToast.getTextOfLatestToast());
        // Home created again suggests none of them: liked and passed people leave the list.
        View again = Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.switcher);
        waitFor(() -> ((ViewSwitcher) again).getDisplayedChild() == 1);
        page.findViewById(R.id.check_ilike).performClick();
        idle();
        // After check_ilike, each like fragment is visible exactly when it is the I-like list.
        for (HomeFriendLikeFragment f : fragments(home, HomeFriendLikeFragment.class)) assertEquals(f.isILike(), f.isVisible());
    }

    @Test
    public void friendListFiltersPagesAndRefreshes() throws Exception {
        User me = member("13800000001", "小明", User.Sex.Male, null);
        befriend(member("13800000002", "单身汉", User.Sex.Male, null), me);
        befriend(member("13800000003", "已婚", User.Sex.Female, fields("is_single", 0)), me);
        // Twenty more friends, phones 13800000010 to 13800000029, befriended after the two above.
        for (int i = 10; i < 30; i++) befriend(member("138000000" + i, "友" + i, User.Sex.Female, null), me);
        HomeActivity home = signIn("13800000001");
        shadowOf(home).clickMenuItem(R.id.friend_list);
        HomeFriendListFragment fragment = fragments(home, HomeFriendListFragment.class).get(0);
        ListView list = (ListView) fragment.getView().findViewById(R.id.listview_more);
        // Rows come in reverse order of befriending, 20 to a page, so the last one made, 友29,
        // leads.
        waitFor(() -> names(list).size() == 20);
        assertEquals("友29", names(list).get(0));
        loadMore(list);
        waitFor(() -> names(list).size() == 22);
        // Rows 19 to 21 hold 友10, the first of the twenty, then 已婚 and 单身汉, who were befriended
        // before them.
        assertEquals(Arrays.asList("友10", "已婚", "单身汉"), names(list).subList(19, 22));
        fragment.onRefresh();
        later();
        // The refresh drops the second page and shows 20 rows again.
        waitFor(() -> names(list).size() == 20);
        shadowOf(home).clickMenuItem(R.id.filter_single_male);
        // Of the 22 friends only 单身汉 is a single man: every 友 row and 已婚 are women, and 已婚 has
        // is_single 0.
        waitNames(list, "单身汉");
        assertEquals("单身汉", openProfile(home, list, 0));
        // the end of the list reached and a pull to refresh, then the phone turned within 0.5 s
        reachEnd(list);
        fragment.onRefresh();
        home.recreate();
        idle();
        // No assertion follows: the steps pass as long as nothing throws while the delayed work
        // runs against the recreated activity.
        later();
    }

    @Test
    public void likeListsBothWays() throws Exception {
        User me = member("13800000001", "小明", User.Sex.Male, null);
        User she = member("13800000002", "她", User.Sex.Female, null);
        User fan = member("13800000003", "粉丝", User.Sex.Female, null);
        as(fan);
        // Each like is saved in the liker's session, so each list ends up with exactly one row.
        saved(new Like(fan, me));
        as(me);
        saved(new Like(me, she));
        AVUser.logOut();
        HomeActivity home = signIn("13800000001");
        for (HomeFriendLikeFragment f : fragments(home, HomeFriendLikeFragment.class)) {
            // Each fragment is brought up through its own menu item before its list is read.
            shadowOf(home).clickMenuItem(f.isILike() ? R.id.friend_i_like : R.id.friend_like_me);
            ListView list = (ListView) f.getView().findViewById(R.id.listview_more);
            String other = f.isILike() ? "她" : "粉丝";
            waitNames(list, other);
            assertEquals(other, openProfile(home, list, 0));
        }
    }

    @Test
    public void mySuggestionCardCountsLikes() throws Exception {
        User me = member("13800000001", "小明", User.Sex.Male, face("me"));
        // Two fans, phones 13800000002 and 13800000003, each like me, so the card's like line
        // reads 2.
        for (int i = 2; i < 4; i++) {
            User fan = member("1380000000" + i, "粉丝" + i, User.Sex.Female, null);
            as(fan);
            saved(new Like(fan, me));
        }
        AVUser.logOut();
        HomeActivity home = signIn("13800000001");
        home.findViewById(R.id.tab_my).performClick();
        idle();
        // The face on the My tab opens the member's own suggestion card.
        fragments(home, HomeMyFragment.class).get(0).getView().findViewById(R.id.face).performClick();
        MySuggestPageActivity page = next(home, MySuggestPageActivity.class);
        waitFor(() -> page.findViewById(R.id.person).getVisibility() == View.VISIBLE);
        assertEquals("小明", text(page.getWindow().getDecorView(), R.id.name));
        assertEquals(page.getString(R.string.like_him, 2), text(page.getWindow().getDecorView(), R.id.like_him));
    }

    @Test
    public void popularityRankingLoadsMoreWithoutRepeats() throws Exception {
        // Women by score: 大姐 at 80 and 二姐 at 50 are expected; 有主 with is_single 0 and 未完善 with
        // status 1 stay out despite higher scores.
        member("13800000002", "二姐", User.Sex.Female, fields("score", 50));
        member("13800000003", "大姐", User.Sex.Female, fields("score", 80));
        member("13800000004", "有主", User.Sex.Female, fields("score", 90, "is_single", 0));
        member("13800000005", "未完善", User.Sex.Female, fields("score", 95, "status", 1));
        member("13800000006", "大哥", User.Sex.Male, fields("score", 99));
        member("13800000001", "小明", User.Sex.Male, null);
        HomeActivity home = signIn("13800000001");
        home.findViewById(R.id.tab_discovery).performClick();
        idle();
        home.findViewById(R.id.popular).performClick();
        PopularActivity popular = next(home, PopularActivity.class);
        ListView list = (ListView) popular.findViewById(R.id.listview_more);
        // Highest score first.
        waitNames(list, "大姐", "二姐");
        loadMore(list);
        // Loading more finds nothing new: once the loader stops the list still holds the same two,
        // with no row repeated.
        waitFor(() -> !popular.getSupportLoaderManager().hasRunningLoaders());
        assertEquals(Arrays.asList("大姐", "二姐"), names(list));
        // Item 1 switches to the men: 大哥 at 99, then 小明 with no score set.
        popular.onNavigationItemSelected(1, 1);
        waitNames(list, "大哥", "小明");
        assertEquals("大哥", openProfile(popular, list, 0));
        // a pull to refresh, and the end of the list reached while the fresh first page loads
        popular.onRefresh();
        while (!popular.getSupportLoaderManager().hasRunningLoaders()) shadowOf(Looper.getMainLooper()).runOneTask();
        // The loop above stops as soon as the refresh's loader starts, so this end-of-list request
        // lands while the first page reloads.
        reachEnd(list);
        waitFor(() -> !popular.getSupportLoaderManager().hasRunningLoaders());
        later();
        // A second wait catches loads started by the posts that later let fall due.
        waitFor(() -> !popular.getSupportLoaderManager().hasRunningLoaders());
        assertEquals(Arrays.asList("大哥", "小明"), names(list));
    }

    /** Like and pass wait for the next face to load; leaving while it loads is safe. */
    @Test
    public void tapsWhileTheNextFaceLoads() throws Exception {
        member("13800000021", "甲", User.Sex.Female, face("甲"));
        member("13800000022", "乙", User.Sex.Female, face("乙"));
        User me = member("13800000001", "小明", User.Sex.Male, null);
        HomeActivity home = signIn("13800000001");
        CountDownLatch loaded = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        waitFor(() -> loaded.getCount() == 0);
        View page = home.findViewById(R.id.person).getRootView();
        ImageView face = (ImageView) page.findViewById(R.id.big_face);
        // Waits until the first suggestion's name shows and its face has finished loading.
        waitFor(() -> !text(page, R.id.name).isEmpty() && ImageLoader.getInstance().getLoadingUriForView(face) == null);
        // a slow network: the next face stays loading
        ImageLoader.getInstance().pause();
        page.findViewById(R.id.like).performClick();
        // The like moves to the next woman, whose face now stays loading while the loader is
        // paused.
        waitFor(() -> ImageLoader.getInstance().getLoadingUriForView(face) != null);
        page.findViewById(R.id.like).performClick();
        // A like during that load only shows the wait toast; the single Like row shows it wrote
        // nothing more.
        assertEquals(app().getString(R.string.crop__wait), ShadowToast.getTextOfLatestToast());
        assertEquals(1, AVObject.getQuery(Like.class).whereEqualTo("user", me).count());
        // the phone turned before the face lands
        home.recreate();
        idle();
        ImageLoader.getInstance().resume();
        // After resume the pending load finishes; the step passes as long as nothing throws
        // against the recreated screen.
        waitFor(() -> ImageLoader.getInstance().getLoadingUriForView(face) == null);
    }

    /** A like list left while it loads: back to a list that is not stuck, and a turn after a pull. */
    @Test
    public void likeListLeftWhileLoading() throws Exception {
        User me = member("13800000001", "小明", User.Sex.Male, null);
        User she = member("13800000002", "她", User.Sex.Female, null);
        as(me);
        saved(new Like(me, she));
        AVUser.logOut();
        signIn("13800000001");
        // A second HomeActivity driven by a controller, so the test can walk it through its
        // lifecycle.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        HomeActivity home = controller.get();
        HomeFriendLikeFragment iLike = fragments(home, HomeFriendLikeFragment.class).get(0);
        // Either like fragment may come first, so the I-like one is picked by isILike.
        if (!iLike.isILike()) iLike = fragments(home, HomeFriendLikeFragment.class).get(1);
        View swipe = iLike.getView().findViewById(R.id.swipe_refresh);
        shadowOf(home).clickMenuItem(R.id.friend_i_like);
        // Leaving and coming back: pause, stop, restart, start and resume while the list's load
        // may still run.
        controller.pause().stop().restart().start().resume();
        waitFor(() -> !home.getSupportLoaderManager().hasRunningLoaders());
        // The swipe spinner must be off once no loader runs.
        assertFalse(((SwipeRefreshLayout) swipe).isRefreshing());
        iLike.onRefresh();
        later();
        ListView list = (ListView) iLike.getView().findViewById(R.id.listview_more);
        waitNames(list, "她");
        // the end of the list reached and a pull to refresh, then the phone turned within 0.5 s
        reachEnd(list);
        iLike.onRefresh();
        home.recreate();
        idle();
        later();
    }
}
