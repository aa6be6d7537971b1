/*
 * Shows the signed-in user's cards in a list and runs the action for a tapped card. initData loads
 * the user's UserCard records into the shared items list, appends a placeholder city card when
 * none came back, and registers the fetched cards on the current user. SameCityAdapter draws its
 * rows from that same list. A tap dispatches on card type: a random card calls a cloud function
 * and opens the returned profile. A city card either checks today's uses against the card limit
 * or, if the user lacks it, offers a share that grants it. onItemClick shows the progress dialog,
 * and every branch of the two use methods dismisses it.
 */
package com.teltevia.friend.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.FunctionCallback;
import com.teltevia.friend.AppConfig;
import com.teltevia.friend.R;
import com.teltevia.friend.model.Card;
import com.teltevia.friend.model.CardHistory;
import com.teltevia.friend.model.ShareText;
import com.teltevia.friend.model.User;
import com.teltevia.friend.model.UserCard;
import com.teltevia.friend.utils.MsgBox;
import com.teltevia.friend.utils.UI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.evrivio.sns.SNS;
import net.evrivio.sns.SNSCallback;
import net.evrivio.sns.SNSException;
import net.evrivio.sns.SNSFeed;
import net.evrivio.sns.SNSResponse;
import net.evrivio.sns.SNSType;
import net.evrivio.util.DateTime;

/**
 * 个人页中的卡片列表
 *
 */
