/*
 * Robolectric tests drive the matching screens end to end. Each test builds its cast with
 * members() and befriend(), opens a friend's card, taps match, and follows each screen the app
 * starts through next(). Each waits with waitFor for asynchronous loads before it checks toasts,
 * dialogs and the saved UserMatch or UserAsk rows. matchRed sets the card field, and
 * friendCardInputChecks reads it again to open the impression editor from that same card. Two
 * tests post a pause or a tap to the main looper before setup, so that it runs ahead of a pending
 * load.
 */
package com.teltevia.friend;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.PushService;
import com.easemob.chat.EMGroupManager;
import com.teltevia.friend.model.*;
import com.teltevia.friend.ui.*;

import net.evrivio.sns.SNSType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** MATCH-1..4: match two friends and share it, ask a friend for an introduction, answer an ask. */
public class MatchTest extends ProfileSteps {

    /**
     * Kept from matchRed so that a test can go back to the same card after working in
     * MatchActivity.
     */
    private ProfileCardActivity card;

    /** 小红's card -> match -> MatchActivity listing my other friend, 小刚. */
    private MatchActivity matchRed() throws Exception {
        members();
        // With me a friend of both gang and red, red's card has exactly one other friend to pair
        // her with, which is why the wait below expects a count of 1.
        befriend(me, gang);
        befriend(me, red);
        card = friendCard("小红");
        view(card, R.id.match).performClick();
        MatchActivity match = next(card, MatchActivity.class);
        waitFor(() -> ((AdapterView<?>) view(match, R.id.listview_more)).getCount() == 1);
        return match;
    }

    @Test
    public void matchTwoFriendsAndShare() throws Exception {
        MatchActivity match = matchRed();
        ((AdapterView<?>) view(match, R.id.listview_more)).performItemClick(null, 0, 0);
        // Match is pressed only after row 0, gang, is picked. The dialog that opens is prefilled
        // with a message naming both friends.
        view(match, R.id.match).performClick();
        assertEquals("小红，小刚，我觉得你们很般配，认识一下吧！", text(ShadowDialog.getLatestDialog().findViewById(R.id.request_msg)));
        // The group id is filled in later than the toast appears, so the test polls for it before
        // reading the row.
        confirm("你们认识一下");
        assertEquals(string(R.string.match_success), toast());
        waitFor(() -> rows(UserMatch.class).get(0).getGroupId() != null);
        UserMatch saved = rows(UserMatch.class).get(0);
        // The match is stored with red, the card's owner, as friend and the picked gang as
        // toFriend. The chat group made for the match holds three members.
        assertEquals(red.getObjectId(), saved.getFriend().getObjectId());
        assertEquals(gang.getObjectId(), saved.getToFriend().getObjectId());
        assertEquals(3, EMGroupManager.getInstance().getGroupFromServer(saved.getGroupId()).getMembers().size());

        // After a match, MatchActivity moves on to the share screen, which names the picked friend
        // on its right side.
        MatchShareActivity share = next(match, MatchShareActivity.class);
        assertEquals("小刚", text(view(share, R.id.right_name)));
        view(share, R.id.share).performClick();
        pick(SNSType.SNSWeChat);
        // Sharing through the picked target sets the row's is_share to 1, and the share screen
        // then sends the user to Home.
        waitFor(() -> rows(UserMatch.class).get(0).getInt("is_share") == 1);
        assertEquals(HomeActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
    }

    /** A match needs a picked friend and a message; an impression is empty or 10-144 characters. */
    @Test
    public void friendCardInputChecks() throws Exception {
        MatchActivity match = matchRed();
        // Pressing match before any friend is picked only shows a toast; the last assert checks
        // that nothing was saved.
        view(match, R.id.match).performClick();
        assertEquals(string(R.string.choose_your_friend), toast());
        ((AdapterView<?>) view(match, R.id.listview_more)).performItemClick(null, 0, 0);
        view(match, R.id.match).performClick();
        // An empty message is refused with an error on the dialog's field, not with a toast as the
        // introduction request in askAFriendToIntroduceMe does.
        confirm("");
        assertEquals(string(R.string.match_message_required), ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.request_msg)).getError());

