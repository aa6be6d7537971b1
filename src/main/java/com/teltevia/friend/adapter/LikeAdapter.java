/*
 * Lists Like records as profile rows. Each row shows either the like's user or its like user,
 * picked per item in getItem. getView reuses a passed-in view whose tag is a ViewHolder, or else
 * inflates the like row layout and caches its children. It then fills face, name, sex, age, city
 * with optional distance, job and company, plus a like-count line built from the chosen user. The
 * list is held by reference, so the caller's edits appear on the next redraw.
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
import com.teltevia.friend.model.Like;
import com.teltevia.friend.model.User;
import com.teltevia.friend.utils.StringUtils;
import com.makeramen.RoundedImageView;

import java.util.List;

public class LikeAdapter extends BaseAdapter {
	/* 上下文对象 */
	private Context context;
	/* LayoutInflater对象 */
	private LayoutInflater inflater;
	/* 适配器数据对象 */
	private List<Like> items;
	
	public LikeAdapter(Context context, List<Like> data) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		this.items = data;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public User getItem(int position) {
		// getUser() must be non-null, since isSelf() is called on it. When that user reports
		// isSelf(), getLikeUser() is returned instead, and every field of the row, the like count
		// included, comes from the returned user.
		return items.get(position).getUser().isSelf() ? items.get(position).getLikeUser() : items.get(position).getUser();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		if (convertView != null) {
			try {
				// A tag that is not a ViewHolder makes the cast throw; the exception is swallowed
				// and holder stays null, so the row is inflated anew below.
				holder = (ViewHolder) convertView.getTag();
			} catch (Exception e) {
				
			}
		}
		if (convertView == null || holder == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.fragment_home_friend_like_listitem, null);
			holder.face = (RoundedImageView) convertView.findViewById(R.id.face);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.sex = (ImageView) convertView.findViewById(R.id.sex);
			holder.age = (TextView) convertView.findViewById(R.id.age);
			holder.city = (TextView) convertView.findViewById(R.id.city);
			holder.job = (TextView) convertView.findViewById(R.id.job);
			holder.company = (TextView) convertView.findViewById(R.id.company);
			holder.like_count = (TextView) convertView.findViewById(R.id.like_count);
			convertView.setTag(holder);
		}
		
		User friend = getItem(position);
		holder.name.setText(friend.getName());
		User.displayFace(friend, holder.face);
		holder.sex.setImageResource(friend.getSexResourceId());
		holder.age.setText(context.getString(R.string.age_text, friend.getAge()));
		// With city "A" and distance "3km" the text is "A / 3km"; with an empty distance it is
		// just "A".
		holder.city.setText(friend.getCity() + (StringUtils.isEmpty(friend.getDistance()) ? "" : " / " + friend.getDistance()));
		holder.job.setText(friend.getJob());
		holder.company.setText(friend.getCompany());
		// The like_him format string receives the chosen user's getLikeCount() as its single
		// argument.
		holder.like_count.setText(context.getString(R.string.like_him, friend.getLikeCount()));
		
		// Params are rebuilt on every bind so a recycled row does not keep the previous margin.
		// The job gets no left margin when the company is empty, and 5 pixels otherwise.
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
	 * Caches the row's child views on the tag so a recycled row skips findViewById; like_count
	 * replaces the relationship view of the friend rows.
	 */
	class ViewHolder {
		
		RoundedImageView face;// 头像
		TextView name;// 用户姓名
		ImageView sex;// 用户性别图标
		TextView age;// 用户年龄
		TextView city;//用户所在城市
		TextView job;//用户职位
		TextView company;//工作公司
		TextView like_count;// 喜欢人数
		
	}
}
