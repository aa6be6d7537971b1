/*
 * Lists the user's chat conversations, newest last message first, and shows the chat server's
 * connection state. ChatHistoryLoader builds the ChatHistory list; onLoadFinished copies it into
 * items, sorts it, refreshes the adapter and keeps the loader's user map. The loader is restarted
 * from onActivityCreated, from pull-to-refresh, and from an UpdateChatHistoryEvent whose username
 * has no row; an event for a listed conversation only resorts. ConnectionListener is added to
 * EMChatManager in onActivityCreated and removed in onDestroyView, and toggles the connectStatus
 * banner through runOnUiThread.
 */
package com.teltevia.friend.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.teltevia.friend.R;
import com.teltevia.friend.bus.UpdateChatHistoryEvent;
import com.teltevia.friend.model.ChatHistory;
import com.teltevia.friend.model.User;
import com.teltevia.friend.ui.adapter.ChatHistoryAdapter;
import com.teltevia.friend.ui.loader.ChatHistoryLoader;
import com.teltevia.friend.utils.UI;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class HomeMessageFragment extends BaseFragment implements
		AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<List<ChatHistory>>,
		SwipeRefreshLayout.OnRefreshListener {

	/**
	 * LOG
	 */
	private final String TAG = getClass().getSimpleName();
	/**
	 * LOADER
	 */
	private final int LOADER_ID_CHAT_HISTORY = 241;

	/**
	 * UI
	 */
	private ListView listView;
	private SwipeRefreshLayout swipeRefresh;
	private ChatHistoryAdapter adapter;
	private TextView emptyView;
	private TextView connectStatus;
	/**
	 * DATA
	 */
	private List<ChatHistory> items = new ArrayList<>();
	private HashMap<String, User> userHashMap = new HashMap<String, User>();
	/**
	 * A single instance, so removeConnectionListener in onDestroyView removes the same object
	 * initData added.
	 */
	private ConnectionListener connectionListener = new ConnectionListener();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Registers onEvent with the default EventBus.
		EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_home_message, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initView();
		initData();
	}

	private void initView() {
		((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(
				R.string.app_name);

		listView = (ListView) getView().findViewById(R.id.listview);
		swipeRefresh = (SwipeRefreshLayout) getView().findViewById(
				R.id.swipe_refresh);
		emptyView = (TextView) getView().findViewById(R.id.empty_view);
		connectStatus = (TextView) getView().findViewById(R.id.connect_status);

		adapter = new ChatHistoryAdapter(getActivity(), items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		registerForContextMenu(listView);
		// The empty-state text depends on whether the current user is single.
		if (User.getCurrentUser().isSingle() == User.Single.YES) {
			emptyView.setText(getString(R.string.message_empty_message_single));
		} else {
			emptyView.setText(getString(R.string.message_empty_message));
		}
		listView.setEmptyView(emptyView);

		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorScheme(R.color.loading_red_light,
				R.color.loading_blue_light, R.color.loading_red_light,
				R.color.loading_blue_light);
		// 解决ListView与SwipeRefreshLayout滚动冲突
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Pull-to-refresh is enabled only while the first row's top is at or below the
				// list's top edge; once the list scrolls that top goes negative, so a downward
				// swipe scrolls the list instead of refreshing. An empty list counts as 0 and
				// allows refresh.
				int topRowVerticalPosition = (listView == null ||
						listView.getChildCount() == 0) ?
						0 : listView.getChildAt(0).getTop();
				swipeRefresh.setEnabled(topRowVerticalPosition >= 0);
			}
		});
	}

	private void initData() {
		EMChatManager.getInstance()
				.addConnectionListener(connectionListener);

		// restartLoader drops any earlier load with this id, so a fresh query always runs.
		getActivity().getSupportLoaderManager().restartLoader(
				LOADER_ID_CHAT_HISTORY, null, HomeMessageFragment.this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Destroying the loader on pause keeps results from arriving while hidden, and the spinner
		// is stopped because no onLoadFinished will come; onResume does not restart it.
		getActivity().getSupportLoaderManager().destroyLoader(
				LOADER_ID_CHAT_HISTORY);
		swipeRefresh.setRefreshing(false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Added again by onActivityCreated when the view is made anew.
		EMChatManager.getInstance().removeConnectionListener(connectionListener);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.home_message_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.msg_center) {
			UI.startMessageCenter(getActivity());
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A message in a conversation already listed only changes its last-message time, so resorting
	 * is enough; an unknown username means a new conversation, so the whole list reloads.
	 */
	public void onEvent(UpdateChatHistoryEvent event) {
		for (ChatHistory chatHistory : items) {
			if (event.getUsername().equals(
					chatHistory.getEMConversation().getUserName())) {
				sortConversationByLastTime(items);
				adapter.notifyDataSetChanged();
				return;
			}
		}
		getActivity().getSupportLoaderManager().restartLoader(
				LOADER_ID_CHAT_HISTORY, null, HomeMessageFragment.this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(
				R.menu.home_message_context_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.delete_chat) {
			// The menu position indexes items directly because the adapter shows items in order.
			int position = ((AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo()).position;
			EMConversation emConversation = items.get(position)
					.getEMConversation();
			// The conversation is deleted from the chat SDK first, then its row from items.
			EMChatManager.getInstance().deleteConversation(
					emConversation.getUserName());

			items.remove(position);
			sortConversationByLastTime(items);
			adapter.notifyDataSetChanged();
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		EMConversation emConversation = items.get(position)
				.getEMConversation();

		// A group conversation opens by its username; a single chat needs the row's User, and
		// without one the tap does nothing.
		if (emConversation == null) {
			UI.makeToast(getActivity(), "聊天对象为null");
		} else if (emConversation.isGroup()) {
			// 群聊
			UI.startGroupChat(getActivity(), emConversation.getUserName());
		} else if (!emConversation.isGroup()
				&& items.get(position).getUser() != null) {
			// 单聊
			UI.startSingleChat(getActivity(), items.get(position).getUser());
		}

	}

	@Override
	public Loader<List<ChatHistory>> onCreateLoader(int id, Bundle args) {
		// The refresh spinner starts whenever a new loader is created; onLoadFinished stops it.
		swipeRefresh.setRefreshing(true);
		return new ChatHistoryLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<List<ChatHistory>> loader,
			List<ChatHistory> data) {
		swipeRefresh.setRefreshing(false);

		// The load may finish after the fragment has left its activity.
		if (getActivity() != null) {
			if (loader instanceof ChatHistoryLoader) {
				ChatHistoryLoader chatHistoryLoader = (ChatHistoryLoader) loader;
				AVException e = chatHistoryLoader.getError();
				// On error items keep their old contents.
				if (UI.error(getActivity(), e)) {
					return;
				}
				userHashMap = chatHistoryLoader.getAllUser();
			}

			items.clear();
			items.addAll(data);
			sortConversationByLastTime(items);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onLoaderReset(Loader<List<ChatHistory>> loader) {
		// do nothing
	}

	@Override
	public void onRefresh() {
		// The reload runs 300 milliseconds after the pull.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The screen may have closed during the delay.
				if (getActivity() != null) {
					getActivity().getSupportLoaderManager().restartLoader(
							LOADER_ID_CHAT_HISTORY, null, HomeMessageFragment.this);
				}
			}
		}, 300);
	}

	/**
	 * 根据最后一条消息的时间排序
	 */
	private void sortConversationByLastTime(
			List<ChatHistory> chatHistoryList) {
		Collections.sort(chatHistoryList, new Comparator<ChatHistory>() {
			@Override
			public int compare(ChatHistory lhs, ChatHistory rhs) {

				EMMessage lhsM = lhs.getEMConversation()
						.getLastMessage();
				EMMessage rhsM = rhs.getEMConversation()
						.getLastMessage();

				// Sorts descending by last-message time: when rhs is newer the result is positive
				// and lhs goes after it, so times 100 and 200 end up ordered 200, 100.
				return rhsM.getMsgTime() == lhsM.getMsgTime() ? 0 : (rhsM
						.getMsgTime() > lhsM.getMsgTime() ? 1 : -1);
			}
		});
	}

	/**
	 * Each callback posts its view change through runOnUiThread, and does nothing when the
	 * fragment has no activity or the banner view was never found.
	 */
	class ConnectionListener implements com.easemob.chat.ConnectionListener {

		@Override
		public void onConnecting(String progress) {
			if (getActivity() != null && connectStatus != null) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						connectStatus.setVisibility(View.VISIBLE);
					}
				});
			}
		}

		@Override
		public void onConnected() {
			if (getActivity() != null && connectStatus != null) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						connectStatus.setVisibility(View.GONE);
					}
				});
			}
		}

		@Override
		public void onReConnected() {
			if (getActivity() != null && connectStatus != null) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						connectStatus.setVisibility(View.GONE);
					}
				});
			}
		}

		@Override
		public void onReConnecting() {
			if (getActivity() != null && connectStatus != null) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						connectStatus.setVisibility(View.VISIBLE);
					}
				});
			}
		}

		@Override
		public void onDisConnected(String errorString) {
			if (getActivity() != null && connectStatus != null) {
				// A disconnect message containing conflict shows no banner; any other or null
				// message shows the banner with the disconnected text.
				if (errorString == null || !errorString.contains("conflict")) {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							connectStatus.setVisibility(View.VISIBLE);
							connectStatus
									.setText(R.string.status_disconnected);

						}
					});
				}
			}

		}
	}

}