        // card is the one matchRed opened, so this impression editor is for red.
        view(card, R.id.relationship).performClick();
        EditTagActivity tag = next(card, EditTagActivity.class);
        ((EditText) view(tag, R.id.long_tag)).setText("  九个字九个字九个  ");
        // Raw, the text is 12 characters: 8 with 2 spaces on each side. Trimmed, it is 8. Only the
        // trimmed length is below 10, so the expected error shows that the spaces are not counted.
        shadowOf(tag).clickMenuItem(R.id.sure);
        assertEquals(string(R.string.longtag_invalid), ((EditText) view(tag, R.id.long_tag)).getError());
        // Neither refused input left a row behind.
        assertTrue(rows(UserMatch.class).isEmpty() && rows(UserTag.class).isEmpty());
    }

    /**
     * 小兰 is a friend of my friend 小红; the request (empty message refused) names 小红 as the
     * go-between, and its push opens the ask on her phone, where she answers.
     */
    @Test
    public void askAFriendToIntroduceMe() throws Exception {
        members();
        befriend(me, red);
        // red is my only friend and lan is only red's friend, so lan's card leads to choosing a
        // go-between instead of to MatchActivity, and red is the single choice.
        befriend(red, lan);
        // Subscribing red's id lets the request's push be posted here, so its notification can be
        // opened below as hers.
        PushService.subscribe(app(), red.getObjectId(), HomeActivity.class);
        ProfileCardActivity card = friendCard("小兰");
        view(card, R.id.match).performClick();
        ChooseReferencesActivity choose = next(card, ChooseReferencesActivity.class);
        AdapterView<?> list = (AdapterView<?>) view(choose, R.id.listview);
        waitFor(() -> list.getCount() > 0);
        assertEquals(1, list.getCount());
        // The row view is built straight from the adapter, so its name and choose button can be
        // used without a layout pass.
        View item = list.getAdapter().getView(0, null, list);
        assertEquals("小红", text(item.findViewById(R.id.name)));
        item.findViewById(R.id.choose).performClick();
        // The choose dialog refuses an empty message with a toast and stays open for the second
        // confirm.
        confirm("");
        assertEquals(string(R.string.match_message_required), toast());
        confirm("帮我介绍小兰");
        waitFor(choose::isFinishing);
        assertEquals(string(R.string.request_success), toast());
        UserMatch saved = rows(UserMatch.class).get(0);
        // The request is saved as a Request UserMatch, with the go-between red as friend and the
        // wanted lan as toFriend.
        assertEquals(UserMatch.MatchType.Request, saved.getMatchType());
        assertEquals(red.getObjectId(), saved.getFriend().getObjectId());
        assertEquals(lan.getObjectId(), saved.getToFriend().getObjectId());

        List<Notification> pushes = NotifyTest.notifications();
        // The last notification posted is the request's; target() returns the intent it opens.
        Intent open = NotifyTest.target(pushes.get(pushes.size() - 1));
        // Signing in as red's account makes the ask screen load as she would see it, naming me as
        // the asker.
        AVUser.logIn("13800000002", "secret1");
        Activity answer = Robolectric.buildActivity(MatchAskActivity.class, open).setup().get();
        waitFor(() -> "小明".equals(text(view(answer, R.id.name))));
        assertEquals("帮我介绍小兰", text(view(answer, R.id.message_from)));
        // Reject and then agree on the same screen both write the one UserAsk row, so the second
        // answer replaces the first.
        view(answer, R.id.reject).performClick();
        idle();
        assertEquals("已拒绝", toast());
        assertEquals(UserAsk.Result.Reject, rows(UserAsk.class).get(0).getResult());
        view(answer, R.id.agree).performClick();
        idle();
        assertEquals("已同意", toast());
        assertEquals(UserAsk.Result.Agree, rows(UserAsk.class).get(0).getResult());
    }

    /** The screen turns off while the friends to match are loading; back on, they are listed. */
    @Test
    public void matchListLoadsAfterAPause() throws Exception {
        members();
        befriend(me, gang);
        befriend(me, red);
        card = friendCard("小红");
        view(card, R.id.match).performClick();
        ActivityController<MatchActivity> match =
                Robolectric.buildActivity(MatchActivity.class, shadowOf(card).getNextStartedActivity());
        // The pause is queued ahead of the loaded list.
        new Handler(Looper.getMainLooper()).post(() -> match.pause());
        // setup runs create, start and resume right away. The posted pause runs afterwards, when
        // the main looper next runs, and the resume after it must still let the list fill.
        match.setup();
        match.resume();
        waitFor(() -> ((AdapterView<?>) view(match.get(), R.id.listview_more)).getCount() == 1);
    }

    /** 小红 taps agree before the ask she opened from its push has loaded, then once it shows. */
    @Test
    public void answerAnAskBeforeItLoads() throws Exception {
        members();
        befriend(me, red);
        befriend(red, lan);
        PushService.subscribe(app(), red.getObjectId(), HomeActivity.class);
        // Signed in as me to save the request, so that its push goes to red, as in
        // askAFriendToIntroduceMe.
        AVUser.logIn("13800000001", "secret1");
        saved(new UserMatch(me, red, lan, UserMatch.MatchType.Request, "帮我介绍小兰"));
        // Lets the push caused by the save be posted before the notifications are read.
        idle();
        List<Notification> pushes = NotifyTest.notifications();
        Intent open = NotifyTest.target(pushes.get(pushes.size() - 1));
        AVUser.logIn("13800000002", "secret1");
        ActivityController<MatchAskActivity> ask = Robolectric.buildActivity(MatchAskActivity.class, open);
        // Posted before setup, this tap runs after the views exist but before the ask has loaded.
        // It must not keep the later tap from saving Agree.
        new Handler(Looper.getMainLooper()).post(() -> view(ask.get(), R.id.agree).performClick());
        ask.setup();
        waitFor(() -> "小明".equals(text(view(ask.get(), R.id.name))));
        view(ask.get(), R.id.agree).performClick();
        idle();
        assertEquals(UserAsk.Result.Agree, rows(UserAsk.class).get(0).getResult());
    }
}
