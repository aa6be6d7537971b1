/*
 * Shows users who belong to one card type as reusable list rows. Each list item is cast to User
 * and bound into a row whose child views are cached in a ViewHolder stored as the row's tag.
 * getView hands off to getFriendView, which inflates the row layout only when the passed-in view
 * carries no holder. It then fills name, face, sex icon, age, city with optional distance, job and
 * company. The card type is fixed at construction, so every row gets the same relationship label,
 * derived from that type's title.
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
import com.teltevia.friend.utils.StringUtils;
import com.makeramen.RoundedImageView;

import java.util.List;

public class CardFriendAdapter extends BaseAdapter {
	/* 上下文对象 */
	private Context context;
	/* LayoutInflater对象 */
	private LayoutInflater inflater;
	/* 适配器数据对象 */
	private List<Object> items;
	/**
	 * Never reassigned after construction; its title resource supplies the relationship text shown
	 * on every row.
	 */
	private Card.CardType cardType;
	
	/**
	 * The list is kept by reference, not copied, so getCount and getItem always reflect the
	 * caller's current contents.
	 */
	public CardFriendAdapter(Context context, List<Object> data, Card.CardType cardType) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		this.items = data;
		this.cardType = cardType;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, so an id follows the slot rather than the user when
		// the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getFriendView(position, convertView, parent);
	}
	
	/**
	 * Every item must be a User; any other object makes the cast at getItem throw
	 * ClassCastException.
	 */
	public View getFriendView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		if (convertView != null) {
			try {
				// A tag that is not a ViewHolder fails the cast here; the failure is swallowed and
				// holder stays null, so a fresh row is inflated below.
				holder = (ViewHolder) convertView.getTag();
			} catch (Exception e) {

			}
		}
		if (convertView == null || holder == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.fragment_home_friend_list_listitem, null);
			holder.face = (RoundedImageView) convertView.findViewById(R.id.face);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.sex = (ImageView) convertView.findViewById(R.id.sex);
			holder.age = (TextView) convertView.findViewById(R.id.age);
			holder.city = (TextView) convertView.findViewById(R.id.city);
			holder.job = (TextView) convertView.findViewById(R.id.job);
			holder.company = (TextView) convertView.findViewById(R.id.company);
			holder.relationship = (TextView) convertView.findViewById(R.id.relationship);
			convertView.setTag(holder);
		}

		User friend = (User) getItem(position);
		holder.name.setText(friend.getName());
		User.displayFace(friend, holder.face);
		holder.sex.setImageResource(friend.getSexResourceId());
		holder.age.setText(context.getString(R.string.age_text, friend.getAge()));
		// With city "A" and distance "3km" the text is "A / 3km"; with an empty distance it is
		// just "A".
		holder.city.setText(friend.getCity() + (StringUtils.isEmpty(friend.getDistance()) ? "" : " / " + friend.getDistance()));
		holder.job.setText(friend.getJob());
		holder.company.setText(friend.getCompany());
		// 卡片标题去掉“卡”字作为关系文字
		holder.relationship.setText(context.getString(cardType.getTitle()).replace("卡", ""));
		
		// New params are set on every bind because a recycled row may still carry the other
		// margin. The job gets no left margin when the company is empty, and 5 pixels otherwise.
		if (StringUtils.isEmpty(friend.getCompany())) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 0, 0);
			holder.job.setLayoutParams(params);
		} else {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(5, 0, 0, 0);
			holder.job.setLayoutParams(params);
		}
		
		return convertView;
	}
	
	/**
	 * Caches the row's child views so that a recycled row skips the findViewById lookups.
	 */
	class ViewHolder {
		
		RoundedImageView face;// 头像
		TextView name;// 用户姓名
		ImageView sex;// 用户性别图标
		TextView age;// 用户年龄
		TextView city;//用户所在城市
		TextView job;//用户职位
		TextView company;//工作公司
		TextView relationship;//我和她（他）的社交关系
		
	}
}
