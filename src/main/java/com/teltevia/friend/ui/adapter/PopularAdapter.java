/*
 * Binds a ranked list of users. Each row shows the user's profile fields, a like count, and a rank
 * marker that depends only on the row position. Positions 0 to 2 get a medal background, and later
 * positions show their number counting from 1. getView reuses a recycled row through its
 * ViewHolder tag and resets the rank marker on every bind.
 */
package com.teltevia.friend.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltevia.friend.R;
import com.teltevia.friend.model.User;
import com.teltevia.friend.utils.StringUtils;
import com.makeramen.RoundedImageView;

import java.util.List;

public class PopularAdapter extends BaseAdapter {

	private Context context;
	/**
	 * The caller's list is kept by reference, and its order sets each user's rank.
	 */
	private List<User> items;
	private LayoutInflater inflater;

	class ViewHolder {
		RoundedImageView face;
		TextView name;
		ImageView sex;
		TextView age;
		TextView city;
		TextView job;
		TextView company;
		TextView like_count;

		LinearLayout no_bg;
		TextView no;
	}

	public PopularAdapter(Context context, List<User> data) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		this.items = data;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public User getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Unlike the other adapters here, the id is the row position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		if (convertView != null) {

			// Any tag that is not a ViewHolder leaves holder null, so a new row is inflated below.
			try {
				holder = (ViewHolder) convertView.getTag();
			} catch (Exception e) {
			}
		}

		// A recycled view whose tag is missing or is not a ViewHolder is replaced by a freshly
		// inflated row.
		if (convertView == null || holder == null) {

			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.activity_popular_listitem,
					null);

			holder.face = (RoundedImageView) convertView.findViewById(R.id.face);

			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.sex = (ImageView) convertView.findViewById(R.id.sex);

			holder.age = (TextView) convertView.findViewById(R.id.age);
			holder.city = (TextView) convertView.findViewById(R.id.city);
			holder.job = (TextView) convertView.findViewById(R.id.job);
			holder.company = (TextView) convertView.findViewById(R.id.company);
			holder.like_count = (TextView) convertView
					.findViewById(R.id.like_count);

			holder.no_bg = (LinearLayout) convertView.findViewById(R.id.no_bg);
			holder.no = (TextView) convertView.findViewById(R.id.no);

			convertView.setTag(holder);
		}

		User user = getItem(position);

		holder.name.setText(user.getName());
		User.displayFace(user, holder.face);
		holder.sex.setImageResource(user.getSexResourceId());
		holder.age.setText(context.getString(R.string.age_text, user.getAge()));
		// The distance is appended only when present. A city "X" with distance "3km" shows "X /
		// 3km", and an empty distance shows "X" alone.
		holder.city.setText(user.getCity()
				+ (StringUtils.isEmpty(user.getDistance()) ? "" : " / "
						+ user.getDistance()));
		holder.job.setText(user.getJob());
		holder.company.setText(user.getCompany());
		holder.like_count.setText(context.getString(R.string.like_him,
				user.getLikeCount()));

		// A new LayoutParams is set on every bind. The job gets a left margin of 5 pixels only
		// when a company follows it, and 0 otherwise.
		if (StringUtils.isEmpty(user.getCompany())) {
			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT); // 创建LayoutParams对象

			linearParams.setMargins(0, 0, 0, 0);
			holder.job.setLayoutParams(linearParams); // 设置TextView
		} else {
			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT); // 创建LayoutParams对象
			linearParams.setMargins(5, 0, 0, 0);
			holder.job.setLayoutParams(linearParams);
		}

		// Resetting both parts stops a recycled row from keeping a medal or a number it showed for
		// another rank.
		holder.no_bg.setBackgroundResource(R.drawable.icn_rank_bg);
		holder.no.setText("");

		// Position 0 gets gold, 1 gets silver and 2 gets bronze, all without text. Position 5
		// shows "6".
		if (position == 0) {
			holder.no_bg.setBackgroundResource(R.drawable.icn_rank_gold);

		} else if (position == 1) {
			holder.no_bg.setBackgroundResource(R.drawable.icn_rank_silver);
		} else if (position == 2) {
			holder.no_bg.setBackgroundResource(R.drawable.icn_rank_bronze);
		} else {
			holder.no.setText(String.valueOf(position + 1));
		}

		return convertView;
	}
}