public class HomeMyCardFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Built over the same list object as items, so any change to items shows up once
     * notifyDataSetChanged is called.
     */
    private SameCityAdapter adapter;
    private TextView emptyView;
    private ListView listView;
    private User currentUser;
    /**
     * Backing list for both the adapter and onItemClick, so a row position is used directly as an
     * index into it.
     */
    private List<UserCard> items = new ArrayList<UserCard>();
    private ProgressDialog progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, and the result becomes this fragment's root view.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_home_my_card, null);
        initView(view);
        // initData runs on every onCreateView, so recreating the view reloads the cards from the
        // server.
        initData();
        return view;
    }

    private void initView(View view) {
        listView = (ListView) view.findViewById(R.id.listview);
        emptyView = (TextView) view.findViewById(R.id.empty_view);
        listView.setEmptyView(emptyView);

        adapter = new SameCityAdapter(getActivity(), items);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this);

        progress = new ProgressDialog(getActivity());
        // Not cancelable, so the back key cannot close it while a card request is pending; only
        // the use methods dismiss it.
        progress.setCancelable(false);
    }

    private void initData() {
        currentUser = User.getCurrentUser();
        // When UI.error reports a failure, items is left untouched, so the list keeps its previous
        // rows or shows the empty view.
        UserCard.find(currentUser, new FindCallback<UserCard>() {
            @Override
            public void done(List<UserCard> results, AVException e) {
                if (!UI.error(getActivity(), e)) {
                    // Clearing before addAll keeps a repeated load from duplicating rows.
                    items.clear();
                    items.addAll(results);

                    //没有同城卡时也在列表中显示一张同城卡
                    boolean noCityCard = true;
                    // Any single CITY card among the results is enough to skip the placeholder.
                    for (UserCard card : results) {
                        if (card.getCardType() == Card.CardType.CITY) {
                            noCityCard = false;
                            break;
                        }
                    }
                    if (noCityCard == true) {
                        // The placeholder goes after the fetched cards: results [RANDOM] become
                        // items [RANDOM, CITY].
                        items.add(new UserCard(User.getCurrentUser(), Card.CardType.CITY));
                    }
                    // Only the fetched results are passed to addHaveCard; the placeholder added
                    // above never is.
                    for (UserCard card : results) {
                        User.getCurrentUser().addHaveCard(card);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position may point at the placeholder city card, which is handled like a fetched
        // one.
        UserCard card = items.get(position);
        if (card.getCardType() == Card.CardType.RANDOM) {
            progress.setMessage(getString(R.string.card_random_getting));
            progress.show();
            useRandomCard();
        } else if (card.getCardType() == Card.CardType.CITY) {
            progress.setMessage(getString(R.string.card_city_getting));
            progress.show();
            useCityCard();
        } else if (card.getCardType() == Card.CardType.VIP) {
            // A VIP card only shows a toast, and a card of any other type does nothing on tap.
            UI.makeToast(getActivity(), "拥有会员卡你可以不受限制地使用缘分卡片！");
        }
    }

    private void useRandomCard() {
        // Called with no parameters; the result is cast to a HashMap, so any other result type
        // throws ClassCastException.
        AVCloud.callFunctionInBackground("card_random", null, new FunctionCallback() {
            @Override
            public void done(Object object, AVException e) {
                if (UI.error(getActivity(), e)) {
                    progress.dismiss();
                } else {
                    final HashMap map = (HashMap) object;
                    final User user = new User(map);

                    if (user == null) {
                        progress.dismiss();
                        UI.makeToast(getActivity(), R.string.card_random_fail);
                    } else {
                        // The progress dialog stays up 500 ms longer, and then it is dismissed and
                        // the profile is opened in the same runnable.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                progress.dismiss();
                                UI.startProfileCard(getActivity(), user);
                            }
                        }, 500);
                    }
                }
            }
        });
    }

    /**
     * Expects the progress dialog to be showing already, since onItemClick shows it before calling
     * here.
     */
    private void useCityCard() {
        // 判断有没有卡
        if (User.getCurrentUser().isHaveCard(Card.CardType.CITY)) {
            //有这张卡可以直接使用

            AVQuery<Card> query = AVObject.getQuery(Card.class);
            // Loads the card definition for the city type; only the first result is used, for its
            // type and its daily limit.
            query.whereContainedIn("type", Arrays.asList(Card.CardType.CITY.value()));
            query.findInBackground(new FindCallback<Card>() {
                @Override
                public void done(final List<Card> results, AVException e) {
                    if (UI.error(getActivity(), e)) {
                        progress.dismiss();
                    } else if (results.size() == 0) {
                        progress.dismiss();
                    } else {
                        final Card card = results.get(0);
                        AVQuery<CardHistory> historyQuery = AVObject.getQuery(CardHistory.class);
                        historyQuery.whereEqualTo("card_type", card.getCardType().value());
                        historyQuery.whereEqualTo("user", User.getCurrentUser());
                        // Counts only history rows created since the start of DateTime.today(),
                        // which gives the uses made today.
                        historyQuery.whereGreaterThanOrEqualTo("createdAt", DateTime.today().toDate());
                        historyQuery.countInBackground(new CountCallback() {
                            @Override
                            public void done(int count, AVException e) {
                                if (UI.error(getActivity(), e)) {
                                    progress.dismiss();
                                    return;
                                }
                                // With a limit of 3, a count of 3 blocks a non-VIP user, while a
                                // count of 2 lets the user open the card screen.
                                if (count >= card.getLimit() && !(User.getCurrentUser().isVip())) {
                                    progress.dismiss();
                                    UI.makeToast(getActivity(), "你今日已经使用了" + card.getLimit() + "次了，不能再使用了！！！");
                                } else {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            progress.dismiss();
                                            UI.startCardFriend(getActivity(), card.getCardType());
                                        }
                                    }, 500);
                                }
                            }
                        });
                    }
                }
            });

        } else {
            //要分享后才有这张卡
            progress.dismiss();
            // The progress dialog was shown by onItemClick, so it is dismissed before the share
            // prompt appears.
            MsgBox.show(getActivity(),
                    "分享到微信朋友圈马上可以使用同城卡",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The "app" share content supplies both the feed title and the object
                            // id placed in the link.
                            ShareText shareText = AppConfig.getShareContent("app");
                            //构造缩略图
                            Bitmap thumb = Bitmap.createScaledBitmap(
                                    BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher),
                                    100,
                                    100,
                                    true);

                            // The link combines the current user's object id with the share text's
                            // object id.
                            SNSFeed feed = new SNSFeed(SNSFeed.FeedType.Link)
                                    // 分享内容
                                    .setTitle(shareText.getContent())
                                            // 缩略图
                                    .setThumbImage(thumb)
                                            // 网页描述
                                    .setDescription(getString(R.string.app_description))
                                            // 点击跳转的网页地址
                                    .setLink(String.format("http://share.example/app/%s/%s",
                                            User.getCurrentUser().getObjectId(), shareText.getObjectId()));

                            //分享流程
                            SNS.get(SNSType.SNSWeChatCircle).publish(getActivity(), feed, new SNSCallback() {
                                @Override
                                public void done(int code, SNSResponse response, SNSException e) {
                                    // Only RESULT_OK grants the card; any other code is ignored
                                    // silently and the user gets nothing.
                                    switch (code) {
                                        case SNS.RESULT_OK: //成功
                                            //这里要记录获取到的卡
                                            UserCard card = new UserCard(User.getCurrentUser(), Card.CardType.CITY);
                                            // The new card is saved in the background, while
                                            // addHaveCard updates the in-memory user at once, so
                                            // local state does not wait on the save.
                                            card.setFetchWhenSave(true);
                                            card.saveInBackground();
                                            User.getCurrentUser().addHaveCard(card);

                                            UI.makeToast(getActivity(), "分享成功，获取随机片及同城卡");
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }, true);
                        }
                    },
                    null);
        }
    }

    /**
     * Draws one row per UserCard, with the icon, title, title colour and description all taken
     * from the card's type.
     */
    public class SameCityAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        /**
         * The same list instance as the fragment's items, not a copy, so the fragment's changes
         * show up here.
         */
        private List<UserCard> items;

        public SameCityAdapter(Context context, List<UserCard> data) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
            this.items = data;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public UserCard getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, so ids shift whenever the list is reloaded.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder = null;
            if (view != null) {
                holder = (ViewHolder) view.getTag();
            }

            // A recycled view without a holder tag is inflated again rather than reused.
            if (view == null || holder == null) {
                view = inflater.inflate(R.layout.fragment_home_my_card_listitem, null);
                holder = new ViewHolder();

                holder.icon = (ImageView) view.findViewById(R.id.icon);
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.description = (TextView) view.findViewById(R.id.description);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            UserCard card = items.get(position);

            // Every shown value comes from the card type, so the placeholder and a fetched card of
            // the same type look identical.
            holder.icon.setImageResource(card.getCardType().getIcon());
            holder.title.setText(card.getCardType().getTitle());
            holder.title.setTextColor(card.getCardType().getColor());
            holder.description.setText(card.getCardType().getDescription());
            return view;
        }

        /**
         * Caches the three child views so that recycled rows skip the findViewById lookups.
         */
        class ViewHolder {
            ImageView icon;
            TextView title;
            TextView description;
        }
    }

}
