/*
 * Shows one topic post with its comment thread and a comment composer. A header view for the post
 * is inflated in init, filled by bindView and handed to PostDetailAdapter, while comments come
 * from PostCommentListLoader into the shared items list. The last field drives paging: when it is
 * null the loader does a full load and onLoadFinished replaces the list; otherwise the loaded
 * comments are appended. Refresh, load-more, a push-opened post and a sent comment all restart the
 * same loader id, and the reply fields picked on row taps are read when a comment is saved.
 */
package com.teltevia.friend.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.teltevia.friend.R;
import com.teltevia.friend.model.Post;
import com.teltevia.friend.model.PostComment;
import com.teltevia.friend.model.Topic;
import com.teltevia.friend.model.User;
import com.teltevia.friend.ui.adapter.PostDetailAdapter;
import com.teltevia.friend.ui.loader.PostCommentListLoader;
import com.teltevia.friend.ui.view.LoadMoreListView;
import com.teltevia.friend.utils.StringUtils;
import com.teltevia.friend.utils.UI;
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.evrivio.annotation.OnClick;
import net.evrivio.annotation.ViewById;
import net.evrivio.sns.SNS;
import net.evrivio.sns.SNSCallback;
import net.evrivio.sns.SNSException;
import net.evrivio.sns.SNSFeed;
import net.evrivio.sns.SNSResponse;
import net.evrivio.util.DateTime;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicPostDetailActivity extends BaseActivity implements  
	SwipeRefreshLayout.OnRefreshListener,
	LoadMoreListView.OnLoadMoreListener,
	AdapterView.OnItemClickListener,
	AbsListView.OnScrollListener,
	View.OnClickListener,
	EmojiconGridFragment.OnEmojiconClickedListener,
	EmojiconsFragment.OnEmojiconBackspaceClickedListener,
	LoaderManager.LoaderCallbacks<List<PostComment>>{
	
	private final String TAG = getClass().getSimpleName();
	
	/**
	 * Every restartLoader call uses this one id, so a new request replaces the loader that is
	 * running instead of adding a second one.
	 */
	private final int LOADER_ID_POST_COMMENT = 250;
	
	@ViewById(R.id.listview_more)
	private LoadMoreListView listView;
	@ViewById(R.id.empty_view)
	private LinearLayout emptyView;
	private View postView;
	@ViewById(R.id.swipe_refresh)
	private SwipeRefreshLayout swipeRefresh;
	
	private Post post;
	private Topic topic;
	/**
	 * Once a full load finishes, index 0 holds a null placeholder for the header row, so list
	 * positions and indexes in this list line up.
	 */
	private List<PostComment> items = new ArrayList<PostComment>();
	
	//viewer
	private RoundedImageView face;
	private TextView name;
	private ImageView sex;
	private TextView date;
	private EmojiconTextView content;
	private ImageView image;
	private TextView postCommentCount;
	private TextView postLikeCount;
	private ImageView postLikeIcon;
	private LinearLayout postComment;
	private LinearLayout postLike;
	private LinearLayout postShare;
	
	@ViewById(R.id.anonymity)
	private CheckBox anonymity;
	@ViewById(R.id.anonymity_panel)
	private LinearLayout anonymity_panel;
	@ViewById(R.id.at)
	private TextView at;
	@ViewById(R.id.input)
	private EmojiconEditText input;
	@ViewById(R.id.send)
	private Button send;
	@ViewById(R.id.emoji)
	private Button emoji;
	@ViewById(R.id.keyboard)
	private Button keyboard;
	@ViewById(R.id.emoji_panel)
	private LinearLayout emojiPanel;
	
	private PostDetailAdapter adapter;
	
	private InputMethodManager imm;

	/**
	 * Set by a tap on a comment row and read by clickSend; clickComment clears reply so the next
	 * comment goes to the post itself.
	 */
	private User reply = null;
	private int reply_floor = 0;
	
	/**
	 * Paging point given to the loader: null asks for a full reload, and a date asks for the
	 * comments after the last one shown.
	 */
	private Date last = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topicpost_detail);
		
		init();
	}
	
	/**
	 * Does nothing until both post and topic are set, so it is safe to call before a push-loaded
	 * post arrives. For anonymous posts it shows the anonymous name and avatar instead of the
	 * author's. The like colour and icon are reset first, and the liked style is applied only when
	 * the count is above zero and the current user has liked the post.
	 */
	private void bindView(){
		if(post != null && topic != null){
			if(!post.isAnonymity()){
				name.setText(post.getUser().getName());
				sex.setImageResource(post.getUser().getSexResourceId());
				
				User.displayFace(post.getUser(), face);
			}else{
				name.setText(R.string.anonymity_user);
				face.setImageResource(post.getUser().getAnonymousAvatar());
			}
			face.setOnClickListener(clickFace);
			name.setOnClickListener(clickFace);
			date.setText(new DateTime(post.getCreatedAt()).toTimeAgo());
			
			content.setText(post.getContent());
			
			if(post.getCommentCount() > 0){
				postCommentCount.setText(String.valueOf(post.getCommentCount()));
			}else{
				postCommentCount.setText(R.string.post_comment);
			}
			
			postLikeIcon.setImageResource(R.drawable.icn_topic_like);
			postLikeCount.setText(R.string.post_like);
			postLikeCount.setTextColor(Color.parseColor("#666666"));
			if(post.getLikeCount() > 0){
				postLikeCount.setText(String.valueOf(post.getLikeCount()));
				if(post.isLiked()){
					postLikeIcon.setImageResource(R.drawable.icn_topic_like_pre);
					postLikeCount.setTextColor(Color.parseColor("#fc7eb8"));
				}
			}else{
				postLikeCount.setText(R.string.post_like);
				postLikeCount.setTextColor(Color.parseColor("#666666"));
			}
			
			// The thumbnail is shown inline, and a tap opens the full-size image URL in the
			// gallery at index 0.
			if(!StringUtils.isEmpty(post.getImageUrl())){
				image.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(post.getImageThumbnailUrl(), image);
				image.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						UI.startGallery(TopicPostDetailActivity.this, new String[]{post.getImageUrl()}, 0);
					}
				});
			}else{
				image.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Reads the post and topic from the intent extras. If that throws, setup stops here: no header
	 * is inflated, no listeners are set and no loader is started.
	 */
	private void init(){
		imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
		try {
			post = getExtraObj1(Post.class);
			topic = getExtraObj2(Topic.class);
		} catch (NullPointerException e) {
			return;
		}

		postView = LayoutInflater.from(this).inflate(R.layout.activity_topicpost_detail_content, null);
		
		face = (RoundedImageView)postView.findViewById(R.id.face);
		name = (TextView)postView.findViewById(R.id.name);
		sex = (ImageView)postView.findViewById(R.id.sex);
		date = (TextView)postView.findViewById(R.id.date);
		content = (EmojiconTextView)postView.findViewById(R.id.content);
		image = (ImageView)postView.findViewById(R.id.image);
		postComment = (LinearLayout)postView.findViewById(R.id.post_comment);
		postLike = (LinearLayout)postView.findViewById(R.id.post_like);
		postShare = (LinearLayout)postView.findViewById(R.id.post_share);
		postCommentCount = (TextView)postView.findViewById(R.id.post_comment_count);
		postLikeCount = (TextView)postView.findViewById(R.id.post_like_count);
		postLikeIcon = (ImageView)postView.findViewById(R.id.post_like_icon);
		
		// The adapter gets postView as its header and the shared items list, so later changes to
		// items only need notifyDataSetChanged.
		adapter = new PostDetailAdapter(this, items, postView);
		
		listView.setAdapter(adapter);
		listView.setEmptyView(emptyView);
		
		swipeRefresh.setOnRefreshListener(this);	
		
		listView.setOnLoadMoreListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		listView.setEmptyView(emptyView);
		
		swipeRefresh.setColorScheme(R.color.loading_red_light,
				R.color.loading_blue_light, 
				R.color.loading_red_light,
				R.color.loading_blue_light);
		// The send button follows the input: it is enabled only while the text is non-empty.
		input.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				send.setEnabled(!StringUtils.isEmpty(s.toString()));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		// Touching the text field closes the emoji panel and shows the anonymity option. Returning
		// false lets the field still handle the touch and take focus.
		input.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	        	emojiPanel.setVisibility(View.GONE);
				emoji.setVisibility(View.VISIBLE);
				keyboard.setVisibility(View.GONE);
				anonymity_panel.setVisibility(View.VISIBLE);
	            return false;
	        }
	    });
		
		emoji.setOnClickListener(this);
		keyboard.setOnClickListener(this);
		
		postComment.setOnClickListener(clickComment);
		postLike.setOnClickListener(clickLike);
		postShare.setOnClickListener(clickShare);
		
		// Fills the header before the first comment load so the post shows while comments are
		// fetched.
		bindView();
		
		getSupportLoaderManager().restartLoader(LOADER_ID_POST_COMMENT, null, this);
	}
	@Override
	protected void onStart() {
		// When the activity is opened from a push, the payload's post_id is fetched with user and
		// topic included, because bindView reads both. This runs on every onStart while the intent
		// still carries that data.
		super.onStart();
		
		if(getIntent().getExtras() != null && 
			getIntent().getExtras().getString("com.avos.avoscloud.Data") != null){
			AVAnalytics.trackAppOpened(getIntent());
			try {
				JSONObject json = new JSONObject(getIntent().getExtras().getString("com.avos.avoscloud.Data"));
				
				String post_id = json.getString("post_id");
				AVQuery<Post> query = AVObject.getQuery(Post.class);
				query.include("user");
				query.include("topic");
				
				query.getInBackground(post_id, new GetCallback<Post>() {
					
					@Override
					public void done(Post fetchedPost, AVException e) {
						if(!UI.error(TopicPostDetailActivity.this, e)){
							if(fetchedPost == null){
								UI.makeToast(TopicPostDetailActivity.this, R.string.data_not_found);
							}else{
								// Replaces whatever came through the intent extras, redraws the
								// header and loads this post's comments.
								post = fetchedPost;
								topic = fetchedPost.getTopic();
								bindView();
								getSupportLoaderManager().restartLoader(LOADER_ID_POST_COMMENT, null, TopicPostDetailActivity.this);
							}
						}
					}
				});
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
	}
	
	@Override
	public void onRefresh() {
		// The reload starts after 300 ms on the main thread. Clearing last makes it a full reload,
		// so onLoadFinished clears items and puts the header placeholder back.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				last = null;
				getSupportLoaderManager().restartLoader(LOADER_ID_POST_COMMENT, null, TopicPostDetailActivity.this);
			}
		}, 300);
	}
	
	@Override
	public void onLoadMore() {
		try {
			// The date of the last shown comment is handed to the loader as the paging point. When
			// the only row is the header placeholder, getCreatedAt throws on null, and before the
			// first load has landed the list is empty; either way last falls back to null, giving a
			// full reload.
			last = items.get(items.size() - 1).getCreatedAt();
		} catch (NullPointerException | IndexOutOfBoundsException e) {
			last = null;
		}
		
		Handler handler = new Handler();
		// Same 300 ms delay as refresh, but last keeps the date set above, so the loaded comments
		// are appended.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getSupportLoaderManager().restartLoader(LOADER_ID_POST_COMMENT, null, TopicPostDetailActivity.this);
			}
		}, 300);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the header row and is ignored. Thanks to the null placeholder, position
		// equals the item index, and it is stored as the floor: tapping the third comment gives
		// position 3 and reply_floor 3. Anonymous comments are labelled by floor, not by name.
		if(position != 0){
			try {
				imm.showSoftInput(input, InputMethodManager.SHOW_FORCED);
				
				reply = items.get(position).getUser();
				reply_floor = position;
				
				if(items.get(position).isAnonymity()){
					at.setText(getString(R.string.reply_user_floor,position));
				}else{
					at.setText(getString(R.string.reply_user,reply.getName()));
				}
				at.setVisibility(View.VISIBLE);
				input.setHint("");
			} catch (NullPointerException e) {
				
			}
		}
	}
	
	@Override public void onScrollStateChanged(AbsListView view, int scrollState) {}
	/**
	 * Pull-to-refresh is enabled only when the first child's top edge is at or below the list's
	 * top. At the start of the list the top is 0, so it is enabled; scrolled so that the top is
	 * -40, it is disabled and the list scrolls instead of refreshing.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, 
			int visibleItemCount, int totalItemCount) {
		int topRowVerticalPosition =
				(listView == null || listView.getChildCount() == 0) ?
                    0 : listView.getChildAt(0).getTop();
        swipeRefresh.setEnabled(topRowVerticalPosition >= 0);
	}
	
	/**
	 * Shared by the emoji and keyboard buttons. Either one toggles the emoji panel and swaps which
	 * button is visible. The anonymity option is shown only while the input method is active on
	 * the field. The keyboard button then opens the soft keyboard and the emoji button closes it.
	 */
	@Override
	public void onClick(View v) {
		if(emojiPanel.getVisibility() == View.GONE){
			emojiPanel.setVisibility(View.VISIBLE);
			emoji.setVisibility(View.GONE);
			keyboard.setVisibility(View.VISIBLE);
		}else{
			emojiPanel.setVisibility(View.GONE);
			emoji.setVisibility(View.VISIBLE);
			keyboard.setVisibility(View.GONE);
		}
		
	    if(imm.isActive(input)) {
	    	anonymity_panel.setVisibility(View.VISIBLE);
		}else{
			anonymity_panel.setVisibility(View.GONE);
		}

		
		if(v.getId() == R.id.keyboard){
			imm.showSoftInput(input, InputMethodManager.SHOW_FORCED);
		}else{
			imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
		}
	}
	
	@Override
	public void onEmojiconBackspaceClicked(View v) {
		EmojiconsFragment.backspace(input);
	}
	
	@Override
	public void onEmojiconClicked(Emojicon emojicon) {
		EmojiconsFragment.input(input, emojicon);
	}
	
	/**
	 * Starts a comment on the post itself: it opens the keyboard, drops any reply target and
	 * restores the normal hint.
	 */
	private View.OnClickListener clickComment = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			imm.showSoftInput(input, InputMethodManager.SHOW_FORCED);
			anonymity_panel.setVisibility(View.VISIBLE);
			reply = null;
			at.setText("");
			at.setVisibility(View.GONE);
			input.setHint(R.string.please_enter);
		}
	};
	
	/**
	 * Updates the like count and flag locally before the server answers. For example, 4 likes and
	 * not liked becomes 5 and liked. The cloud function's result then replaces post, keeping the
	 * current user and topic, and bindView redraws the header.
	 */
	private View.OnClickListener clickLike = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			HashMap<String, String> params = new HashMap<String, String>();
			
			params.put("post_id", post.getObjectId());
			
			if(!post.isLiked()){
				post.setLikeCount(post.getLikeCount() + 1);
				post.setIsLiked(true);
			}else{
				post.setLikeCount(post.getLikeCount() - 1);
				post.setIsLiked(false);
			}
			adapter.notifyDataSetChanged();
			
			AVCloud.callFunctionInBackground("post_like", params, new FunctionCallback<HashMap<String,Object>>() {
				@Override
				public void done(HashMap<String, Object> postJson, AVException e) {
					if(!UI.error(TopicPostDetailActivity.this, e)){
						Post newPost = new Post(postJson);
						newPost.setUser(post.getUser());
						newPost.setTopic(post.getTopic());
						post = newPost;
						bindView();
					}
				}
			});
		}
	};
	
	/**
	 * Shares a link feed with a 100×100 thumbnail scaled from the launcher icon. The description
	 * combines the post content and topic title. In start, timeline targets use that description
	 * as the title and the app description as the body, while other targets use the app name as
	 * the title. A toast is shown only on RESULT_OK.
	 */
	private View.OnClickListener clickShare = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			final String description = "我在求介绍看到大家在讨论\""+post.getContent()+"\"，快来加入【"+topic.getTitle()+"】话题讨论吧";
	
			SNSFeed snsFeed = new SNSFeed(SNSFeed.FeedType.Link);
			
			Bitmap thumbImage = Bitmap.createScaledBitmap(
					BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher),
					100,100, true);
			
			snsFeed.setThumbImage(thumbImage);
			snsFeed.setLink(String.format("http://app.example/"));
			snsFeed.setTitle("求介绍");//dynamic
			snsFeed.setDescription(description);
	
			SNS.openQuick(TopicPostDetailActivity.this, snsFeed, new SNSCallback() {
				@Override
				public void start(SNSFeed feed) {
					if(getSNSType() != null){
						if(!getSNSType().isTimeline()){
							feed.setTitle(getString(R.string.app_name));
						}else{
							feed.setTitle(description);
							feed.setDescription(getString(R.string.app_description));
						}
					}
				}
				
				@Override
				public void done(int resultCode, SNSResponse response, SNSException e) {
					switch (resultCode) {
					case SNS.RESULT_OK:
						UI.makeToast(TopicPostDetailActivity.this, R.string.share_success);
						break;
					}
				}
			});
			
		}
	};
	
	/**
	 * Opens the author's profile only for posts that are not anonymous; taps on anonymous posts do
	 * nothing.
	 */
	private View.OnClickListener clickFace = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			try {
				if(!post.isAnonymity()){
					User user = post.getUser();
					UI.startProfileCard(TopicPostDetailActivity.this, user);
				}
			} catch (NullPointerException e) {
			}
		}
	};
	
	/**
	 * The swipe spinner is shown only for full reloads, when last is null. The loader is given the
	 * current post and the paging date.
	 */
	@Override
	public Loader<List<PostComment>> onCreateLoader(int id, Bundle bundle) {
		if(last == null)
			swipeRefresh.setRefreshing(true);
		return new PostCommentListLoader(this, post, last);
	}
	/**
	 * The spinner and the load-more state are cleared before the error check, so a failed load
	 * does not leave either one running. On error the list is left unchanged.
	 */
	@Override
	public void onLoadFinished(Loader<List<PostComment>> loader, List<PostComment> data) {
		swipeRefresh.setRefreshing(false);
		listView.onLoadMoreComplete();
		if(loader instanceof PostCommentListLoader){
			AVException error = ((PostCommentListLoader)loader).getError();
			if(UI.error(this, error)){
				return;
			}
		}
		
		
		if(last == null){
			items.clear();
		}
		
		items.addAll(data);
		// The null is inserted after the comments are added, so it sits at index 0 for the header
		// row that onItemClick skips.
		if(last == null){
			items.add(0,null);
		}
		
		adapter.notifyDataSetChanged();
	}
	@Override
	public void onLoaderReset(Loader<List<PostComment>> loader) {
		
	}
	
	/**
	 * Empty input is refused with an error on the field. Otherwise the input and send button are
	 * disabled until the save callback runs, so the same text cannot be sent twice. The comment
	 * takes the anonymity checkbox and any reply target chosen by a row tap.
	 */
	@OnClick(R.id.send)
	public void clickSend(){
		if(StringUtils.isEmpty(input.getText())){
			UI.focus(input);
			input.setError(getString(R.string.content_required));
		}else{
			imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
			anonymity_panel.setVisibility(View.GONE);
			
			input.setEnabled(false);
			send.setEnabled(false);
			PostComment postComment = new PostComment(User.getCurrentUser(), post, input.getText().toString(),anonymity.isChecked(),reply,reply_floor);
			
			postComment.saveInBackground(new SaveCallback() {
				@Override
				public void done(AVException e) {
					input.setEnabled(true);
					send.setEnabled(true);
					if(!UI.error(TopicPostDetailActivity.this, e)){
						UI.makeToast(TopicPostDetailActivity.this, R.string.save_success);
						
						input.setText("");
						
						emojiPanel.setVisibility(View.GONE);
						emoji.setVisibility(View.VISIBLE);
						keyboard.setVisibility(View.GONE);
						
						// Loads from the last shown comment's date, so the new comment is appended
						// without a full reload.
						onLoadMore();
					}
				}
			});
		}
	}
	
	/**
	 * Back-key presses in the unspecified soft-input state hide the anonymity panel, then pass on
	 * to the default handling.
	 */
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
		if (keyCode == KeyEvent.KEYCODE_BACK && getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED){
			anonymity_panel.setVisibility(View.GONE);			
        }

		return super.onKeyDown(keyCode, event);  
    } 
	
	/**
	 * Back closes the keyboard in the unspecified soft-input state, or else closes an open emoji
	 * panel. Only when neither applies does it run the default back action.
	 */
	@Override
	public void onBackPressed() {		
		if(getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED){
			imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
			anonymity_panel.setVisibility(View.GONE);
		}else{
			if (emojiPanel.getVisibility() == View.VISIBLE) {  
				emojiPanel.setVisibility(View.GONE);  
				emoji.setVisibility(View.VISIBLE);  
				keyboard.setVisibility(View.GONE);
				anonymity_panel.setVisibility(View.GONE);
	        }else {  
	            super.onBackPressed();  
	        }
		}
	}
}
