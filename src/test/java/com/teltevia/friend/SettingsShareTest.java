/*
 * Robolectric tests for the settings hub and sharing: feedback sent as a chat message, the version
 * check at Home and in settings, share texts per type and their counts, social sign-in, invites
 * and the yes/no message box. Each test saves its server rows before signing in, and the
 * assertions made right after signIn, such as the Home update dialog and
 * AppConfig.getShareContent, depend on that order. The private helpers open a screen by clicking a
 * view, idling, and taking the next started activity. shareRow opens the quick-share dialog from a
 * list row and picks WeChat by its index in SNS.getPlatforms().
 */
package com.teltevia.friend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVQuery;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.teltevia.friend.model.Apply;
import com.teltevia.friend.model.ShareText;
import com.teltevia.friend.model.User;
import com.teltevia.friend.model.Version;
import com.teltevia.friend.ui.AboutActivity;
import com.teltevia.friend.ui.AuthorizeSNSActivity;
import com.teltevia.friend.ui.FeedbackActivity;
import com.teltevia.friend.ui.HomeActivity;
import com.teltevia.friend.ui.InviteActivity;
import com.teltevia.friend.ui.ProfileCardActivity;
import com.teltevia.friend.ui.SettingActivity;
import com.teltevia.friend.ui.ShareFriendActivity;
import com.teltevia.friend.utils.MsgBox;
import com.teltevia.friend.utils.UI;
import com.teltevia.friend.wxapi.WXEntryActivity;

