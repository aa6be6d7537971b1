/*
 * Robolectric tests of the home screen: tab and action-bar switching, the work done on entering
 * home, and the prompt for an incomplete profile. Each test creates a member, sets up server rows
 * or device state, signs in, then reads which fragment shows, which toasts and dialogs appeared
 * and what was stored. shown finds the single visible fragment of a manager and fails if there are
 * two.
 */
package com.teltevia.friend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVUser;
import com.teltevia.friend.model.User;
import com.teltevia.friend.model.Version;
import com.teltevia.friend.ui.EditProfileActivity;
import com.teltevia.friend.ui.HomeActivity;
import com.teltevia.friend.ui.HomeDiscoveryFragment;
import com.teltevia.friend.ui.HomeFriendFragment;
import com.teltevia.friend.ui.HomeFriendListFragment;
import com.teltevia.friend.ui.HomeMessageFragment;
import com.teltevia.friend.ui.HomeMyFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTest {

    @Test
    public void tabsSwitchFragments() throws Exception {
        member("13800000001", "小明", User.Sex.Male, null);
        HomeActivity home = signIn("13800000001");
        FragmentManager fm = home.getSupportFragmentManager();
        assertEquals(HomeFriendFragment.class, shown(fm).getClass());
        // tabs and fragments pair by index; the last tab returns to the friend fragment shown at
        // start.
        int[] tabs = {R.id.tab_message, R.id.tab_discovery, R.id.tab_my, R.id.tab_friend};
        Class<?>[] fragments = {HomeMessageFragment.class, HomeDiscoveryFragment.class, HomeMyFragment.class,
                HomeFriendFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            view(home, tabs[i]).performClick();
            idle();
            assertEquals(fragments[i], shown(fm).getClass());
        }
        // Navigation item 1 shows the friend list inside the friend fragment's child manager.
        home.getSupportActionBar().setSelectedNavigationItem(1);
        idle();
        assertEquals(HomeFriendListFragment.class, shown(shown(fm).getChildFragmentManager()).getClass());
    }

    /** Score toast, the update dialog from the operator's Version row, and the location saved. */
    @Test
    public void enteringHomeDoesTheStartUpWork() throws Exception {
        User me = member("13800000001", "小明", User.Sex.Male, Collections.<String, Object>singletonMap("score", 55));
        // The local score is 40 and the server's 55, so the toast reports a rise of 15 and the
        // local value becomes 55.
        AppConfig.setUserScore(40);
        Version version = new Version();
        version.setOs("android");
        // One above the installed versionCode, so the row counts as newer and the update dialog
        // shows its content.
        version.setVersion(AppConfig.getPackageInfo().versionCode + 1);
        version.setContent("修复了一些问题");
        version.setUrl("http://example.com/friend.apk");
        saved(version);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2);
        fix.setLongitude(121.5);
        // A last known GPS fix, which entering home stores as the member's location.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        signIn("13800000001");
        assertTrue(ShadowToast.showedToast(app().getString(R.string.score_top, 15)));
        assertEquals(55, AppConfig.getUserScore());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("修复了一些问题", shadowOf(dialog).getMessage());
        AVGeoPoint at = AVUser.getUserQuery(User.class).get(me.getObjectId()).getLocation();
        assertEquals(31.2, at.getLatitude(), 1e-9);
        assertEquals(121.5, at.getLongitude(), 1e-9);
    }

    @Test
    public void incompleteProfileIsAskedFor() throws Exception {
        member("13800000001", "小明", User.Sex.Male,
                Collections.<String, Object>singletonMap("status", User.Status.NOT_PERFECT.value()));
        HomeActivity home = signIn("13800000001");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Yes closes the prompt and opens the profile editor.
        dialog.findViewById(R.id.yes).performClick();
        assertFalse(dialog.isShowing());
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), intent.getComponent().getClassName());
    }

    /** The one fragment of fm that is not hidden. */
    private static Fragment shown(FragmentManager fm) {
        // Null when every fragment is hidden; assertNull fails as soon as a second unhidden
        // fragment turns up.
        Fragment shown = null;
        for (Fragment f : fm.getFragments()) {
            if (f != null && !f.isHidden()) {
                assertNull(shown);
                shown = f;
            }
        }
        return shown;
    }
}
