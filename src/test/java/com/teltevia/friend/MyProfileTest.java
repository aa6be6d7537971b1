/*
 * Robolectric tests walk through the My tab, the profile editor and the impression editor, then
 * check what ends up in the saved User, UserPhoto and UserTag rows. editProfile, addPhoto and
 * pickBirthday are steps shared by the tests. editProfile comes first and opens
 * EditProfileActivity. addPhoto then answers the album-pick and crop intents the editor starts,
 * and pickBirthday answers the date picker that the age field opens. myTabLeftWhileRanking holds
 * AsyncTask's serial executor with a latch, so that background work is ordered around an activity
 * recreate.
 */
package com.teltevia.friend;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.teltevia.friend.model.*;
import com.teltevia.friend.ui.*;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.function.IntFunction;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** PROF-6..9: impressions and evaluations, the My tab and its rank, editing the profile and album. */
public class MyProfileTest extends ProfileSteps {

    /** Home -> My tab -> edit. */
    private static EditProfileActivity editProfile(HomeActivity home) {
        view(home, R.id.tab_my).performClick();
        // Lets the My page be built before page() looks up its edit button.
        idle();
        page(home, HomeMyFragment.class, R.id.edit).performClick();
        return next(home, EditProfileActivity.class);
    }

    /** add_photo -> album -> a picked image -> the crop app writes its output; returns that file. */
    private static File addPhoto(EditProfileActivity edit) throws Exception {
        view(edit, R.id.add_photo).performClick();
        // Item 1 of the photo-source dialog is the album choice. The editor then starts a pick
        // intent, whose result is faked with a file made here.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(edit).getNextStartedActivity();
        File picked = image(new File(app().getFilesDir(), "picked.png"));
        // The picked file's Uri goes back as the result data, and the editor answers with a crop
        // request.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(edit).getNextStartedActivity();
        // The crop request wraps the real crop intent under EXTRA_INTENT, as a chooser does. Its
        // output extra names the path where the cropped file must be written.
        Uri out = ((Intent) crop.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra("output");
        // Acting as the crop app, the test writes an image to that path itself and returns a
        // result with no data. The editor must therefore read the file at the output Uri, not the
        // result intent.
        File cropped = image(new File(out.getPath()));
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, null);
        return cropped;
    }

