/*
 * Shows one page of a topic's posts, ordered by the flag "new" or "hot", with pull-to-refresh and
 * load-more paging. Posts come from a PostListLoader that runs on the activity's loader manager
 * under an ID chosen by the flag. Refresh clears the paging state, while load-more sets a cursor
 * first: for "hot" the item count, for "new" the last post's creation date. onLoadFinished then
 * replaces or extends the list. Like taps change the post locally at once and swap in the server's
 * copy when the cloud call succeeds; the "new" page also reloads on a PostList RefreshEvent.
 */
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
import android.widget.Button;
import android.widget.LinearLayout;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FunctionCallback;
import com.teltevia.friend.R;
import com.teltevia.friend.bus.RefreshEvent;
import com.teltevia.friend.model.Post;
import com.teltevia.friend.model.Topic;
import com.teltevia.friend.ui.adapter.PostListAdapter;
import com.teltevia.friend.ui.loader.PostListLoader;
import com.teltevia.friend.ui.view.LoadMoreListView;
import com.teltevia.friend.utils.UI;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@SuppressLint("ValidFragment")
public class TopicPostListFragment extends BaseFragment implements
		SwipeRefreshLayout.OnRefreshListener, LoadMoreListView.OnLoadMoreListener,
		LoaderManager.LoaderCallbacks<List<Post>>, AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener, View.OnClickListener
{
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Both pages share the activity's loader manager, so they need distinct IDs or they would
	 * restart and destroy each other's loader.
	 */
	private final int LOADER_ID_TOPICPOST_NEW = 250;
	private final int LOADER_ID_TOPICPOST_HOT = 251;

	private int LOADER_ID_TOPICPOST = LOADER_ID_TOPICPOST_NEW;

	private SwipeRefreshLayout swipeRefresh;
	private LoadMoreListView listView;
	private LinearLayout emptyView;
	
	private Button postNew;
	
	private List<Post> items = new ArrayList<Post>();
	private PostListAdapter adapter;

	/**
	 * last and skip are the paging cursors; last being null marks a load of the first page.
	 */
	private Date last = null;
	private int skip = 0;
	
	private String flag = "new";
	
	private Topic topic;

	public TopicPostListFragment() {

	}

	/**
	 * Any flag other than "hot" selects the "new" loader ID.
	 */
	public TopicPostListFragment(Topic topic,String flag) {
		super();
		this.topic = topic;
		this.flag = flag;
		
		if(flag.equals("hot")){
			LOADER_ID_TOPICPOST = LOADER_ID_TOPICPOST_HOT;			
		}else{
			LOADER_ID_TOPICPOST = LOADER_ID_TOPICPOST_NEW;			
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Only the "new" page subscribes to the event bus, so only it reacts to RefreshEvent.
		if(flag.equals("new")){
		    EventBus.getDefault().register(this);					
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_topicpost_list_page, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		init();
	}

	private void init() {
		swipeRefresh = (SwipeRefreshLayout) this.getView().findViewById(
				R.id.swipe_refresh);
		emptyView = (LinearLayout) this.getView().findViewById(R.id.empty_view);
		listView = (LoadMoreListView) this.getView().findViewById(R.id.listview_more);
		postNew = (Button) this.getView().findViewById(R.id.post_new);

		adapter = new PostListAdapter(getActivity(), items, clickComment, clickLike);
		listView.setAdapter(adapter);
		listView.setEmptyView(emptyView);

		swipeRefresh.setOnRefreshListener(this);
		listView.setOnLoadMoreListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		listView.setEmptyView(emptyView);
		postNew.setOnClickListener(this);

		swipeRefresh.setColorScheme(R.color.loading_red_light,
				R.color.loading_blue_light, R.color.loading_red_light,
				R.color.loading_blue_light);
		
		// restartLoader, not initLoader, so a fresh query is built with the current cursor values
		// each time.
		getActivity().getSupportLoaderManager().restartLoader(LOADER_ID_TOPICPOST, null, this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Dropping the loader on pause also ends any pending load, so both progress indicators are
		// reset here because onLoadFinished will not run.
		getActivity().getSupportLoaderManager().destroyLoader(LOADER_ID_TOPICPOST);
		swipeRefresh.setRefreshing(false);
		listView.onLoadMoreComplete();
	}
	
	/**
	 * 订阅方法，当接收到事件的时候，会调用该方法
	 */
	public void onEvent(RefreshEvent event) {
		if(flag.equals("new") && event.getPage() == RefreshEvent.Page.PostList){
			// Cleared as in onRefresh, so the list reloads from the top instead of appending a page.
			last = null;
			skip = 0;
			listView.setSelection(0);
			getActivity().getSupportLoaderManager().restartLoader(LOADER_ID_TOPICPOST, null, this);
		}
	}

  private View.OnClickListener clickComment = new View.OnClickListener() {
	  @Override
	  public void onClick(View v) {
		  // Expects the clicked view's tag to be an Integer row index into items.
		  int position = (Integer) v.getTag();
		  Post post = items.get(position);
		  UI.startPostDetail(getActivity(), post,topic);
	  }
  };

  private View.OnClickListener clickLike = new View.OnClickListener() {
	  @Override
	  public void onClick(View v) {
		  final int position = (Integer) v.getTag();
		  final Post post = items.get(position);

		  HashMap<String, String> params = new HashMap<String, String>();
		  params.put("post_id", post.getObjectId());

		  // Toggles the like locally before the server answers; for example, an unliked post with
		  // 5 likes shows 6 and liked at once.
		  if (!post.isLiked()){
			  post.setLikeCount(post.getLikeCount()+1);
			  post.setIsLiked(true);
		  }else{
			  post.setLikeCount(post.getLikeCount()-1);
			  post.setIsLiked(false);
		  }
		  adapter.notifyDataSetChanged();

		  AVCloud.callFunctionInBackground("post_like", params,
				  new FunctionCallback<HashMap<String, Object>>()
				  {
					  @Override
					  public void done(HashMap<String, Object> model, AVException e) {
						  // On success, the server's post replaces the row at the same position,
						  // keeping the local user and topic. On error, UI.error handles e and the
						  // local toggle stays as it is.
						  if(!UI.error(getActivity(), e)){
							  Post newPost = new Post(model);
							  newPost.setUser(post.getUser());
							  newPost.setTopic(post.getTopic());
							  items.set(position, newPost);
							  adapter.notifyDataSetChanged();
						  }
					  }
				  }
				  );
	  }
  };

	@Override
	public void onRefresh() {
		last = null;
		skip = 0;

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				getActivity().getSupportLoaderManager().restartLoader(LOADER_ID_TOPICPOST,
						null, TopicPostListFragment.this);
			}
		}, 300);

	}

	@Override
	public void onLoadMore() {
		if (items.size() > 0) {
			// For example, with 20 posts loaded, the "hot" page asks with skip 20 and the "new"
			// page asks for posts before the 20th post's creation time. last is set for either
			// flag, so onLoadFinished appends in both cases.
			last = items.get(items.size() - 1).getCreatedAt();
		}
		
		skip = items.size();

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				getActivity().getSupportLoaderManager().restartLoader(LOADER_ID_TOPICPOST,
						null, TopicPostListFragment.this);
			}
		}, 300);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		try{
			UI.startPostDetail(getActivity(), items.get(position),topic);
		}catch(Exception e){
			UI.makeToast(getActivity(), e.getMessage());
		}
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Refresh is enabled only when the first visible row's top is at or below the list's top
		// edge, so a downward swipe mid-list scrolls instead of refreshing.
		int topRowVerticalPosition = (listView == null || listView
				.getChildCount() == 0) ? 0 : listView.getChildAt(0).getTop();
		swipeRefresh.setEnabled(topRowVerticalPosition >= 0);

	}

	@Override
	public Loader<List<Post>> onCreateLoader(int loaderId, Bundle bundle) {
		// The refresh spinner is shown only for first-page loads.
		if (last == null) {
			swipeRefresh.setRefreshing(true);
		}
		if(flag.equals("hot")){
			return new PostListLoader(getActivity(), topic, skip,flag);
		}else{
			return new PostListLoader(getActivity(), topic, last,flag);
		}
	}

	@Override
	public void onLoadFinished(Loader<List<Post>> loader, List<Post> data) {
		swipeRefresh.setRefreshing(false);
		listView.onLoadMoreComplete();
		
		// On an error the method returns before items is touched, so the shown list is kept.
		if (loader instanceof PostListLoader) {
			AVException e = ((PostListLoader) loader).getError();
			if (UI.error(getActivity(), e)) {
				return;
			}
		}
		// A first-page load replaces the list; a load-more appends to it.
		if (last == null) {
			items.clear();
		}
		items.addAll(data);
		adapter.notifyDataSetChanged();

	}

	@Override
	public void onLoaderReset(Loader<List<Post>> loader) {

	}

	@Override
	public void onClick(View v) {
		// The only view registered with this listener is the post_new button.
		UI.startPostNew(getActivity(), topic);
	}
}
