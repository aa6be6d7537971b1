package com.teltevia.friend;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;

import com.teltevia.friend.model.*;
import com.teltevia.friend.ui.*;

import net.evrivio.sns.SNSType;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** PROF-1..5 and MEDIA-1: a member's card, its album in the gallery, hi, friend request, report, share. */
public class ProfileCardTest extends ProfileSteps {

    /** Home -> likes-me list -> the card of 小兰, who likes me but is no friend. */
    private ProfileCardActivity strangerCard() throws Exception {
        members();
        saved(new Like(lan, me));
        return card(signIn("13800000001"), R.id.friend_like_me, HomeFriendLikeFragment.class, "小兰");
    }

    @Test
    public void friendCardAlbumAndGallery() throws Exception {
        members();
        befriend(me, red);
        photo(red, true);
        String second = photo(red, false).getUrl();
        saved(new UserTag("她是个很有趣也很靠谱的人", gang, red, true));
        saved(new Like(gang, red));
        ProfileCardActivity card = friendCard("小红");
        assertEquals("设计师", text(view(card, R.id.job)));
        AdapterView<?> album = (AdapterView<?>) view(card, R.id.album);
        waitFor(() -> album.getCount() == 2 && "小刚".equals(text(view(card, R.id.friend_name))));
        assertEquals("她是个很有趣也很靠谱的人", text(view(card, R.id.friend_evaluate)));
        assertEquals(1, ((AdapterView<?>) view(card, R.id.like_ta)).getCount());
        assertEquals(View.VISIBLE, view(card, R.id.say_hi).getVisibility());
        assertEquals(View.GONE, view(card, R.id.apply).getVisibility());

        album.performItemClick(null, 1, 0);
        assertEquals(second, shadowOf(card).peekNextStartedActivity().getStringArrayExtra("extra_obj1")[1]);
        ViewPager pager = (ViewPager) view(next(card, GalleryActivity.class), R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void sayHi() throws Exception {
        ProfileCardActivity card = strangerCard();
        waitFor(() -> view(card, R.id.say_hi).getVisibility() == View.VISIBLE);
        view(card, R.id.say_hi).performClick();
        idle();
        assertEquals("已向对方发送了Hi!", toast());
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
        assertFalse(view(card, R.id.apply).isEnabled());
        Apply apply = rows(Apply.class).get(0);
        assertEquals(0, apply.getStatus());
        assertEquals(lan.getObjectId(), apply.getFriend().getObjectId());
    }

    @Test
    public void report() throws Exception {
        ProfileCardActivity card = strangerCard();
        shadowOf(card).clickMenuItem(R.id.report);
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
        pick(SNSType.SNSWeChatCircle);
        assertEquals(string(R.string.share_success), toast());
    }
}
