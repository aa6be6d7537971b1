/*
 * Binds UserTag entries into rows showing the tagged user's face and name beside the tag's name.
 * getView reuses a passed-in row that already carries a ViewHolder tag; otherwise it inflates the
 * evaluate row layout and caches its child views in a new holder. The list is held by reference,
 * so the caller's changes to it show up on the next redraw.
 */
package com.teltevia.friend.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltevia.friend.R;
import com.teltevia.friend.model.User;
import com.teltevia.friend.model.UserTag;
import com.makeramen.RoundedImageView;

import java.util.List;

public class EvaluateAdapter extends BaseAdapter {

	/* 上下文对象 */
	private Context context;
	/* LayoutInflater对象 */
	private LayoutInflater inflater;
	/* 适配器数据对象 */
	private List<UserTag> items;

	public EvaluateAdapter(Context context, List<UserTag> data) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		this.items = data;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public UserTag getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView != null) {
			// Assumes any recycled view came from this adapter: unlike the guarded casts
			// elsewhere, a tag of another type throws ClassCastException here.
			holder = (ViewHolder) convertView.getTag();
		}
		if (convertView == null || holder == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.fragment_home_my_evaluate_listitem, null);
			holder.face = (RoundedImageView) convertView.findViewById(R.id.face);
			holder.sex = (ImageView) convertView.findViewById(R.id.sex);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			// In this layout the tag text goes into the view whose id is relationship.
			holder.evaluate = (TextView) convertView.findViewById(R.id.relationship);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		UserTag userTag = getItem(position);
		holder.name.setText(userTag.getUser().getName());
		// The text is the tag's own name, while the face and name come from the user attached to
		// that tag; getUser() must be non-null.
		holder.evaluate.setText(userTag.getName());
		User.displayFace(userTag.getUser(), holder.face);
		return convertView;
	}
	

	class ViewHolder {
		RoundedImageView face;// 头像
		ImageView sex;// 性别
		TextView name;// 用户姓名
		TextView evaluate;// 标签
	}
}