    /** Picks 15 May 1990 in the open date picker (its months are 0-based). */
    private static void pickBirthday() {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 4 is May, so the profile saves 1990-05-15, as editProfileAndAlbum checks.
        picker.updateDate(1990, 4, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void writeAnImpressionAndReadEvaluations() throws Exception {
        members();
        befriend(me, red);
        // The second member writes about the third, so this is red's impression of me, which the
        // My tab lists at the end.
        saved(new UserTag("小明是个很热心肠的好朋友", red, me, true));
        HomeActivity home = signIn("13800000001");
        ProfileCardActivity card = card(home, R.id.friend_list, HomeFriendListFragment.class, "小红");
        view(card, R.id.relationship).performClick();
        EditTagActivity tag = next(card, EditTagActivity.class);
        ((EditText) view(tag, R.id.long_tag)).setText("小红做事认真又很细心");
        shadowOf(tag).clickMenuItem(R.id.sure);
        waitFor(tag::isFinishing);
        // My impression is the second UserTag row, after the one saved above, and it points at
        // red.
        assertEquals(red.getObjectId(), rows(UserTag.class).get(1).getFriendObj().getObjectId());
        waitFor(() -> "小红做事认真又很细心".equals(text(view(card, R.id.friend_evaluate))));

        // red's evaluations list holds only my impression, so its single row opens my own card.
        // That card's title and count reflect the one impression about me.
        view(card, R.id.more_evaluate).performClick();
        FriendEvaluateActivity evaluations = next(card, FriendEvaluateActivity.class);
        AdapterView<?> list = (AdapterView<?>) view(evaluations, R.id.listview);
        waitFor(() -> list.getCount() == 1);
        list.performItemClick(null, 0, 0);
        ProfileCardActivity author = next(evaluations, ProfileCardActivity.class);
        assertEquals("小明", author.getSupportActionBar().getTitle());
        assertEquals(string(R.string.my_evaluate) + "(1)", text(view(author, R.id.evaluate_title)));

        // On the My tab, the evaluations page lists the impressions about me, here red's.
        view(home, R.id.tab_my).performClick();
        waitFor(() -> page(home, HomeMyEvaluateFragment.class, R.id.listview) != null);
        AdapterView<?> mine = (AdapterView<?>) page(home, HomeMyEvaluateFragment.class, R.id.listview);
        assertEquals("小明是个很热心肠的好朋友", ((UserTag) mine.getItemAtPosition(0)).getName());
    }

    @Test
    public void myTabShowsRank() throws Exception {
        members();
        HomeActivity home = signIn("13800000001");
        view(home, R.id.tab_my).performClick();
        idle();
        // page() looks each view up inside HomeMyFragment, so the rank and profile fields are read
        // from the My page.
        IntFunction<View> my = id -> page(home, HomeMyFragment.class, id);
        waitFor(() -> "2".equals(text(my.apply(R.id.my_ranking_no))));
        assertEquals(app().getString(R.string.my_ranking_str2, 50), text(my.apply(R.id.my_ranking_rate)));
        assertEquals("工程师", text(my.apply(R.id.job)));
        // The company field is hidden while it has no text; editProfileAndAlbum shows it turning
        // visible once a company is entered.
        assertEquals(View.GONE, my.apply(R.id.company).getVisibility());
        my.apply(R.id.explain).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void editProfileAndAlbum() throws Exception {
        members();
        // me starts with a face photo, old, which must no longer be the face after saving.
        UserPhoto old = photo(me, true);
        HomeActivity home = signIn("13800000001");
        EditProfileActivity edit = editProfile(home);
        ViewGroup album = (ViewGroup) view(edit, R.id.album);
        // Before any photo is added, the album already shows two children.
        waitFor(() -> album.getChildCount() == 2);
        addPhoto(edit);
        // The first item of the long-press menu on the album's second child is chosen. The asserts
        // at the end expect the face to move off old to a new UserPhoto.
        album.getChildAt(1).findViewById(R.id.photo).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        view(edit, R.id.age).performClick();
        pickBirthday();
        ((EditText) view(edit, R.id.company)).setText("某公司");
        shadowOf(edit).clickMenuItem(R.id.sure);
        // The editor closes after a successful save, so the test waits for it to finish before
        // reading the toast.
        waitFor(edit::isFinishing);
        assertEquals(string(R.string.save_success), toast());
        // Back on the My tab, the fields that were empty show their new texts.
        assertEquals(View.VISIBLE, page(home, HomeMyFragment.class, R.id.age).getVisibility());
        assertEquals("某公司", text(page(home, HomeMyFragment.class, R.id.company)));
        assertEquals(View.VISIBLE, page(home, HomeMyFragment.class, R.id.company).getVisibility());
        // The saved User is read back: the birthday from pickBirthday, the status raised to
        // PERFECT, and a faceUrl equal to the url of the UserPhoto flagged is_face 1.
        User saved = AVObject.getQuery(User.class).get(me.getObjectId());
        assertEquals("1990-05-15", saved.getBirthday());
        assertEquals(User.Status.PERFECT, saved.getStatus());
        UserPhoto face = AVObject.getQuery(UserPhoto.class).whereEqualTo("is_face", 1).find().get(0);
        assertFalse(old.getObjectId().equals(face.getObjectId()));
        assertEquals(face.getUrl(), saved.getFaceUrl());
    }

    /** A photo and a birthday are required; a failed upload keeps the screen and saves nothing. */
    @Test
    public void editProfileChecks() throws Exception {
        members();
        EditProfileActivity edit = editProfile(signIn("13800000001"));
        // The checks come in order, face photo first and then birthday, so each press of sure here
        // meets the next missing field.
        shadowOf(edit).clickMenuItem(R.id.sure);
        assertEquals(string(R.string.face_required), toast());
        File cropped = addPhoto(edit);
        shadowOf(edit).clickMenuItem(R.id.sure);
        idle();
        assertEquals(string(R.string.age_required), ((TextView) view(edit, R.id.age)).getError());
        pickBirthday();
        // Deleting the cropped file makes its upload fail. delete returning true also shows that
        // addPhoto wrote the file at the crop output path.
        assertTrue(cropped.delete());
        shadowOf(edit).clickMenuItem(R.id.sure);
        // face_required stays the latest toast until the failed save shows its own, so the test
        // waits for the toast text to change.
        waitFor(() -> !string(R.string.face_required).equals(toast()));
        // The screen stays open, and neither the photo nor the birthday reached the store.
        assertFalse(edit.isFinishing());
        assertTrue(rows(UserPhoto.class).isEmpty());
        assertNull(AVObject.getQuery(User.class).get(me.getObjectId()).getBirthday());
    }

    /** My impression of 小红, edited, is changed in place: no second one is left behind. */
    @Test
    public void editMyImpression() throws Exception {
        members();
        befriend(me, red);
        saved(new UserTag("小红做事认真又很细心", me, red, true));
        ProfileCardActivity card = friendCard("小红");
        view(card, R.id.relationship).performClick();
        EditTagActivity tag = next(card, EditTagActivity.class);
        EditText field = (EditText) view(tag, R.id.long_tag);
        // The editor loads my existing impression into the field before it is changed.
        waitFor(() -> "小红做事认真又很细心".equals(field.getText().toString()));
        field.setText("小红做事认真，待人也很热心");
        shadowOf(tag).clickMenuItem(R.id.sure);
        waitFor(tag::isFinishing);
        // Editing updates the one row: there is still a single UserTag, now with the new text.
        assertEquals(1, rows(UserTag.class).size());
        assertEquals("小红做事认真，待人也很热心", rows(UserTag.class).get(0).getName());
    }

    /** The phone turned while the rank is still being counted: the left tab neither crashes nor listens. */
    @Test
    public void myTabLeftWhileRanking() throws Exception {
        members();
        signIn("13800000001");
        // a slow server: the counts run only once the phone has turned
        CountDownLatch server = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in the order they are submitted. This blocked
        // task therefore holds back every AsyncTask queued after it, including the My tab's
        // counts, until server is counted down.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                server.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Fragment my = null;
        // The HomeMyFragment from before the recreate is kept, to check afterwards that it let go
        // of the event bus.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) if (f instanceof HomeMyFragment) my = f;
        home.recreate();
        idle();
        // Released only after the recreate, the held-back counts now finish for a fragment that is
        // gone.
        server.countDown();
        CountDownLatch counted = new CountDownLatch(1);
        // A task queued now runs only after all earlier serial tasks, so once counted reaches 0
        // the rank counts have completed.
        AsyncTask.SERIAL_EXECUTOR.execute(counted::countDown);
        waitFor(() -> counted.getCount() == 0);
        assertFalse(EventBus.getDefault().isRegistered(my));
    }
}
