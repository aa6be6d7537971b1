/*
 * Shows a paged list of friend entries fetched by a loader, with pull-to-refresh, load-more, a
 * filter menu and card shortcuts. The filter and lastTime fields are read by onCreateLoader each
 * time the loader restarts. A null lastTime means a full reload whose result replaces items; a set
 * lastTime means a further page that is appended. Tapping an entry either opens a profile or, when
 * it carries a card, shows the progress dialog and runs the random or city card flow, each of
 * which dismisses that dialog before it returns or navigates.
 */
package com.teltevia.friend.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.FindCallback;
import com.teltevia.friend.AppConfig;
import com.teltevia.friend.R;
import com.teltevia.friend.adapter.FriendAdapter;
import com.teltevia.friend.model.Card;
import com.teltevia.friend.model.CardHistory;
import com.teltevia.friend.model.ShareText;
import com.teltevia.friend.model.User;
import com.teltevia.friend.model.UserCard;
import com.teltevia.friend.model.UserFriend;
import com.teltevia.friend.ui.loader.FriendLoader;
import com.teltevia.friend.ui.view.LoadMoreListView;
import com.teltevia.friend.utils.MsgBox;
import com.teltevia.friend.utils.UI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.evrivio.sns.SNS;
import net.evrivio.sns.SNSCallback;
import net.evrivio.sns.SNSException;
import net.evrivio.sns.SNSFeed;
import net.evrivio.sns.SNSResponse;
import net.evrivio.sns.SNSType;
import net.evrivio.util.DateTime;

/**
 * The fragment is itself the listener for item clicks, loader callbacks, pull-to-refresh,
 * scrolling and load-more, so every one of these shares the fields below.
 */
