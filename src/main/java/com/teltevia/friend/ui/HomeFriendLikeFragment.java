package com.teltevia.friend.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.teltevia.friend.R;
import com.teltevia.friend.adapter.LikeAdapter;
import com.teltevia.friend.model.Like;
import com.teltevia.friend.model.User;
import com.teltevia.friend.ui.loader.LikeLoader;
import com.teltevia.friend.ui.view.LoadMoreListView;
import com.teltevia.friend.utils.UI;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 我萌和萌我
 *
 */
@SuppressLint("ValidFragment")
public class HomeFriendLikeFragment extends BaseFragment implements
AdapterView.OnItemClickListener, AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener,
LoadMoreListView.OnLoadMoreListener, LoaderManager.LoaderCallbacks<List<Like>> {
	
	/** 列表控件 */
	private LoadMoreListView listView;
	/** 为空时的提示控件 */
	private TextView emptyView;
	/** Item适配器 */
	private LikeAdapter adapter;
	/** 下拉刷新容器 */
	private SwipeRefreshLayout swipeRefresh;
	/** 日志打印TAG */
	private final String TAG = this.getClass().getSimpleName();
	/** 加载好友Loader的ID */
	private final int LOADER_ID_I_LIKE = 0xf7;
	/**
	 * Both instances use the activity's shared LoaderManager, so their IDs must differ, or one
	 * list would receive the other's loader.
	 */
	private final int LOADER_ID_LIKE_ME = 0xf8;
	/** 当前的Like Items */
	private List<Like> items = new ArrayList<Like>();
	/** 最后一次获取数据的时间 */
	private Date lastTime = null;
	/** 正向还是反向加载 */
	private boolean likeMe = true;
	
	/** 当前LOADER_ID, the one that goes with the default likeMe */
	private int loaderId = LOADER_ID_LIKE_ME;
	
	public HomeFriendLikeFragment() {
	}
	
	
	
	/**
	 * true lists users who like the current user. false lists users the current user likes.
	 */
	public HomeFriendLikeFragment(boolean likeMe) {
		this.likeMe = likeMe;
		if(this.likeMe){
			this.loaderId = LOADER_ID_LIKE_ME;
		}else{
			this.loaderId = LOADER_ID_I_LIKE;
		}
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_home_friend_like, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initView();
		initData();
		
	}
	
	/**
	 * 初始化界面
	 */
	private void initView(){
		
		View view = getView();
		
		swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
		emptyView = (TextView) view.findViewById(R.id.empty_view);
		listView = (LoadMoreListView) view.findViewById(R.id.listview_more);
		listView.setEmptyView(emptyView);
		listView.setOnItemClickListener(this);
		listView.setEmptyView(emptyView);
		adapter = new LikeAdapter(getActivity(), items);
		listView.setAdapter(adapter);
		
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorScheme(R.color.loading_red_light,
				R.color.loading_blue_light, R.color.loading_red_light,
				R.color.loading_blue_light);
		listView.setOnScrollListener(this);
		//定义回调，当滚动到底部时，加载更多数据
		listView.setOnLoadMoreListener(this);
		
		emptyView.setText(this.isILike()?R.string.ilike_empty_message:R.string.like_me_empty_message);
		
	}

	private void initData(){
		
		// restartLoader replaces any loader with this ID. lastTime decides whether this is a full
		// reload or the next page.
		getActivity().getSupportLoaderManager().restartLoader(loaderId, null,
				this);
		
	}
	
	/**
	 * 刷新
	 */
	public void restartLoad(){
		// A null lastTime makes the next load show the spinner and replace the list instead of
		// appending.
		this.lastTime = null;
		initData();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The loader is destroyed on pause, so results finishing afterwards are not delivered, and
		// its spinner and load-more footer are closed with it.
		getActivity().getSupportLoaderManager().destroyLoader(loaderId);
		swipeRefresh.setRefreshing(false);
		listView.onLoadMoreComplete();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		User otherUser = null;
		// A Like links two users; this opens the one that is not the current user.
		if(items.get(position).getUser().isSelf()){
			otherUser = items.get(position).getLikeUser();
		}else{
			otherUser = items.get(position).getUser();
		}
		
		if(otherUser == null){
			UI.makeToast(getActivity(), R.string.unknown_error);
			return;
		}
		
		UI.startProfileCard(getActivity(), otherUser, null);
	}

	@Override
	public Loader<List<Like>> onCreateLoader(int id, Bundle bundle) {
		
		// The spinner is shown only for full reloads. Page loads rely on the list footer.
		if(lastTime == null){
    		swipeRefresh.setRefreshing(true);
		}
		
		LikeLoader loader = new LikeLoader(getActivity(), lastTime, this.likeMe);
		
		loader.setError(null);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<List<Like>> loader, List<Like> likes) {
		
		// Both indicators are reset for either kind of load.
		swipeRefresh.setRefreshing(false);
		listView.onLoadMoreComplete();
		
		if (loader instanceof LikeLoader) {
			AVException error = ((LikeLoader) loader).getError();
			if(UI.error(getActivity(), error)){
				
			}
		}
		
		// A full reload replaces the items; a page appends to them. For example, 20 items plus a
		// page of 10 gives 30. The loader's own cursor decides, as load-more may set lastTime while
		// a full reload is still running.
		if(((LikeLoader) loader).getLastDate() == null){
			items.clear();
		}
		items.addAll(likes);
    	adapter.notifyDataSetChanged();
    	
	}

	@Override
	public void onLoaderReset(Loader<List<Like>> loader) {
	}

	@Override
	public void onRefresh() {
		
		// lastTime is reset inside the delayed task, just before the reload.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// The user may have left the screen in the meantime.
				if (getActivity() == null) {
					return;
				}
				lastTime = null;
				getActivity().getSupportLoaderManager().restartLoader(loaderId, null,
						HomeFriendLikeFragment.this);
			}
		}, 500);
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Pull-to-refresh is enabled only when the first child's top is at or below the list top.
		// An empty list counts as being at the top.
		int topRowVerticalPosition = (listView == null || listView
				.getChildCount() == 0) ? 0 : listView.getChildAt(0).getTop();
				swipeRefresh.setEnabled(topRowVerticalPosition >= 0);
	}

	@Override
	public void onLoadMore() {
		
		//取上一次加载到的最后的一个的Like对象的创建时间
        for (int i = items.size()-1 ; i >= 0; i --) {
        	if(items.get(i) instanceof Like){
        		lastTime = items.get(i).getCreatedAt();
        		break;
        	}
		}
        
        new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// The user may have left the screen in the meantime.
				if (getActivity() == null) {
					return;
				}
				getActivity().getSupportLoaderManager().restartLoader(loaderId, null,
						HomeFriendLikeFragment.this);
			}
		}, 500);
	}
	
	public boolean isILike(){
		return !likeMe;
	}
	
}
