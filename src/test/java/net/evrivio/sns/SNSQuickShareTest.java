/*
 * Robolectric tests of the quick-share dialog and WeChat publishing. Before each test, WeChat is
 * set up and a link feed with an 8×8 thumbnail is built, and the shared callback records every
 * result code it gets. Picking WeChat is expected to close the dialog, tag the callback with the
 * platform and start the app's wxapi.WXEntryActivity. Creating that activity from the started
 * intent then delivers the result.
 */
package net.evrivio.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.evrivio.sns.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SNSQuickShareTest {
    /**
     * Codes are kept in arrival order, so a test can check both the value and that exactly one
     * callback came.
     */
    private final List<Integer> codes = new ArrayList<Integer>();
    private final SNSCallback callback = new SNSCallback() {
        @Override
        public void done(int code, SNSResponse response, SNSException e) {
            codes.add(code);
        }
    };
    private Activity activity;
    private SNSFeed feed;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SNS.setupPlatform(SNSType.SNSWeChat, "wx-key", "wx-secret", true);
        feed = new SNSFeed(SNSFeed.FeedType.Link).setTitle("title").setLink("http://share.example/x")
                .setThumbImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
    }

    private Dialog openQuick() {
        SNS.openQuick(activity, feed, callback);
        // The dialog is taken from Robolectric's record of the last dialog shown.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void pickingWeChatSharesThroughWXEntryActivityAndIsNotACancel() {
        Dialog dialog = openQuick();
        GridView platforms = (GridView) dialog.findViewById(R.id.platforms);
        // The position is WeChat's index in getPlatforms, so the click follows whatever order the
        // grid lists. The view is null and the id 0.
        platforms.performItemClick(null, SNS.getPlatforms().indexOf(SNSType.SNSWeChat), 0);
        // Runs pending main-looper work so anything the click posted has happened before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(SNSType.SNSWeChat, callback.getSNSType());

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(activity.getPackageName() + ".wxapi.WXEntryActivity", started.getComponent().getClassName());
        // The app's WXEntryActivity is an empty subclass of the library's, so the library's is driven.
        Robolectric.buildActivity(WXEntryActivity.class, new Intent(started).setClass(activity, WXEntryActivity.class))
                .create();
        // A lone RESULT_OK shows that closing the dialog by picking a platform is not also
        // reported as a cancel.
        assertEquals(Arrays.asList(SNS.RESULT_OK), codes);
    }

    @Test
    public void cancelIsReportedOnce() {
        openQuick().findViewById(R.id.cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The one-element list fails if the cancel button yields more than one callback.
        assertEquals(Arrays.asList(SNS.RESULT_CANCELED), codes);
    }

    @Test
    public void timelineShareTagsTheCallbackWithTheWeChatCircle() {
        // The platform is looked up as SNSWeChatCircle and given the extra true argument. The
        // callback is expected to carry SNSWeChatCircle, not SNSWeChat.
        SNS.get(SNSType.SNSWeChatCircle).publish(activity, feed, callback, true);
        assertEquals(SNSType.SNSWeChatCircle, callback.getSNSType());
    }

    @Test
    public void weChatReplyToAShareWithoutCallbackOnlyCloses() {
        SNS.get(SNSType.SNSWeChat).publish(activity, feed, null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class,
                new Intent(started).setClass(activity, WXEntryActivity.class)).create().get();
        // With a null callback, the entry activity built from the share intent is expected only to
        // finish itself.
        assertTrue(entry.isFinishing());
    }
}
