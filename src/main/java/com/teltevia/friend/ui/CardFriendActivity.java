/*
 * Lists users who share one kind of card with the current user, where the kind comes from a string
 * extra. The extra becomes a CardType, which sets the action bar title and names the cloud
 * function to call. The returned maps are turned into User objects, the assistant and the current
 * user are dropped, and the rest fill the list the adapter shows. Tapping a user opens that user's
 * profile card.
 */
package com.teltevia.friend.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FunctionCallback;
import com.teltevia.friend.R;
import com.teltevia.friend.adapter.CardFriendAdapter;
import com.teltevia.friend.model.Card;
import com.teltevia.friend.model.User;
import com.teltevia.friend.utils.UI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.evrivio.annotation.ViewById;

public class CardFriendActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private final String TAG = getClass().getSimpleName();

	@ViewById(R.id.listview)
	private ListView listView;
	private TextView emptyView;
	private CardFriendAdapter adapter;

	private List<Object> items = new ArrayList<Object>();
	private Card.CardType cardType = Card.CardType.UNKNOWN;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_friend);
		initView();
		initData();
	}

	private void initView() {
		emptyView = (TextView) findViewById(R.id.empty_view);
		listView.setEmptyView(emptyView);

		listView.setOnItemClickListener(this);
	}

	private void initData() {
		try {
			// For example "card_city" becomes "city", then "CITY", which gives CardType.CITY.
			// Locale.US keeps the upper-casing the same whatever the device language.
			cardType = Card.CardType.valueOf(getExtraObj1(String.class).replace("card_", "").toUpperCase(Locale.US));

			adapter = new CardFriendAdapter(this, items, cardType);
			listView.setAdapter(adapter);

		} catch (IllegalArgumentException e) {
			// An extra that names no CardType constant makes valueOf throw, and the screen falls
			// back to UNKNOWN, which keeps the default title.
			cardType = Card.CardType.UNKNOWN;
		}

		switch (cardType) {
		case CITY:
			getSupportActionBar().setTitle(R.string.card_city);
			break;
		case HOMETOWN:
			getSupportActionBar().setTitle(R.string.card_hometown);
			break;
		case JOB:
			getSupportActionBar().setTitle(R.string.card_job);
			break;
		case SCHOOL:
			getSupportActionBar().setTitle(R.string.card_school);
			break;
		case INTEREST:
			getSupportActionBar().setTitle(R.string.card_interest);
			break;
		case VIP:
			getSupportActionBar().setTitle(R.string.card_vip);
			break;
		default:
			break;
		}

		// The cloud function name is the card type's value, and no parameters are passed.
		AVCloud.callFunctionInBackground(cardType.value(), null, new FunctionCallback<ArrayList<HashMap>>() {

			@Override
			public void done(ArrayList<HashMap> hashMaps, AVException e) {
				if (!UI.error(CardFriendActivity.this, e)) {
					List<User> userList = new ArrayList<User>();
					for (HashMap hashMap : hashMaps) {
						try {
							User user = new User(hashMap);
							if (user != null && !user.isAssistant() && !user.isSelf()) {
								userList.add(user);
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
					// The list is replaced as a whole rather than appended to, so a repeated call
					// leaves no duplicate rows.
					items.clear();
					items.addAll(userList);
					listView.setTag(1);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object data = items.get(position);
		if (data instanceof User) {
			User user = (User) data;
			UI.startProfileCard(this, user, null);
		}
	}
}
