/*
 * Shows the current user's cards in a grid and acts on a tap according to the card's type. Loading
 * fetches the user's cards from the backend, appends a placeholder city card when none was
 * fetched, passes each fetched card to addHaveCard on the current user, and refreshes the adapter,
 * which reads the same list the activity fills. A random card calls a cloud function and opens the
 * profile of the user it returns. A city card either asks the user to share a link to WeChat
 * Moments to earn one, or checks today's uses against the card's limit before opening the
 * card-friend screen for that type. The shared progress dialog is shown before the city path
 * starts, and each exit of that path dismisses it.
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
import android.widget.GridView;
import android.widget.ImageView;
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
import com.teltevia.friend.model.Card.CardType;
import com.teltevia.friend.model.CardHistory;
import com.teltevia.friend.model.ShareText;
import com.teltevia.friend.model.User;
import com.teltevia.friend.model.UserCard;
import com.teltevia.friend.utils.MsgBox;
import com.teltevia.friend.utils.UI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.evrivio.sns.SNS;
import net.evrivio.sns.SNSCallback;
import net.evrivio.sns.SNSException;
import net.evrivio.sns.SNSFeed;
import net.evrivio.sns.SNSResponse;
import net.evrivio.sns.SNSType;
import net.evrivio.util.DateTime;

public class FateCardsActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private final String TAG = this.getClass().getSimpleName();

	private GridView gridView;
	private TextView emptyView;
	private SameCityAdapter adapter;
	/**
	 * Passed by reference to the adapter, so clearing and refilling this list and then calling
	 * notifyDataSetChanged is how the grid updates.
	 */
	private List<UserCard> items = new ArrayList<UserCard>();
	/**
	 * Used only on the city-card path; it is non-cancelable, so the back key cannot close it while
	 * the queries run.
	 */
	private ProgressDialog progress;
	/**
	 * Created on the first random-card tap and reused on later taps.
	 */
	private ProgressDialog randomProgressDialog;
	private User currentUser;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_fate_cards);

		// initView runs first so that the adapter and list exist before the load callback fills
		// them.
		initView();
		initData();
	}

	private void initView() {
		gridView = (GridView) findViewById(R.id.gridview);
		emptyView = (TextView) findViewById(R.id.empty_view);
		gridView.setEmptyView(emptyView);

		adapter = new SameCityAdapter(this, items);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);

		progress = new ProgressDialog(this);
		progress.setCancelable(false);
	}

	private void initData() {
		currentUser = User.getCurrentUser();
		UserCard.find(currentUser, new FindCallback<UserCard>() {

			@Override
			public void done(List<UserCard> userCards, AVException e) {
				// When UI.error reports the exception, the grid keeps its current contents.
				if (UI.error(FateCardsActivity.this, e)) {
					return;
				}
				items.clear();
				items.addAll(userCards);

				// Show a placeholder city card when the user has none yet
				boolean isBg = true;
				Iterator<UserCard> it = userCards.iterator();
				while (it.hasNext()) {
					UserCard item = it.next();
					if (item.getCardType() == CardType.CITY) {
						isBg = false;
						break;
					}
				}
				// The placeholder goes into items only, not userCards, so the loop below never
				// passes it to addHaveCard; e.g. fetched RANDOM and VIP give a grid of RANDOM,
				// VIP, CITY.
				if (isBg) {
					UserCard bgItem = new UserCard(User.getCurrentUser(),
							CardType.CITY);
					items.add(bgItem);
				}

				Iterator<UserCard> _it = userCards.iterator();
				while (_it.hasNext()) {
					UserCard matchCard = _it.next();
					User.getCurrentUser().addHaveCard(matchCard);
				}
				adapter.notifyDataSetChanged();

			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The position indexes items directly, which matches the rows because the adapter reads
		// the same list.
		UserCard card = items.get(position);
		if (card.getCardType() == CardType.RANDOM) {

			useRandomCard();

		} else if (card.getCardType() == CardType.CITY) {

			// The dialog is shown here rather than inside useCityCard, and every branch of
			// useCityCard dismisses it. VIP taps only show a toast, and any other type does
			// nothing.
			progress.setMessage(getString(R.string.card_city_getting));
			progress.show();
			useCityCard();

		} else if (card.getCardType() == CardType.VIP) {
			UI.makeToast(this, "拥有会员卡你可以不受限制地使用缘分卡片！");
		}

	}

	private void useRandomCard() {
		// Show is called before setContentView so that the custom layout replaces the default
		// content the dialog sets up on its first show; later taps only reach the show call below.
		if (randomProgressDialog == null) {
			randomProgressDialog = new ProgressDialog(this);
			randomProgressDialog.setCancelable(false);
			randomProgressDialog.show();
			randomProgressDialog
					.setContentView(R.layout.progress_dialog_random_card);
		}
		randomProgressDialog.show();
		// 使用随机缘分卡
		AVCloud.callFunctionInBackground("card_random", null,
				new FunctionCallback() {
					@SuppressWarnings("unchecked")
					@Override
					public void done(Object object, AVException e) {
						// On a cloud-function error the dialog closes and no profile opens.
						if (UI.error(FateCardsActivity.this, e)) {
							randomProgressDialog.dismiss();
							return;
						}

						HashMap<String, Object> result = (HashMap<String, Object>) object;
						// The result is read as a map of user fields; a null or empty map counts
						// as no match, which closes the dialog and shows the failure toast.
						final User user = result == null || result.isEmpty() ? null : new User(result);
						if (user == null) {
							randomProgressDialog.dismiss();
							UI.makeToast(FateCardsActivity.this,
									R.string.card_random_fail);
							return;
						}

						// Keeps the dialog up for another 1.2 seconds, then closes it and opens
						// the returned user's profile.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								randomProgressDialog.dismiss();
								UI.startProfileCard(FateCardsActivity.this,
										user);
							}
						}, 1200);

					}
				});
	}

	private void useCityCard() {
		if (!User.getCurrentUser().isHaveCard(CardType.CITY)) {
			progress.dismiss();
			// Without a city card the user is asked to share first; the listener passed here
			// builds and publishes a link feed with the app's share text.
			MsgBox.show(FateCardsActivity.this, "分享到微信朋友圈马上可以使用同城卡",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							ShareText shareText = AppConfig
									.getShareContent("app");
							Bitmap icon = BitmapFactory.decodeResource(
									getResources(), R.drawable.ic_launcher);
							// The launcher icon is scaled to 100 by 100 pixels for the feed
							// thumbnail.
							Bitmap thumb = Bitmap.createScaledBitmap(icon, 100,
									100, true);

							// The link carries the current user's objectId and the share text's
							// objectId as two path segments.
							SNSFeed feed = new SNSFeed(SNSFeed.FeedType.Link)
									.setTitle(shareText.getContent())
									.setThumbImage(thumb)
									.setDescription(
											getString(R.string.app_description))
									.setLink(
											String.format(
													"http://share.example/app/%s/%s",
													User.getCurrentUser()
															.getObjectId(),
													shareText.getObjectId()));
							SNS.get(SNSType.SNSWeChatCircle).publish(
									FateCardsActivity.this, feed,
									new SNSCallback() {

										@Override
										public void done(int resultCode,
												SNSResponse response,
												SNSException e) {

											// Only SNS.RESULT_OK grants a card; any other result
											// code leaves the user without one and shows nothing.
											switch (resultCode) {
											case SNS.RESULT_OK:
												UserCard userCard = new UserCard(
														User.getCurrentUser(),
														CardType.CITY);
												// setFetchWhenSave asks the backend to send back the
												// saved fields; the card is recorded on the user
												// without waiting for the background save to finish.
												userCard.setFetchWhenSave(true);
												userCard.saveInBackground();
												User.getCurrentUser()
														.addHaveCard(userCard);
												UI.makeToast(
														FateCardsActivity.this,
														"分享成功，获取随机片及同城卡");
												break;
											}
										}
									}, true);

						}
					}, null);
		} else {

			// Looks up the city card definition; the one-element list makes whereContainedIn match
			// only the city type value.
			AVQuery<Card> cardQuery = AVObject.getQuery(Card.class);
			cardQuery.whereContainedIn("type", Arrays.asList(CardType.CITY
					.value()));
			cardQuery.findInBackground(new FindCallback<Card>() {

				@Override
				public void done(List<Card> cards, AVException e) {
					if (UI.error(FateCardsActivity.this, e)) {
						progress.dismiss();
						return;
					}

					// With no definition found, the dialog closes and nothing else happens.
					if (cards.size() == 0) {
						progress.dismiss();
						return;
					}
					// If several definitions match, only the first is used, and its limit and type
					// drive the checks below.
					final Card card = cards.get(0);
					// Count how often this card was used today
					AVQuery<CardHistory> historyCardQuery = AVObject
							.getQuery(CardHistory.class);
					historyCardQuery.whereEqualTo("card_type",
							card.getCardType().value());
					historyCardQuery.whereEqualTo("user",
							User.getCurrentUser());
					historyCardQuery.whereGreaterThanOrEqualTo(
							"createdAt", DateTime.today().toDate());

					historyCardQuery.countInBackground(new CountCallback() {
						@Override
						public void done(int count, AVException e) {
							if (UI.error(FateCardsActivity.this, e)) {
								progress.dismiss();
								return;
							}

							// Non-VIP users are blocked once today's count reaches the limit; e.g.
							// with limit 3, three entries show the toast and stop, while two let
							// the screen open. VIP users skip this check.
							if (count >= card.getLimit()
									&& !User.getCurrentUser().isVip()) {
								progress.dismiss();
								UI.makeToast(FateCardsActivity.this, "你今日已经使用了"
										+ card.getLimit() + "次了，不能再使用了！！！");
								return;
							}

							// Waits 500 ms, then dismisses the dialog and opens the card-friend
							// screen for this card's type.
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									progress.dismiss();
									UI.startCardFriend(FateCardsActivity.this,
											card.getCardType());
								}
							}, 500);
						}
					});
				}
			});
		}
	}

	/**
	 * Holds the list passed in, which is the activity's items, so changes there appear after
	 * notifyDataSetChanged.
	 */
	public class SameCityAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;
		private List<UserCard> items;

		public SameCityAdapter(Context context, List<UserCard> data) {
			this.context = context;
			inflater = LayoutInflater.from(this.context);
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
			return position;
		}

		/**
		 * A recycled row is reused only when it carries a ViewHolder tag; otherwise a new row is
		 * inflated and tagged. Icon, title, title color and description all come from the item's
		 * CardType, so two cards of the same type look the same.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			}
			if (convertView == null || holder == null) {
				convertView = inflater.inflate(
						R.layout.activity_fate_cards_listitem, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView
						.findViewById(R.id.icon);
				holder.title = (TextView) convertView
						.findViewById(R.id.title);
				holder.description = (TextView) convertView
						.findViewById(R.id.description);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			UserCard item = items.get(position);
			holder.icon.setImageResource(item.getCardType().getIcon());
			holder.title.setText(item.getCardType().getTitle());
			holder.title.setTextColor(item.getCardType().getColor());
			holder.description
					.setText(item.getCardType().getDescription());

			return convertView;
		}

		/**
		 * Caches a row's child views, so findViewById runs once per inflated row and not on every
		 * bind.
		 */
		class ViewHolder {
			ImageView icon;
			TextView title;
			TextView description;
		}
	}
}
