/*
 * Robolectric tests open a member's ProfileCardActivity and check what the card shows and what its
 * buttons and menu save or start. A friend's card comes from friendCard, and a stranger's comes
 * from the likes-me list through strangerCard. Saved rows are read back with rows(), and the
 * screens the card opens are followed with next() or built with Robolectric.buildActivity from the
 * intent the card started. Two tests use the main looper and recreate to check a tap made before a
 * load and the gallery after a rotation.
 */
package com.teltevia.friend;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.teltevia.friend.model.*;
import com.teltevia.friend.ui.*;

import net.evrivio.sns.SNSType;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** PROF-1..5 and MEDIA-1: a member's card, its album in the gallery, hi, friend request, report, share. */
public class ProfileCardTest extends ProfileSteps {

    /** Home -> likes-me list -> the card of 小兰, who likes me but is no friend. */
    private ProfileCardActivity strangerCard() throws Exception {
        // lan likes me, so she appears on Home's likes-me page, but she is not befriended, which
        // makes both say_hi and apply available on her card.
        members();
        saved(new Like(lan, me));
        return card(signIn("13800000001"), R.id.friend_like_me, HomeFriendLikeFragment.class, "小兰");
    }

    @Test
    public void friendCardAlbumAndGallery() throws Exception {
        members();
        befriend(me, red);
        // red gets a face photo and a second one. The second photo's url is kept to compare with
        // the gallery intent.
        photo(red, true);
        String second = photo(red, false).getUrl();
        // gang's impression of red and gang's like of her are what the card shows as the
        // evaluation, its author and the like count.
        saved(new UserTag("她是个很有趣也很靠谱的人", gang, red, true));
        saved(new Like(gang, red));
        ProfileCardActivity card = friendCard("小红");
        assertEquals("设计师", text(view(card, R.id.job)));
        AdapterView<?> album = (AdapterView<?>) view(card, R.id.album);
        waitFor(() -> album.getCount() == 2 && "小刚".equals(text(view(card, R.id.friend_name))));
        assertEquals("她是个很有趣也很靠谱的人", text(view(card, R.id.friend_evaluate)));
        assertEquals(1, ((AdapterView<?>) view(card, R.id.like_ta)).getCount());
        // On a friend's card, say_hi shows and the friend-request button is hidden.
        assertEquals(View.VISIBLE, view(card, R.id.say_hi).getVisibility());
        assertEquals(View.GONE, view(card, R.id.apply).getVisibility());

        // Tapping position 1 passes the album urls in extra_obj1 in album order and opens the
        // gallery on that page.
        album.performItemClick(null, 1, 0);
        assertEquals(second, shadowOf(card).peekNextStartedActivity().getStringArrayExtra("extra_obj1")[1]);
        ViewPager pager = (ViewPager) view(next(card, GalleryActivity.class), R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void sayHi() throws Exception {
        ProfileCardActivity card = strangerCard();
        // The test waits for the button to show before tapping it.
        waitFor(() -> view(card, R.id.say_hi).getVisibility() == View.VISIBLE);
        view(card, R.id.say_hi).performClick();
        idle();
        assertEquals("已向对方发送了Hi!", toast());
        // After the hi, the message button appears, and the saved UserSayHi row names lan.
        assertEquals(View.VISIBLE, view(card, R.id.message).getVisibility());
        assertEquals(lan.getObjectId(), rows(UserSayHi.class).get(0).getFriend().getObjectId());
    }

    @Test
    public void askToBeFriends() throws Exception {
        ProfileCardActivity card = strangerCard();
        waitFor(() -> view(card, R.id.apply).getVisibility() == View.VISIBLE && view(card, R.id.apply).isEnabled());
        view(card, R.id.apply).performClick();
        idle();
        assertEquals(string(R.string.apply_success), toast());
        // The request button is disabled after one request, and the Apply row is saved with status
        // 0 and lan as friend.
        assertFalse(view(card, R.id.apply).isEnabled());
        Apply apply = rows(Apply.class).get(0);
        assertEquals(0, apply.getStatus());
        assertEquals(lan.getObjectId(), apply.getFriend().getObjectId());
    }

    @Test
    public void report() throws Exception {
        ProfileCardActivity card = strangerCard();
        shadowOf(card).clickMenuItem(R.id.report);
        // Item 2 of the report reasons is saved as ReportType._3: the list counts from 0, the enum
        // names from 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        assertEquals(string(R.string.report_success), toast());
        Report report = rows(Report.class).get(0);
        assertEquals(Report.ReportType._3, report.getReportType());
        assertEquals(lan.getObjectId(), report.getBadUser().getObjectId());
    }

    @Test
    public void shareAProfile() throws Exception {
        shadowOf(strangerCard()).clickMenuItem(R.id.share);
        // Picking the circle share target ends with the share-success toast.
        pick(SNSType.SNSWeChatCircle);
        assertEquals(string(R.string.share_success), toast());
    }

    /**
     * 小红, a friend who likes me, opened from the likes-me list: match tapped before the relation
     * has loaded does nothing, then opens matching; closed, the card no longer hears refreshes.
     */
    @Test
    public void matchBeforeTheRelationHasLoaded() throws Exception {
        members();
        befriend(me, red);
        saved(new Like(red, me));
        HomeActivity home = signIn("13800000001");
        shadowOf(home).clickMenuItem(R.id.friend_like_me);
        waitFor(() -> page(home, HomeFriendLikeFragment.class, R.id.listview_more) != null);
        ((AdapterView<?>) page(home, HomeFriendLikeFragment.class, R.id.listview_more)).performItemClick(null, 0, 0);
        // The card is built from the intent Home started, but its setup is held back so that a tap
        // can be queued first.
        ActivityController<ProfileCardActivity> opened =
                Robolectric.buildActivity(ProfileCardActivity.class, shadowOf(home).getNextStartedActivity());
        ProfileCardActivity card = opened.get();
        // The tap is queued ahead of the answer of the relation query that the card sends.
        new Handler(Looper.getMainLooper()).post(() -> view(card, R.id.match).performClick());
        opened.setup();
        // The early tap starts nothing.
        assertNull(shadowOf(card).getNextStartedActivity());
        view(card, R.id.match).performClick();
        assertEquals(MatchActivity.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());
        // Pausing, stopping and destroying the card must also take it off the event bus.
        opened.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(card));
    }

    /** The photo still shows after the gallery is rotated (its pages are made anew). */
    @Test
    public void galleryAfterRotation() throws Exception {
        members();
        befriend(me, red);
        photo(red, true);
        ProfileCardActivity card = friendCard("小红");
        AdapterView<?> album = (AdapterView<?>) view(card, R.id.album);
        waitFor(() -> album.getCount() == 1);
        album.performItemClick(null, 0, 0);
        ActivityController<GalleryActivity> gallery =
                Robolectric.buildActivity(GalleryActivity.class, shadowOf(card).getNextStartedActivity()).setup();
        // recreate rebuilds the gallery as a rotation does, and its pages with it.
        gallery.recreate();
        waitFor(() -> {
            ImageView photo = (ImageView) view(gallery.get(), R.id.photo_view);
            // The wait ends once the photo view shows a drawable other than the empty placeholder,
            // meaning the image has either loaded or failed. The assert below then rules out the
            // failure drawable.
            return photo != null && photo.getDrawable() != null
                    && shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.image_download_empty;
        });
        ImageView photo = (ImageView) view(gallery.get(), R.id.photo_view);
        assertNotEquals(R.drawable.image_download_failure, shadowOf(photo.getDrawable()).getCreatedFromResId());
    }
}
