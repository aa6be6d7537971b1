/*
 * Base class for the Robolectric app tests. Its static helpers create backend data the way other
 * users' clients would, drive the main looper, and walk from one activity to the one it started.
 * All helpers share the main looper: waitFor and idle drain it, and next consumes the latest
 * started intent. A caller must therefore peek, not get, an intent it wants next() to open.
 */
package com.teltevia.friend;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SignUpCallback;
import com.teltevia.friend.model.User;
import com.teltevia.friend.ui.HomeActivity;
import com.teltevia.friend.ui.SigninActivity;
import com.teltevia.friend.ui.StartActivity;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the app's tests: data put in as other users or operators would, and the start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** Runs the main looper until the condition holds (loaders and uploads work on real threads). */
    public static void waitFor(Callable<Boolean> condition) {
        // Ten-second limit. The condition is checked before each pass, so one that already holds
        // returns without sleeping.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) fail("timed out");
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
        } catch (Exception e) {
            // Exceptions from the condition or the sleep are rethrown as AssertionError. The
            // timeout's own AssertionError is an Error, so it passes straight through this catch.
            throw new AssertionError(e);
        }
        // One more drain, so work posted by whatever made the condition true also runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Another member signing up through the client API; fields are then saved as their profile. */
    public static User member(String phone, String name, User.Sex sex, Map<String, Object> fields) throws Exception {
        final User user = new User();
        user.setUsername(phone);
        user.setPassword("secret1");
        user.setName(name);
        user.setSex(sex);
        // Each member gets these defaults; the extra fields are put after them.
        user.setIsSingle(User.Single.YES);
        user.setStatus(User.Status.PERFECT);
        if (fields != null) for (Map.Entry<String, Object> e : fields.entrySet()) user.put(e.getKey(), e.getValue());
        // One-element arrays let the anonymous callback hand back its result, since captured
        // locals must be effectively final.
        final AVException[] error = {null};
        final boolean[] done = {false};
        user.signUpInBackground(new SignUpCallback() {
            public void done(AVException e) {
                error[0] = e;
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
        if (error[0] != null) throw error[0];
        // Logs out so the new account is not left as the current user.
        AVUser.logOut();
        return user;
    }

    public static <T extends AVObject> T saved(T object) throws Exception {
        object.save();
        return object;
    }

    /** The launcher, through the sign-in screen, to Home. */
    public static HomeActivity signIn(String phone) {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        idle();
        start.findViewById(R.id.signin).performClick();
        SigninActivity signin = next(start, SigninActivity.class);
        ((EditText) signin.findViewById(R.id.phone)).setText(phone);
        ((EditText) signin.findViewById(R.id.password)).setText("secret1");
        signin.findViewById(R.id.signin).performClick();
        // The login completes asynchronously; peek leaves the intent in place for next() below.
        waitFor(() -> shadowOf(signin).peekNextStartedActivity() != null);
        return next(signin, HomeActivity.class);
    }

    /** The activity that `from` started, created through its lifecycle. */
    public static <T extends Activity> T next(Activity from, Class<T> clazz) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        // Fails when a different activity class was started.
        assertEquals(clazz.getName(), intent.getComponent().getClassName());
        // Builds the activity from the exact started intent, so it receives the extras the app
        // sent.
        T activity = Robolectric.buildActivity(clazz, intent).setup().get();
        idle();
        return activity;
    }

    public static View view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    public static android.content.Context app() {
        return RuntimeEnvironment.getApplication();
    }
}
