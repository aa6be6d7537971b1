/*
 * Mixes two kinds of rows in one list of UserFriend entries: friend rows and card rows. The kind
 * is chosen per item by whether its data map holds a "card" key. getItemViewType maps that to 1
 * for a card and 0 otherwise, and getView dispatches on it to getCardView or getFriendView. Each
 * of these reuses a passed-in view only when its tag is the matching holder type, and otherwise
 * inflates its own layout. Friend rows show the friend's profile, a VIP marker and a relationship
 * label picked from getDegrees(). Card rows take their color, icon, title and description from the
 * card's type.
 */
package com.teltevia.friend.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltevia.friend.R;
import com.teltevia.friend.model.Card;
import com.teltevia.friend.model.User;
import com.teltevia.friend.model.UserFriend;
import com.teltevia.friend.utils.StringUtils;
import com.makeramen.RoundedImageView;

import java.util.List;

public class FriendAdapter extends BaseAdapter {
	private final String TAG = this.getClass().getSimpleName();
	/* 上下文对象 */
	private Context context;
	/* LayoutInflater对象 */
	private LayoutInflater inflater;
	/* 适配器数据对象 */
	private List<UserFriend> items;

	public FriendAdapter(Context context, List<UserFriend> data) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		this.items = data;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public UserFriend getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// getItemViewType only ever returns 0 or 1, so one of the two cases always sets view.
		switch (getItemViewType(position)) {
		case 0:
			view = getFriendView(position, convertView, parent);
			break;
		case 1:
			view = getCardView(position, convertView, parent);
			break;
		}

		return view;
	}

	@Override
	public int getItemViewType(int position) {
		UserFriend userFriend = getItem(position);
		// getData() must return a non-null map. An item whose map has the "card" key becomes a
		// card row even if it also has a friend; an item without that key is bound as a friend
		// row.
		return userFriend.getData().containsKey("card") ? 1 : 0;
	}
	
	@Override
	public int getViewTypeCount() {
		// This count must be at least the number of distinct values getItemViewType returns, which
		// is two here; type 2 is never produced.
		return 3;
	}
	
	public View getFriendView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		if (convertView != null) {
			try {
				// A view carrying a CardViewHolder tag fails this cast. The exception is printed
				// and holder stays null, so a new friend row is inflated instead.
				holder = (ViewHolder) convertView.getTag();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (convertView == null || holder == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.fragment_home_friend_list_listitem, null);
			holder.face = (RoundedImageView) convertView.findViewById(R.id.face);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.sex = (ImageView) convertView.findViewById(R.id.sex);
			holder.vip = (TextView) convertView.findViewById(R.id.vip);
			holder.age = (TextView) convertView.findViewById(R.id.age);
			holder.city = (TextView) convertView.findViewById(R.id.city);
			holder.job = (TextView) convertView.findViewById(R.id.job);
			holder.company = (TextView) convertView.findViewById(R.id.company);
			holder.relationship = (TextView) convertView.findViewById(R.id.relationship);
			convertView.setTag(holder);
		}
		
		UserFriend userFriend = getItem(position);
		User user = userFriend.getFriend();
		holder.name.setText(user.getName());
		User.displayFace(user, holder.face);
		holder.sex.setImageResource(user.getSexResourceId());
		// GONE rather than INVISIBLE, so non-VIP rows give up the marker's space entirely.
		holder.vip.setVisibility(user.isVip() ? View.VISIBLE : View.GONE);
		holder.age.setText(context.getString(R.string.age_text, user.getAge()));
		// With city "A" and distance "3km" the text is "A / 3km"; with an empty distance it is
		// just "A".
		holder.city.setText(user.getCity() + (StringUtils.isEmpty(user.getDistance()) ? "" : " / " + user.getDistance()));
		holder.job.setText(user.getJob());
		holder.company.setText(user.getCompany());
		
		// Params are rebuilt on each bind because recycled rows keep the previous margin. The job
		// gets no left margin when the company is empty, and 5 pixels otherwise.
		if (StringUtils.isEmpty(user.getCompany())) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 0, 0);
			holder.job.setLayoutParams(params);
		} else {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(5, 0, 0, 0);
			holder.job.setLayoutParams(params);
		}
		
		// A degrees value of 1 selects relationship_friend and 2 selects relationship_FOAF. Any
		// other value, such as 0 or 3, falls back to relationship_unknown.
		switch (userFriend.getDegrees()) {
		case 1:
			holder.relationship.setText(R.string.relationship_friend);
			break;
		case 2:
			holder.relationship.setText(R.string.relationship_FOAF);
			break;
		default:
			holder.relationship.setText(R.string.relationship_unknown);
			break;
		}
		return convertView;
	}
	
	public View getCardView(final int position, View convertView, ViewGroup parent) {
		CardViewHolder holder = null;
		if (convertView != null) {
			try {
				holder = (CardViewHolder) convertView.getTag();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Unlike getFriendView, the layout is inflated before the holder is created; the order
		// does not matter because both are needed before setTag.
		if (convertView == null || holder == null) {
			convertView = inflater.inflate(R.layout.fragment_home_friend_list_listitem_card, null);
			holder = new CardViewHolder();
			holder.bar = (TextView) convertView.findViewById(R.id.bar);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.description = (TextView) convertView.findViewById(R.id.description);
			convertView.setTag(holder);
		}
		
		// Reads the card under the same "card" key that getItemViewType tested, so this method is
		// only reached when the key exists; the value must be a Card or the cast throws.
		Card card = (Card) getItem(position).getData().get("card");
		// The same type color is used for the side bar's background and the title text, so the two
		// always match.
		holder.bar.setBackgroundColor(card.getCardType().getColor());
		holder.icon.setImageResource(card.getCardType().getIcon());
		holder.title.setText(card.getCardType().getTitle());
		holder.title.setTextColor(card.getCardType().getColor());
		holder.description.setText(card.getCardType().getDescription());
		
		return convertView;
	}
	
	
	
	
	class ViewHolder {
		
		RoundedImageView face;// 头像
		TextView name;// 用户姓名
		ImageView sex;// 用户性别图标
		TextView vip;//用户戳爱类型标志
		TextView age;// 用户年龄
		TextView city;//用户所在城市
		TextView job;//用户职位
		TextView company;//工作公司
		TextView relationship;//我和她（他）的社交关系
		
	}
	
	/**
	 * Child views of a card row. It is kept separate from ViewHolder so that the tag type tells
	 * the two row kinds apart.
	 */
	class CardViewHolder {
		TextView bar;
		ImageView icon;
		TextView title;
		TextView description;
	}
	
}