public class HomeFriendListFragment extends BaseFragment
        implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<List<UserFriend>>,
        SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, LoadMoreListView.OnLoadMoreListener {

    private final String TAG = getClass().getSimpleName();
    /**
     * One id is used for every restart and destroy, so each restart replaces the single friend
     * loader instead of adding another.
     */
    private final int LOADER_ID_FRIEND = 242;

    private FriendAdapter adapter;
    /**
     * The list handed to the adapter; the fragment only clears and appends to it and then notifies
     * the adapter, never assigning a new list.
     */
    private List<UserFriend> items;
    private LoadMoreListView listView;
    private SwipeRefreshLayout swipeRefresh;
    private TextView emptyView;
    /**
     * Passed to each new loader; changed only through the filter menu items.
     */
    private UserFriend.Filter filter = UserFriend.Filter.All;
    /**
     * Created non-cancelable in initView, so each card flow must dismiss it itself.
     */
    private ProgressDialog progress;
    /**
     * Paging cursor: null asks for the first page, otherwise the createdAt of the last shown
     * entry. It is reset by filter changes and refresh and set by onLoadMore.
     */
    private Date lastTime = null;

    public HomeFriendListFragment() {
        // Built in the constructor so it already exists when initView passes it to the adapter.
        items = new ArrayList<UserFriend>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called at all.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_friend_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must run first: restartLoader calls onCreateLoader at once, which uses
        // swipeRefresh.
        initView();
        initData();
    }

    private void initView() {
        listView = (LoadMoreListView)getView().findViewById(R.id.listview_more);
        swipeRefresh = (SwipeRefreshLayout)getView().findViewById(R.id.swipe_refresh);

        emptyView = (TextView)getView().findViewById(R.id.empty_view);

        adapter = new FriendAdapter(getActivity(), items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        progress = new ProgressDialog(getActivity());
        progress.setCancelable(false);

        // The list shows this view whenever the adapter has no rows.
        listView.setEmptyView(emptyView);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorScheme(R.color.loading_red_light,R.color.loading_blue_light,
                R.color.loading_red_light,R.color.loading_blue_light);
        listView.setOnScrollListener(this);
        listView.setOnLoadMoreListener(this);

    }

    private void initData() {
        // restartLoader rather than initLoader, so a new loader is built from the current lastTime
        // and filter.
        getActivity().getSupportLoaderManager()
                .restartLoader(LOADER_ID_FRIEND, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Destroying the loader stops results arriving while paused; the spinner and load-more
        // footer are reset so neither stays stuck.
        getActivity().getSupportLoaderManager()
                .destroyLoader(LOADER_ID_FRIEND);
        swipeRefresh.setRefreshing(false);
        listView.onLoadMoreComplete();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.home_friendlist_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The first switch only records the new filter; the second switch reloads for the three
        // filter items, leaving share without a reload.
        switch (item.getItemId()) {
            case R.id.share:
                UI.startShareFriend(getActivity());
                break;
            case R.id.filter_all:
                filter = UserFriend.Filter.All;
                break;
            case R.id.filter_single_male:
                filter = UserFriend.Filter.SingleMale;
                break;
            case R.id.filter_single_female:
                filter = UserFriend.Filter.SingleFemale;
                break;
            default:

                break;
        }
        switch (item.getItemId()) {
            case R.id.filter_all:
            case R.id.filter_single_male:
            case R.id.filter_single_female:
                // Emptying the list and clearing the cursor makes onCreateLoader show the spinner
                // and the next result start from the first page.
                items.clear();
                adapter.notifyDataSetChanged();
                lastTime = null;
                getActivity().getSupportLoaderManager()
                        .restartLoader(LOADER_ID_FRIEND, null, this);
                break;
            default:
                break;
        }
        return false;
    }

    private void useRandomCard() {
        User.random(new FindCallback<User>() {
            @Override
            public void done(final List<User> users, AVException e) {

                if (UI.error(getActivity(), e)) {
                    progress.dismiss();
                    return;
                }

                // A null or empty result ends with a failure toast; otherwise only the first
                // returned user is used.
                if (users == null || users.size() == 0) {
                    progress.dismiss();
                    UI.makeToast(getActivity(), R.string.card_random_fail);
                } else {
                    final User user = users.get(0);
                    // Waits 500 ms before dismissing the dialog and opening that user's profile
                    // card.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                            UI.startProfileCard(getActivity(), user);
                        }
                    }, 500);
                }
            }
        });
    }

    private void useCityCard() {

        // Without a city card the dialog is dismissed and a prompt offers sharing to the WeChat
        // circle channel; the card query below is skipped.
        if (!User.getCurrentUser().isHaveCard(Card.CardType.CITY)) {
            progress.dismiss();
            MsgBox.show(getActivity(),
                    "分享到微信朋友圈马上可以使用同城卡",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ShareText shareText = AppConfig.getShareContent("app");
                            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                            // The launcher icon is scaled to 100 by 100 pixels as the feed
                            // thumbnail.
                            thumb = Bitmap.createScaledBitmap(thumb, 100, 100, true);

                            SNSFeed feed = new SNSFeed(SNSFeed.FeedType.Link)
                                    .setTitle(shareText.getContent())
                                    .setThumbImage(thumb)
                                    .setDescription(getString(R.string.app_description))
                                    .setLink(String.format("http://share.example/app/%s/%s", User.getCurrentUser().getObjectId(), shareText.getObjectId()));
                            SNS.get(SNSType.SNSWeChatCircle).publish(getActivity(), feed, new SNSCallback() {
                                @Override
                                public void done(int resultCode, SNSResponse response,
                                                 SNSException e) {
                                    switch (resultCode) {
                                        // Only RESULT_OK grants the card: it is saved in the
                                        // background and also added to the current user in memory,
                                        // so the next isHaveCard check passes.
                                        case SNS.RESULT_OK:
                                            // 获得一个同城卡
                                            UserCard city = new UserCard(User.getCurrentUser(), Card.CardType.CITY);
                                            city.setFetchWhenSave(true);
                                            city.saveInBackground();
                                            User.getCurrentUser().addHaveCard(city);
                                            UI.makeToast(getActivity(), "分享成功，获取随机片及同城卡");
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }, true);
                        }
                    }, null);
            return;
        }

        // 同城卡每天不能超过限制
        AVQuery<Card> cardQuery = AVObject.getQuery(Card.class);
        // Looks up the city card definition; the first match supplies the daily limit used below.
        cardQuery.whereContainedIn("type", Arrays.asList(Card.CardType.CITY.value()));
        cardQuery.findInBackground(new FindCallback<Card>() {
            @Override
            public void done(final List<Card> cards, AVException e) {
                if (UI.error(getActivity(), e)) {
                    progress.dismiss();
                    return;
                }

                // With no card definition the flow ends silently after dismissing the dialog.
                if (cards.size() == 0) {
                    progress.dismiss();
                    return;
                }

                final Card card = cards.get(0);

                // 判断今天用过了几张同城卡
                AVQuery<CardHistory> cardHistoryQuery = AVObject.getQuery(CardHistory.class);
                // Counts this user's history entries for this card type created since the start of
                // today.
                cardHistoryQuery.whereEqualTo("card_type",card.getCardType().value());
                cardHistoryQuery.whereEqualTo("user",User.getCurrentUser());
                cardHistoryQuery.whereGreaterThanOrEqualTo("createdAt",DateTime.today().toDate());
                cardHistoryQuery.countInBackground(new CountCallback() {
                    @Override
                    public void done(int count, AVException e) {
                        if(UI.error(getActivity(),e )) {
                            progress.dismiss();
                            return;
                        }

                        // Example: with a limit of 3, a count of 3 blocks a non-VIP user, while a
                        // count of 2, or any count for a VIP, goes on.
                        if(count >= card.getLimit() && !User.getCurrentUser().isVip()) {
                            progress.dismiss();
                            UI.makeToast(getActivity(),"你今日已经使用了"+card.getLimit()+"次了，不能再使用了！！！");
                            return;
                        }

                        // Same 500 ms pause as the random flow before opening the city card
                        // screen.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                progress.dismiss();
                                UI.startCardFriend(getActivity(),card.getCardType());
                            }
                        }, 500);
                    }
                });



            }
        });

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
        // Positions past the end of items are ignored.
        if(position <= items.size() -1) {
            UserFriend userFriend = items.get(position);
            // An entry whose data holds a "card" key is a card shortcut, not a friend.
            if(userFriend.getData().containsKey("card")) {
                Card card = (Card)userFriend.getData().get("card");

                switch (card.getCardType()) {
                    case RANDOM:
                        progress.setMessage(getString(R.string.card_random_getting));
                        break;
                    case CITY:
                        progress.setMessage(getString(R.string.card_city_getting));
                        break;
                    default:
                        break;
                }

                // The dialog is shown before the flow starts; the flows dismiss it on their own
                // exits.
                progress.show();

                if(card.getCardType() == Card.CardType.RANDOM) {
                    useRandomCard();
                } else if(card.getCardType() == Card.CardType.CITY) {
                    useCityCard();
                }
            } else {
                // Friend entries open the profile with both the friend and the entry itself.
                UI.startProfileCard(getActivity(), userFriend.getFriend(), userFriend);
            }
        }
    }


    @Override
    public Loader<List<UserFriend>> onCreateLoader(int id, Bundle bundle) {
        // The spinner is shown only for full reloads; paged loads rely on the list's load-more
        // state, ended by onLoadMoreComplete.
        if(lastTime == null) {
            swipeRefresh.setRefreshing(true);
        }
        FriendLoader loader = new FriendLoader(getActivity());
        loader.setLastTime(lastTime);
        loader.setFilter(filter);
        // Clears any earlier error so getError in onLoadFinished reflects only this load.
        loader.setError(null);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<UserFriend>> listLoader, List<UserFriend> users) {
        // Both indicators are stopped whichever kind of load finished.
        swipeRefresh.setRefreshing(false);
        listView.onLoadMoreComplete();

        if(listLoader instanceof FriendLoader) {
            AVException e = ((FriendLoader)listLoader).getError();
            // The error is passed to UI.error and its result ignored, so the returned users are
            // still added below.
            UI.error(getActivity(), e);
        }

        // The loader's own cursor decides between replacing and appending, as load-more may set
        // lastTime while a full reload is still running.
        if(((FriendLoader)listLoader).getLastTime() == null) {
            items.clear();
        }

        items.addAll(users);
        // Runs after both replacing and appending so the adapter redraws from the changed list.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<List<UserFriend>> listLoader) {

    }

    @Override
    public void onRefresh() {
        // Restarts after a 500 ms delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The user may have left the screen in the meantime.
                if (getActivity() == null) {
                    return;
                }
                // Clearing the cursor makes this a full reload that replaces the list.
                lastTime = null;
                getActivity().getSupportLoaderManager()
                        .restartLoader(LOADER_ID_FRIEND, null, HomeFriendListFragment.this);
            }
        }, 500);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // With no child views firstTop stays 0, so refresh stays enabled on an empty list.
        int firstTop = 0;
        if(listView != null && listView.getChildCount() != 0) {
            firstTop = listView.getChildAt(0).getTop();
        }
        // Pull-to-refresh is allowed only while the first visible row is not pushed above the top;
        // a top of -40 disables it.
        swipeRefresh.setEnabled(firstTop >= 0);
    }

    @Override
    public void onLoadMore() {

        // Walks back from the end and stops at the first non-null entry, in effect taking the last
        // shown entry's createdAt; with 20 entries it uses items.get(19). On an empty list
        // lastTime is left unchanged.
        for(int i = items.size()-1; i >= 0; i--) {
            if(items.get(i) instanceof UserFriend) {
                lastTime = items.get(i).getCreatedAt();
                break;
            }
        }

        // Unlike onRefresh it keeps lastTime, so the new loader fetches the next page and
        // onLoadFinished appends it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The user may have left the screen in the meantime.
                if (getActivity() == null) {
                    return;
                }
                getActivity().getSupportLoaderManager()
                        .restartLoader(LOADER_ID_FRIEND, null, HomeFriendListFragment.this);
            }
        }, 500);
    }
}
