/*
 * Helpers for the profile and matching tests. They seed members with extra fields, and they make
 * friendships by signing in as each side of an Apply in turn. Home is driven through its whole
 * fragment tree to reach a profile card: fragments gathers every fragment, page returns the first
 * matching view that is not an empty AdapterView, and card waits on page before clicking the first
 * row. The other helpers read text, toasts, strings and server rows, fill the confirm dialog, pick
 * a share platform and write small PNG files for uploaded photos.
 */
package com.teltevia.friend;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.teltevia.friend.model.*;
import com.teltevia.friend.ui.*;
import com.teltevia.friend.wxapi.WXEntryActivity;

import net.evrivio.sns.SNSType;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Steps of the matching and profile tests. */
abstract class ProfileSteps extends AppTest {

    /**
     * The four members that members() sets; they stay null until it runs, so card-based steps need
     * members() first.
     */
    User me, red, gang, lan;

    /** 小明 (who signs in), 小红, 小刚 and 小兰, none friends yet. */
    void members() throws Exception {
        // Only the first member gets a city, and the last member gets no extra fields at all (null
        // instead of a map).
        me = member("13800000001", "小明", User.Sex.Male, fields("score", 10, "job", "工程师", "city", "北京"));
        red = member("13800000002", "小红", User.Sex.Female, fields("score", 20, "job", "设计师"));
        gang = member("13800000003", "小刚", User.Sex.Male, fields("score", 5));
        lan = member("13800000004", "小兰", User.Sex.Female, null);
    }

    /**
     * Turns alternating key/value arguments into a map, so fields("score", 5) gives {score=5}. An
     * odd count reads past the end and throws ArrayIndexOutOfBoundsException, and a non-String key
     * throws ClassCastException.
     */
    private static Map<String, Object> fields(Object... pairs) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    /** One user asks, the other agrees: the server then writes both UserFriend rows. */
    static void befriend(User a, User b) throws Exception {
        // The sign-in before each save sets who makes that change: a saves the request with status
        // 0, then b saves status 1.
        AVUser.logIn(a.getUsername(), "secret1");
        Apply apply = saved(new Apply(a, b, 0));
        AVUser.logIn(b.getUsername(), "secret1");
        apply.setStatus(1);
        apply.save();
        // Ends with no signed-in user, so the test's own sign-in starts clean.
        AVUser.logOut();
    }

    /**
     * Depth-first: each non-null fragment is added before its children, so a parent is searched
     * before the fragments nested in it. Null entries in a manager's list are skipped.
     */
    private static void fragments(List<Fragment> from, List<Fragment> all) {
        if (from != null) for (Fragment f : from) {
            if (f != null) {
                all.add(f);
                fragments(f.getChildFragmentManager().getFragments(), all);
            }
        }
    }

    /** The view with the id (a non-empty list) in a Home fragment of the class, or null. */
    static View page(HomeActivity home, Class<?> cls, int id) {
        List<Fragment> all = new ArrayList<>();
        fragments(home.getSupportFragmentManager().getFragments(), all);
        for (Fragment f : all) {
            View v = cls.isInstance(f) ? f.getView().findViewById(id) : null;
            // Only fragments of the given class are searched, and an AdapterView with no rows is
            // passed over, so a list that is still loading counts as not found.
            if (v != null && !(v instanceof AdapterView && ((AdapterView<?>) v).getCount() == 0)) return v;
        }
        return null;
    }

    /** Home -> a friend sub-tab (menu item) -> the card of its first row, the named user. */
    static ProfileCardActivity card(HomeActivity home, int menu, Class<?> cls, String name) {
        shadowOf(home).clickMenuItem(menu);
        // The list is looked up again after the wait because page returns null until the list has
        // rows.
        waitFor(() -> page(home, cls, R.id.listview_more) != null);
        ((AdapterView<?>) page(home, cls, R.id.listview_more)).performItemClick(null, 0, 0);
        ProfileCardActivity card = next(home, ProfileCardActivity.class);
        assertEquals(name, card.getSupportActionBar().getTitle());
        return card;
    }

    /** Signs in -> friend list -> the newest friend's card. */
    static ProfileCardActivity friendCard(String name) {
        // Uses the first seeded member's phone, so members() and any friendships must be set up
        // before this call.
        return card(signIn("13800000001"), R.id.friend_list, HomeFriendListFragment.class, name);
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static <T extends AVObject> List<T> rows(Class<T> cls) throws Exception {
        return AVObject.getQuery(cls).find();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String string(int id) {
        return app().getString(id);
    }

    /** Types into the confirm dialog and taps yes. */
    static void confirm(String message) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.request_msg)).setText(message);
        d.findViewById(R.id.yes).performClick();
        idle();
    }

    /** Picks a platform in the quick-share dialog; the WeChat stand-in answers via WXEntryActivity. */
    static void pick(SNSType type) {
        // Every grid item equal to type is clicked; comparing with == is enough for an enum
        // constant. The activity started in reply is then built through setup so its answer is
        // handled before idle.
        AdapterView<?> grid = (AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(R.id.platforms);
        for (int i = 0; i < grid.getCount(); i++) {
            if (grid.getItemAtPosition(i) == type) grid.performItemClick(null, i, 0);
        }
        Intent wx = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(WXEntryActivity.class, wx).setup();
        idle();
    }

    static File image(File f) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A 4x4 blank ARGB bitmap compressed as PNG gives a real, tiny image file. The parent
            // folders are made first so the write does not fail on a missing directory.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** A photo the user uploaded earlier. */
    static UserPhoto photo(User user, boolean face) throws Exception {
        // nanoTime in the file name keeps each photo file distinct within a run.
        File f = image(new File(app().getFilesDir(), System.nanoTime() + ".png"));
        return saved(new UserPhoto(user, AVFile.withAbsoluteLocalPath(f.getName(), f.getPath()), face));
    }
}
