/*
 * Lists the UserFriend entries returned by a FriendLoader in a ListView, with a per-row invite
 * button. onCreate builds the view first, so the adapter exists before loader 0 starts. The
 * activity and its FriendAdapter share one list instance. Each finished load clears that list and
 * refills it in place, and the adapter is then told to redraw. Tapping a row opens that friend's
 * profile card, and tapping a row's invite button opens the share screen.
 */
package com.teltevia.friend.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.teltevia.friend.R;
import com.teltevia.friend.model.User;
import com.teltevia.friend.model.UserFriend;
import com.teltevia.friend.ui.loader.FriendLoader;
import com.teltevia.friend.utils.UI;
import com.makeramen.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class InviteActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<UserFriend>> {
	
	private final String TAG = getClass().getSimpleName();
	
	private ListView listView;	
	private FriendAdapter adapter;
	/**
	 * The adapter holds this same list object, so it must only be changed in place; assigning a
	 * new list would leave the adapter showing the old one.
	 */
	private List<UserFriend> items = new ArrayList<UserFriend>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite);
		initView();
		initData();
	}
	
	private void initView() {
		listView = (ListView) findViewById(R.id.listview);
		
		adapter = new FriendAdapter(this, items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}
	
	private void initData() {
		// With id 0, initLoader reuses a loader that already exists under that id and delivers its
		// last result instead of loading again.
		getSupportLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public Loader<List<UserFriend>> onCreateLoader(int id, Bundle bundle) {
		return new FriendLoader(this);
	}
	
	@Override
	public void onLoadFinished(Loader<List<UserFriend>> loader, List<UserFriend> data) {
		// The loader's error goes to UI.error first; the returned data is applied below whatever
		// that call returns.
		UI.error(this, ((FriendLoader) loader).getError());
		items.clear();
		items.addAll(data);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onLoaderReset(Loader<List<UserFriend>> loader) {
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		UserFriend userFriend = items.get(position);
		UI.startProfileCard(this, userFriend.getFriend(), userFriend);
	}
	
	/**
	 * One listener serves every row; it finds its row through the position that getView stores in
	 * the button's tag.
	 */
	private View.OnClickListener clickInvite = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The tag is the boxed int position set in getView, so this unboxing cast matches it.
			int position = (Integer) v.getTag();
			UserFriend userFriend = items.get(position);
			UI.startShareFriend(InviteActivity.this);
		}
	};
	
	public class FriendAdapter extends BaseAdapter{

		private Context context;
        private List<UserFriend> items;

		private LayoutInflater inflater;
		
		class ViewHolder {
			RoundedImageView face;
			TextView name;
			Button invite;
		}
		
		public FriendAdapter(Context context, List<UserFriend> data) {
			this.context = context;
			inflater = LayoutInflater.from(this.context);
			items = data;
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
			// Row ids are just positions, so an id only holds for the current contents of the
			// list.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder view = null;
			
			// A recycled row is reused only if its tag holds a ViewHolder; otherwise a new row is
			// inflated and its holder attached.
			if(convertView != null){
				view = (ViewHolder) convertView.getTag();
			}
			
			if(convertView == null || view == null){
				view = new ViewHolder();
				convertView = inflater.inflate(R.layout.activity_invite_listitem, null);
						
				view.face = (RoundedImageView)convertView.findViewById(R.id.face);			
				view.name = (TextView)convertView.findViewById(R.id.name);	
				view.invite = (Button)convertView.findViewById(R.id.invite);
				convertView.setTag(view);
			}
			
			UserFriend userFriend = items.get(position);
			User user = userFriend.getFriend();
			
			view.name.setText(user.getName());			
			
			// The tag is set on every bind, because a recycled row may now show a different
			// position than before.
			view.invite.setTag(position);
			view.invite.setOnClickListener(clickInvite);
			return convertView;
		}
	}
}
