/*
 * Robolectric tests of the account screens, driven through the UI. They cover sign-in from the
 * start screen, a wrong password, automatic sign-in from stored credentials and how a failed one
 * is reset, the multi-screen sign-up, changing the password, and sign-out clearing the stored
 * state. Members are first created in the backend with member(), which always uses the password
 * secret1. Each step moves on with next(), which asserts the class of the activity just started
 * and builds it.
 */
package com.teltevia.friend;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.avos.avoscloud.AVUser;
import com.teltevia.friend.model.Post;
import com.teltevia.friend.model.Topic;
import com.teltevia.friend.model.User;
import com.teltevia.friend.ui.ChooseSexActivity;
import com.teltevia.friend.ui.ChooseSingleActivity;
import com.teltevia.friend.ui.EditPasswordActivity;
import com.teltevia.friend.ui.HomeActivity;
import com.teltevia.friend.ui.SettingActivity;
import com.teltevia.friend.ui.SigninActivity;
import com.teltevia.friend.ui.SignupActivity;
import com.teltevia.friend.ui.SignupSuccessActivity;
import com.teltevia.friend.ui.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {

    @Test
    public void signInOpensHome() throws Exception {
        // member() signs the account up and logs out again, so the test begins with no current
        // user.
        member("13800000001", "小明", User.Sex.Male, null);
        HomeActivity home = signIn("13800000001");
        assertNotNull(home);
        assertEquals("13800000001", User.getCurrentUser().getUsername());
        // Signing in through the form also stores the username in AppConfig; storedSignInOpensHome
        // relies on that store to sign in without the form.
        assertEquals("13800000001", AppConfig.getUsername());
    }

    @Test
    public void wrongPasswordIsShown() throws Exception {
        member("13800000001", "小明", User.Sex.Male, null);
        StartActivity start = start();
        view(start, R.id.signin).performClick();
        SigninActivity signin = next(start, SigninActivity.class);
        type(signin, R.id.phone, "13800000001");
        type(signin, R.id.password, "wrong12");
        view(signin, R.id.signin).performClick();
        // Drains the looper so the failed login's toast is posted before the assertion.
        idle();
        assertEquals(app().getString(R.string.avex_USERNAME_PASSWORD_MISMATCH), ShadowToast.getTextOfLatestToast());
        // The sign-in screen stays open: nothing, Home included, was started.
        assertNull(shadowOf(signin).getNextStartedActivity());
    }

    @Test
    public void storedSignInOpensHome() throws Exception {
        member("13800000001", "小明", User.Sex.Male, null);
        AppConfig.setUsername("13800000001");
        AppConfig.setPassword("secret1");
        StartActivity start = start();
        // With stored credentials StartActivity signs in by itself on a background thread, so
        // waitFor polls until an activity is started. peek rather than get leaves the intent for
        // next() to consume.
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        next(start, HomeActivity.class);
        assertEquals("13800000001", User.getCurrentUser().getUsername());
        // Start finishes itself after handing over to Home.
        assertTrue(start.isFinishing());
    }

    /** 210 (wrong password) and 211 (unknown user) forget the stored sign-in. */
    @Test
    public void failedStoredSignInIsForgotten() throws Exception {
        member("13800000001", "小明", User.Sex.Male, null);
        // The first number has an account but changed1 is the wrong password for it; the second
        // number has no account. Each run therefore covers one of the two failures.
        for (String phone : new String[]{"13800000001", "13800000009"}) {
            AppConfig.setUsername(phone);
            AppConfig.setPassword("changed1");
            StartActivity start = start();
            assertEquals(View.VISIBLE, view(start, R.id.buttons).getVisibility());
            assertNull(shadowOf(start).getNextStartedActivity());
            // A forgotten value reads back as the empty string, not null.
            assertEquals("", AppConfig.getUsername());
            assertEquals("", AppConfig.getPassword());
        }
    }

    @Test
    public void signUpThroughTheScreens() throws Exception {
        StartActivity start = start();
        view(start, R.id.signup).performClick();
        ChooseSexActivity sex = next(start, ChooseSexActivity.class);
        view(sex, R.id.female).performClick();
        ChooseSingleActivity single = next(sex, ChooseSingleActivity.class);
        view(single, R.id.single).performClick();
        SignupActivity signup = next(single, SignupActivity.class);
        type(signup, R.id.phone, "13800000002");
        type(signup, R.id.password, "secret1");
        ((CheckBox) view(signup, R.id.read_contacts)).setChecked(true);
        view(signup, R.id.sure).performClick();
        // The first submit has no name: the name field gets the name_required error and no screen
        // opens.
        assertEquals(app().getString(R.string.name_required), ((EditText) view(signup, R.id.name)).getError());
        assertNull(shadowOf(signup).getNextStartedActivity());

        type(signup, R.id.name, "小红");
        view(signup, R.id.sure).performClick();
        // Sign-up completes asynchronously; wait until the success screen has been started.
        waitFor(() -> shadowOf(signup).peekNextStartedActivity() != null);
        SignupSuccessActivity success = next(signup, SignupSuccessActivity.class);
        view(success, R.id.go_home).performClick();
        next(success, HomeActivity.class);
        // Fetches the user from the backend by id, so the assertions check what sign-up saved and
        // not the local object.
        User me = AVUser.getUserQuery(User.class).get(User.getCurrentUser().getObjectId());
        assertEquals("13800000002", me.getUsername());
        assertEquals("小红", me.getName());
        assertEquals(User.Sex.Female, me.getSex());
        assertEquals(User.Single.YES, me.isSingle());
    }

    @Test
    public void changePassword() throws Exception {
        member("13800000001", "小明", User.Sex.Male, null);
        SettingActivity setting = setting(signIn("13800000001"));
        view(setting, R.id.password).performClick();
        EditPasswordActivity edit = next(setting, EditPasswordActivity.class);
        type(edit, R.id.old_password, "secret1");
        type(edit, R.id.new_password, "secret2");
        // The confirmation differs from the new password, so the form puts an error on
        // new_password and stays open.
        type(edit, R.id.confirm_password, "secret3");
        view(edit, R.id.sure).performClick();
        assertNotNull(((EditText) view(edit, R.id.new_password)).getError());

        type(edit, R.id.confirm_password, "secret2");
        view(edit, R.id.sure).performClick();
        idle();
        assertTrue(edit.isFinishing());
        assertEquals(app().getString(R.string.edit_password_success), ShadowToast.getTextOfLatestToast());
        // A fresh login with the new password shows that the change reached the backend.
        assertEquals("13800000001", AVUser.logIn("13800000001", "secret2").getUsername());
        // The next start signs in again with the new password.
        StartActivity again = start();
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        next(again, HomeActivity.class);
    }

    @Test
    public void signOutReturnsToStart() throws Exception {
        member("13800000001", "小明", User.Sex.Male, null);
        HomeActivity home = signIn("13800000001");
        Topic topic = saved(new Topic());
        Post post = new Post();
        post.setTopic(topic);
        // Fills each piece of per-user state in AppConfig: the topic last date keyed by the post's
        // topic, and the apply, match and say-hi times. The assertions below can then show that
        // sign-out clears every one.
        AppConfig.setTopicLastDate(saved(post));
        AppConfig.setLastApply(new Date());
        AppConfig.setLastMatch(new Date());
        AppConfig.setLastSayHi(new Date());

        SettingActivity setting = setting(home);
        view(setting, R.id.signout).performClick();
        // Sign-out lands on the start screen with its sign-in and sign-up buttons showing.
        StartActivity start = next(setting, StartActivity.class);
        assertEquals(View.VISIBLE, view(start, R.id.buttons).getVisibility());
        assertNull(User.getCurrentUser());
        assertEquals("", AppConfig.getUsername());
        assertEquals("", AppConfig.getPassword());
        assertNull(AppConfig.getLastApply());
        assertNull(AppConfig.getLastMatch());
        assertNull(AppConfig.getLastSayHi());
        assertNull(AppConfig.getTopicLastDate(topic.getObjectId()));
    }

    /**
     * Runs the start screen through its full lifecycle, then drains the main looper so its first
     * posted work has run.
     */
    private static StartActivity start() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        idle();
        return start;
    }

    /** Home -> My tab -> menu setting. */
    private static SettingActivity setting(HomeActivity home) {
        view(home, R.id.tab_my).performClick();
        idle();
        shadowOf(home).clickMenuItem(R.id.setting);
        return next(home, SettingActivity.class);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) view(activity, id)).setText(text);
    }
}
