/*
 * Robolectric tests of the fate-cards grid opened from Home's discovery tab: which cards a user
 * holds, what tapping each does, earning a city card by sharing, and the daily use limit. Cards
 * and members are saved in the backend before sign-in. The grid fills asynchronously, so each test
 * waits for its cell count. tap() clicks a cell and drains the looper, and later() lets delayed
 * work finish.
 */
package com.teltevia.friend;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.avos.avoscloud.AVObject;
import com.teltevia.friend.model.Card;
import com.teltevia.friend.model.User;
import com.teltevia.friend.model.UserCard;
import com.teltevia.friend.ui.CardFriendActivity;
import com.teltevia.friend.ui.FateCardsActivity;
import com.teltevia.friend.ui.HomeActivity;
import com.teltevia.friend.ui.ProfileCardActivity;
import com.teltevia.friend.utils.UI;
import com.teltevia.friend.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static com.teltevia.friend.FriendTest.fields;
import static com.teltevia.friend.FriendTest.later;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class CardTest extends AppTest {

    private static FateCardsActivity fateCards(String phone) {
        HomeActivity home = signIn(phone);
        home.findViewById(R.id.tab_discovery).performClick();
        idle();
        home.findViewById(R.id.fate_cards).performClick();
        return next(home, FateCardsActivity.class);
    }

    private static List<Card.CardType> types(GridView grid) {
        List<Card.CardType> out = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) out.add(((UserCard) grid.getAdapter().getItem(i)).getCardType());
        return out;
    }

    private static void tap(GridView grid, int i) {
        // Passes a null view and uses the position as the row id.
        grid.performItemClick(null, i, i);
        idle();
    }

    @Test
    public void fateCardsShowHeldCardsAndCityPlaceholder() throws Exception {
        User me = member("13800000001", "小明", User.Sex.Male, null);
        saved(new UserCard(me, Card.CardType.RANDOM));
        saved(new UserCard(me, Card.CardType.VIP));
        FateCardsActivity fate = fateCards("13800000001");
        GridView grid = (GridView) fate.findViewById(R.id.gridview);
        // Two held cards plus a city cell that no held card backs give a count of three.
        waitFor(() -> grid.getAdapter().getCount() == 3);
        assertEquals(Arrays.asList(Card.CardType.RANDOM, Card.CardType.VIP, Card.CardType.CITY), types(grid));
        // Position 1 is the VIP card; tapping it only shows a toast.
        tap(grid, 1);
        assertEquals("拥有会员卡你可以不受限制地使用缘分卡片！", ShadowToast.getTextOfLatestToast());
        // a random card with nobody to draw: the cloud's error is shown and nothing opens
        tap(grid, 0);
        later();
        // The dialog shown during the draw is gone after the error.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Two toasts were shown: the VIP text, then the draw's error.
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(fate).getNextStartedActivity());
    }

    @Test
    public void randomCardOpensAProfile() throws Exception {
        member("13800000002", "她", User.Sex.Female, null);
        // This member is not single (is_single 0), so the draw is expected to return only the
        // other woman.
        member("13800000003", "有主", User.Sex.Female, fields("is_single", 0));
        User me = member("13800000001", "小明", User.Sex.Male, null);
        saved(new UserCard(me, Card.CardType.RANDOM));
        FateCardsActivity fate = fateCards("13800000001");
        GridView grid = (GridView) fate.findViewById(R.id.gridview);
        waitFor(() -> grid.getAdapter().getCount() == 2);
        tap(grid, 0);
        later();
        Intent intent = shadowOf(fate).getNextStartedActivity();
        assertEquals(ProfileCardActivity.class.getName(), intent.getComponent().getClassName());
        // The drawn user travels to the profile card screen as the first extra object.
        assertEquals("她", ((User) intent.getParcelableExtra(UI.EXTRA_OBJ1)).getName());
    }

    @Test
    public void cityCardEarnedByWeChatShareThenLimitedPerDay() throws Exception {
        Card city = new Card(Card.CardType.CITY);
        // A daily limit of one use.
        city.setLimit(1);
        saved(city);
        // Three other members are created, but the list later holds one name. The account with
        // username 10000 shares the city yet is left out, as is the member in another city.
        member("10000", "助手", User.Sex.Female, fields("city", "上海"));
        member("13800000002", "同城", User.Sex.Female, fields("city", "上海"));
        member("13800000003", "外地", User.Sex.Female, fields("city", "北京"));
        User me = member("13800000001", "小明", User.Sex.Male, fields("city", "上海"));
        FateCardsActivity fate = fateCards("13800000001");
        GridView grid = (GridView) fate.findViewById(R.id.gridview);
        waitFor(() -> grid.getAdapter().getCount() == 1);
        tap(grid, 0);
        // With no city card held, tapping opens a dialog; its positive button starts the share
        // screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        next(fate, WXEntryActivity.class);
        assertEquals("分享成功，获取随机片及同城卡", ShadowToast.getTextOfLatestToast());
        // The share saved exactly one city card for this user in the backend.
        assertEquals(1, AVObject.getQuery(UserCard.class).whereEqualTo("user", me).whereEqualTo("card_type", "card_city").count());

        tap(grid, 0);
        later();
        CardFriendActivity friends = next(fate, CardFriendActivity.class);
        ListView list = (ListView) friends.findViewById(R.id.listview);
        // The friends list loads asynchronously, so wait for an adapter and then for its single
        // row.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("同城", ((User) list.getAdapter().getItem(0)).getName());
        assertEquals(friends.getString(R.string.card_city), friends.getSupportActionBar().getTitle());

        tap(grid, 0);
        later();
        // This third tap is the second use today and exceeds the limit of one, so only a toast
        // appears and nothing opens.
        assertEquals("你今日已经使用了1次了，不能再使用了！！！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(fate).getNextStartedActivity());
    }

    @Test
    public void heldCityCardOpensItsFriendsUnderATurkishLocale() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            Card city = new Card(Card.CardType.CITY);
            city.setLimit(1);
            saved(city);
            User me = member("13800000001", "小明", User.Sex.Male, fields("city", "上海"));
            saved(new UserCard(me, Card.CardType.CITY));
            FateCardsActivity fate = fateCards("13800000001");
            GridView grid = (GridView) fate.findViewById(R.id.gridview);
            waitFor(() -> grid.getAdapter().getCount() == 1);
            tap(grid, 0);
            later();
            CardFriendActivity friends = next(fate, CardFriendActivity.class);
            assertEquals(friends.getString(R.string.card_city), friends.getSupportActionBar().getTitle());
        } finally {
            // Restores the default locale even when an assertion fails, so later tests run under
            // the usual locale.
            Locale.setDefault(locale);
        }
    }
}