import net.evrivio.sns.SNS;
import net.evrivio.sns.SNSQuickDialog;
import net.evrivio.sns.SNSType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsShareTest extends AppTest {
    /**
     * The Home screen of the signed-in member, set by signInAsMing or directly in a test;
     * settings() needs it set.
     */
    private HomeActivity home;

    private User signInAsMing() throws Exception {
        // The member row is created before signing in with the same phone.
        User me = member("13800000001", "小明", User.Sex.Male, null);
        home = signIn("13800000001");
        return me;
    }

    /** Home -> My tab -> menu setting. */
    private SettingActivity settings() {
        view(home, R.id.tab_my).performClick();
        // idle lets the tab switch finish before the setting menu item is clicked.
        idle();
        shadowOf(home).clickMenuItem(R.id.setting);
        return next(home, SettingActivity.class);
    }

    private static <T extends Activity> T tap(Activity from, int id, Class<T> clazz) {
        view(from, id).performClick();
        // idle runs the click's posted work before next looks for the started screen.
        idle();
        return next(from, clazz);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    /**
     * Saves a Version row for one OS. The forced-update test shows what force does: a forced
     * update shows no negative button.
     */
    private static Version version(String os, int code, boolean force) throws Exception {
        Version v = new Version();
        v.setOs(os);
        v.setVersion(code);
        v.setContent("修复了一些问题");
        v.setUrl("http://app.example/friend.apk");
        v.setForce(force);
        return saved(v);
    }

    private static ShareText shareText(String type) throws Exception {
        ShareText t = new ShareText();
        t.setType(type);
        t.setContent("认识朋友的朋友");
        return saved(t);
    }

    /**
     * Reads the row back from the server, so the count is the server's value and not the one held
     * in t.
     */
    private static int shareCount(ShareText t) throws Exception {
        return AVQuery.getQuery(ShareText.class).get(t.getObjectId()).getShareCount();
    }

    /** Opens the quick dialog from the share screen's row and picks WeChat. */
    private static void shareRow(ShareFriendActivity share, int position) {
        ListView list = (ListView) view(share, R.id.listview);
        // The adapter's real item id is passed, so an item-click listener that reads the id sees
        // the right row.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        // The flow continues only once the latest dialog is the quick-share one.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SNSQuickDialog);
        GridView platforms = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.platforms);
        // The grid position comes from SNS.getPlatforms(), so this works only while the grid lists
        // platforms in that order.
        platforms.performItemClick(null, SNS.getPlatforms().indexOf(SNSType.SNSWeChat), 0);
        idle();
    }

    @Test
    public void settingsHubSendsFeedbackShowsAboutAndExits() throws Exception {
        signInAsMing();
        SettingActivity settings = settings();
        // The settings screen shows the bare version name, and the about screen shows the same
        // name with a prefix.
        assertEquals("1.0", text(settings, R.id.version_name));

        FeedbackActivity feedback = tap(settings, R.id.feedback, FeedbackActivity.class);
        ((EditText) view(feedback, R.id.content)).setText("很好用");
        view(feedback, R.id.send).performClick();
        // The screen closes after the send. After that, the test checks the toast and the last
        // message in the assistant conversation.
        waitFor(feedback::isFinishing);
        assertEquals(app().getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
        EMMessage sent = EMChatManager.getInstance().getConversation(User.ASSISTANT_USERNAME).getLastMessage();
        assertEquals("很好用", ((TextMessageBody) sent.getBody()).getMessage());
        // The message must be SUCCESS, so a closed screen with an unsent message still fails the
        // test.
        assertEquals(EMMessage.Status.SUCCESS, sent.status);

        assertEquals("版本 1.0", text(tap(settings, R.id.about, AboutActivity.class), R.id.version_name));

        view(settings, R.id.app_exit).performClick();
        idle();
        // The exit confirmation is an AlertDialog, and its positive button must finish the
        // settings screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void feedbackNeedsTextAndReportsAFailedSend() throws Exception {
        signInAsMing();
        FeedbackActivity feedback = tap(settings(), R.id.feedback, FeedbackActivity.class);
        EditText content = (EditText) view(feedback, R.id.content);
        // A single space counts as empty: the field gets the required error and no message reaches
        // the assistant conversation.
        content.setText(" ");
        view(feedback, R.id.send).performClick();
        idle();
        assertEquals(app().getString(R.string.content_required), content.getError().toString());
        assertEquals(0, EMChatManager.getInstance().getConversation(User.ASSISTANT_USERNAME).getMsgCount());

        // After a chat logout the next send fails, and the screen must keep its send button
        // enabled and stay open so the send can be retried.
        EMChatManager.getInstance().logout();
        content.setText("很好用");
        view(feedback, R.id.send).performClick();
        idle();
        assertEquals(app().getString(R.string.feedback_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(view(feedback, R.id.send).isEnabled());
        assertFalse(feedback.isFinishing());
    }

    @Test
    public void newerVersionIsOfferedAtHomeAndInSettings() throws Exception {
        // An android row with version 2, saved before sign-in, is offered on Home as soon as it
        // opens, and its content is the dialog message.
        version("android", 2, false);
        signInAsMing();
        AlertDialog atHome = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("修复了一些问题", shadowOf(atHome).getMessage().toString());
        // After the Home dialog is dismissed, the wait compares dialogs by identity, so it passes
        // only when the settings check shows a new dialog.
        atHome.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        SettingActivity settings = settings();
        view(settings, R.id.check_version).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != atHome);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.new_version), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button must start an ACTION_VIEW intent for the saved url.
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse("http://app.example/friend.apk"), open.getData());
    }

    @Test
    public void forcedUpdateHasNoCancelAndNoNewerVersionIsTheLatest() throws Exception {
        // The ios row has the higher code (9) but must be ignored; the updater holds the android
        // row's 3.
        version("ios", 9, false);
        Version forced = version("android", 3, true);
        signInAsMing();
        SettingActivity settings = settings();
        view(settings, R.id.check_version).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // A forced update keeps the dialog showing with its negative button GONE.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(3, AppConfig.getUpdater().getVersion());

        // With the android row deleted nothing newer is left, so the check must toast that this is
        // the latest version and set the updater to null.
        forced.delete();
        view(settings, R.id.check_version).performClick();
        idle();
        assertEquals(app().getString(R.string.is_the_latest_version), ShadowToast.getTextOfLatestToast());
        assertNull(AppConfig.getUpdater());
    }

    @Test
    public void shareMeThroughWeChatCountsTheShare() throws Exception {
        // Two texts of different types let the test tell which share count went up.
        ShareText appText = shareText("app");
        ShareText me = shareText("me");
        signInAsMing();
        // The "me" text is already loaded right after sign-in.
        assertEquals(me.getObjectId(), AppConfig.getShareContent("me").getObjectId());

        ShareFriendActivity share = tap(settings(), R.id.share, ShareFriendActivity.class);
        // Row 2 shares the "me" text, and the counts below confirm it: "me" goes to 1 and "app"
        // stays at 0.
        shareRow(share, 2);
        Intent wx = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), wx.getComponent().getClassName());
        // Creating WXEntryActivity with the started intent hands it the share result. It must
        // finish at once, and the "me" count then rises on the server.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, wx).create().get().isFinishing());
        waitFor(() -> shareCount(me) == 1);
        assertEquals(0, shareCount(appText));
    }

    @Test
    public void aTypeWithoutTextFallsBackToTheAppDescription() throws Exception {
        shareText("app");
        signInAsMing();
        // There is no "single_girl" row, so an unsaved ShareText (null object id) comes back
        // carrying the app description string.
        ShareText girls = AppConfig.getShareContent("single_girl");
        assertNull(girls.getObjectId());
        assertEquals(app().getString(R.string.app_description), girls.getContent());

        // Row 0 must still start a share through WXEntryActivity with that fallback text.
        shareRow(tap(settings(), R.id.share, ShareFriendActivity.class), 0);
        assertEquals(WXEntryActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void authorizeWeiboAndQQShowsEachResult() throws Exception {
        signInAsMing();
        AuthorizeSNSActivity sns = tap(settings(), R.id.authorize_sns, AuthorizeSNSActivity.class);
        // The status texts are read straight after each click with no idle, so each click must
        // update its own status synchronously. QQ's status stays unauthorized until its own button
        // is clicked.
        view(sns, R.id.weibo).performClick();
        assertEquals(app().getString(R.string.sns_authorized), text(sns, R.id.weibo_status));
        assertEquals(app().getString(R.string.sns_unauthorized), text(sns, R.id.tencent_status));
        view(sns, R.id.tencent).performClick();
        assertEquals(app().getString(R.string.sns_authorized), text(sns, R.id.tencent_status));
    }

    @Test
    public void inviteListsFriendsAndSharesTheApp() throws Exception {
        User me = member("13800000001", "小明", User.Sex.Male, null);
        User her = member("13800000002", "小红", User.Sex.Female, null);
        // An accepted Apply (status 1) from her to me makes her the one row of the invite list.
        saved(new Apply(her, me, 1));
        home = signIn("13800000001");
        view(home, R.id.tab_discovery).performClick();
        idle();
        InviteActivity invite = tap(home, R.id.invite, InviteActivity.class);
        ListView list = (ListView) view(invite, R.id.listview);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The row is built straight from the adapter, so clicks on its child views reach the
        // listeners the adapter set.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("小红", ((TextView) row.findViewById(R.id.name)).getText().toString());

        // The row's invite button must open the share screen.
        row.findViewById(R.id.invite).performClick();
        next(invite, ShareFriendActivity.class);
        // Clicking the row itself opens her profile card, with the User passed as EXTRA_OBJ1.
        list.performItemClick(row, 0, 0);
        Intent card = shadowOf(invite).getNextStartedActivity();
        assertEquals(ProfileCardActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(her.getObjectId(), ((User) card.getParcelableExtra(UI.EXTRA_OBJ1)).getObjectId());
    }

    @Test
    public void yesNoBoxRunsTheNoListenerOnNo() throws Exception {
        signInAsMing();
        SettingActivity settings = settings();
        List<String> taps = new ArrayList<>();
        // MsgBox.show takes the yes listener and then the no listener; the list records which one
        // ran.
        MsgBox.show(settings, "退出？", (dialog, which) -> taps.add("yes"), (dialog, which) -> taps.add("no"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Arrays.asList("no"), taps);
        // Only the no listener ran, and the box does not finish the screen it was shown on.
        assertFalse(settings.isFinishing());
    }
}
