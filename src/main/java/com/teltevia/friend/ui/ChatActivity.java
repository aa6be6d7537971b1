/*
 * Runs a one-to-one or group chat screen: it shows an Easemob EMConversation through
 * MessageAdapter and appends outgoing text, image, location and voice messages to that
 * conversation. initView wires the chat bar, whose text, voice, emoji-panel and more-panel modes
 * are switched by updateChatBarUi. initData then resolves the chat type and peer from the intent
 * extras, opens the conversation, registers two ordered-broadcast receivers and fills userMap from
 * an AVQuery. Incoming-message and ack broadcasts, pull-to-refresh paging and the hold-to-talk
 * recorder all end by refreshing the same adapter and ListView. onNewIntent together with onResume
 * lets the screen switch to another peer without being recreated.
 */
package com.teltevia.friend.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.teltevia.friend.R;
import com.teltevia.friend.adapter.MessageAdapter;
import com.teltevia.friend.adapter.VoicePlayClickListener;
import com.teltevia.friend.bus.UpdateChatHistoryEvent;
import com.teltevia.friend.model.ChatHistory;
import com.teltevia.friend.model.User;
import com.teltevia.friend.utils.ImageUtils;
import com.teltevia.friend.utils.StringUtils;
import com.teltevia.friend.utils.UI;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMMessage.ChatType;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.LocationMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.util.VoiceRecorder;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evrivio.util.DateTime;

public class ChatActivity extends BaseActivity
        implements EmojiconGridFragment.OnEmojiconClickedListener,
        EmojiconsFragment.OnEmojiconBackspaceClickedListener,
        SwipeRefreshLayout.OnRefreshListener {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Null until initData runs; onCreateOptionsMenu checks for null because the menu can be built
     * before or after initData.
     */
    protected ChatType chatType;
    protected EMConversation emConversation;
    protected MessageAdapter adapter;
    private EMGroup emGroup;
    private VoiceRecorder voiceRecorder;

    private MenuItem userInfo;
    private MenuItem groupInfo;

    private ListView listView;
    private Button voice;
    private Button keyboard;
    private EmojiconEditText text;
    private Button recording;
    private Button emoji;
    private LinearLayout emoji_panel;
    private Button more;
    private LinearLayout more_panel;
    private Button more_photo;
    private Button more_camera;
    private Button more_loc;
    private Button send;
    /**
     * Conversation id for the screen. In a single chat it is also used as the peer's objectId
     * (query value and userMap key); in a group chat it is the group id passed to EMGroupManager.
     */
    protected String toUsername;
    protected User current;
    protected User friend;
    /**
     * Keyed by objectId, except that the assistant user is stored under ASSISTANT_USERNAME so that
     * a lookup by toUsername finds it. The current user goes in first, and the same map instance
     * is handed to MessageAdapter.
     */
    protected Map<String, User> userMap = new HashMap<>();
    /**
     * Set from the "from_push" extra; when true, leaving the screen also starts the home screen.
     */
    private boolean fromPush = false;
    private PowerManager.WakeLock wakeLock;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Name chosen just before the camera or album picker is launched, so onActivityResult can
     * rebuild the image path. It is reset to "" after each image result.
     */
    private String fileName = "";
    private View recordingContainer;
    private ImageView recordingImage;
    /**
     * Sixteen entries, four copies each of four drawables, indexed by the handler below.
     */
    private int[] micImages;
    /**
     * Given to VoiceRecorder in initData. msg.what is used directly as an index into micImages, so
     * it must lie between 0 and 15; for example, what = 9 shows voice_search_feedback003.
     */
    private Handler micImageHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            recordingImage.setImageResource(micImages[msg.what]);
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this new intent, so initData's read of
        // "from_push" sees the new extras; onResume compares the second extra with toUsername to
        // decide whether to reinitialise.
        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run before initData, because initData uses listView and the menu fields,
        // and the receivers it registers refresh views that initView looks up.
        setContentView(getContentViewResId());
        initView();
        initData();
    }

    /**
     * Any layout returned here must still contain every id initView looks up, or the listener
     * setup fails on a null view.
     */
    protected int getContentViewResId() {
        return R.layout.activity_chat;
    }

    protected void initView() {
        // Keeps the soft keyboard closed when the screen opens; it appears only through the
        // keyboard button or a touch on the text field.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.listview_container);
        listView = (ListView) findViewById(R.id.listview);
        more = (Button) findViewById(R.id.more);
        voice = (Button) findViewById(R.id.voice);
        keyboard = (Button) findViewById(R.id.keyboard);
        text = (EmojiconEditText) findViewById(R.id.text);
        recording = (Button) findViewById(R.id.recording);
        emoji = (Button) findViewById(R.id.emoji);
        send = (Button) findViewById(R.id.send);
        more_camera = (Button) findViewById(R.id.more_camera);
        more_photo = (Button) findViewById(R.id.more_photo);
        more_loc = (Button) findViewById(R.id.more_loc);
        more_panel = (LinearLayout) findViewById(R.id.more_panel);
        emoji_panel = (LinearLayout) findViewById(R.id.emoji_panel);

        recordingContainer = findViewById(R.id.recording_container);
        recordingImage = (ImageView) findViewById(R.id.recording_image);

        // The send button starts disabled and hidden panels start closed; the text watcher enables
        // send once text exists.
        send.setEnabled(false);
        more_panel.setVisibility(View.GONE);
        emoji_panel.setVisibility(View.GONE);

        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateChatBarUi(R.id.more, more.getVisibility());
            }
        });

        more_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A timestamped name keeps each camera shot in its own file, and the camera branch
                // of onActivityResult rebuilds the path from this name rather than from the result
                // intent.
                fileName = "chat_camera_" + new DateTime().getTime() + ".jpg";
                UI.pickPhotoCamera(ChatActivity.this, fileName);
            }
        });

        more_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileName = "chat_album_" + new DateTime().getTime() + ".jpg";
                UI.pickPhotoAlbum(ChatActivity.this, fileName);
            }
        });

        more_loc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UI.startMap(ChatActivity.this, -1, -1, "");
            }
        });

        emoji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateChatBarUi(R.id.emoji, emoji.getVisibility());
            }
        });

        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When the text is non-empty, send is enabled and shown and the more button is
                // hidden; when it is empty, the reverse. Only one of the two buttons occupies the
                // bar at a time.
                send.setEnabled(!StringUtils.isEmpty(s.toString()));
                send.setVisibility(!StringUtils.isEmpty(s.toString()) ? View.VISIBLE : View.GONE);
                more.setVisibility(!StringUtils.isEmpty(s.toString()) ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        text.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the text field closes both panels. Returning false leaves the touch
                // unconsumed, so the EditText still takes focus and shows the keyboard.
                emoji_panel.setVisibility(View.GONE);
                more_panel.setVisibility(View.GONE);
                // Both panels were just hidden, so this always sets the unselected emoji drawable.
                emoji.setBackgroundResource(emoji_panel.getVisibility() == View.VISIBLE ? R.drawable.chatbar_more_face_selected : R.drawable.chatbar_more_face);
                return false;
            }
        });

        voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateChatBarUi(R.id.voice, voice.getVisibility());
            }
        });

        keyboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateChatBarUi(R.id.keyboard, keyboard.getVisibility());
            }
        });

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTextMessage(text.getText().toString());
            }
        });

        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the message list dismisses the keyboard and both panels; returning
                // false lets the list still scroll.
                UI.hideSoftInput(ChatActivity.this);
                more_panel.setVisibility(View.GONE);
                emoji_panel.setVisibility(View.GONE);
                emoji.setBackgroundResource(emoji_panel.getVisibility() == View.VISIBLE ? R.drawable.chatbar_more_face_selected : R.drawable.chatbar_more_face);
                return false;
            }
        });

        // Hold-to-talk: recording starts on press and is sent, discarded or rejected on release
        // (see PressToSpeakListen).
        recording.setOnTouchListener(new PressToSpeakListen());

        // Pulling the list down calls onRefresh, which pages older messages in.
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorScheme(R.color.loading_red_light, R.color.loading_blue_light, R.color.loading_red_light, R.color.loading_blue_light);
    }

    protected void initData() {
        current = User.getCurrentUser();
        userMap.put(current.getObjectId(), current);
        // An Integer extra equal to ChatHistory.CHAT selects a single chat; any other value
        // selects a group chat.
        chatType = getExtraObj1(Integer.class) == ChatHistory.CHAT ? ChatType.Chat : ChatType.GroupChat;
        toUsername = getExtraObj2(String.class);

        try {
            // If the intent has no extras the exception is swallowed and fromPush keeps its
            // previous value.
            fromPush = getIntent().getExtras().getBoolean("from_push");
        } catch (Exception e) {
        }

        List<String> members = new ArrayList<>();

        switch (chatType) {
            case Chat:
                // the assistant chat id maps to a fixed user object
                if (toUsername.equals(User.ASSISTANT_USERNAME)) {
                    members.add(User.ASSISTANT_OBJECTID);
                } else {
                    members.add(toUsername);
                }
                break;
            case GroupChat:
                // In a group chat toUsername is the group id. The group's member names are then
                // queried as objectIds in findUserInfo.
                emGroup = EMGroupManager.getInstance().getGroup(toUsername);
                getSupportActionBar().setTitle(emGroup.getGroupName());
                for (String username : emGroup.getMembers()) {
                    members.add(username);
                }
                break;
        }

        emConversation = EMChatManager.getInstance().getConversation(toUsername);
        // Opening the chat clears the conversation's unread count.
        emConversation.resetUnsetMsgCount();

        adapter = new MessageAdapter(this, toUsername, userMap);
        listView.setAdapter(adapter);
        // Scrolls to the newest message, which is at the end of the list.
        listView.setSelection(listView.getCount() - 1);
        findUserInfo(members);

        IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
        // Both filters get priority 5. The receivers call abortBroadcast, which stops
        // lower-priority receivers of these ordered broadcasts from getting the message.
        intentFilter.setPriority(5);
        IntentFilter ackMessageIntentFilter = new IntentFilter(EMChatManager.getInstance().getAckMessageBroadcastAction());
        ackMessageIntentFilter.setPriority(5);

        try {
            // Unregistering first means a repeated initData call from onResume does not leave a
            // second registration. On the first call nothing is registered yet, and the resulting
            // exception is swallowed.
            unregisterReceiver(newMessageBroadcastReceiver);
            unregisterReceiver(ackMessageReceiver);
        } catch (Exception e) {
        }

        try {
            registerReceiver(newMessageBroadcastReceiver, intentFilter);
            registerReceiver(ackMessageReceiver, ackMessageIntentFilter);
        } catch (Exception e) {
        }

        // The menu items are null if the menu has not been inflated yet; onCreateOptionsMenu
        // applies the same visibility rule when it runs later.
        if (chatType == ChatType.Chat) {
            if (userInfo != null) userInfo.setVisible(true);
            if (groupInfo != null) groupInfo.setVisible(false);
        } else {
            if (userInfo != null) userInfo.setVisible(false);
            if (groupInfo != null) groupInfo.setVisible(true);
        }

        micImages = new int[]{
                R.drawable.voice_search_feedback001, R.drawable.voice_search_feedback001,
                R.drawable.voice_search_feedback001, R.drawable.voice_search_feedback001,
                R.drawable.voice_search_feedback002, R.drawable.voice_search_feedback002,
                R.drawable.voice_search_feedback002, R.drawable.voice_search_feedback002,
                R.drawable.voice_search_feedback003, R.drawable.voice_search_feedback003,
                R.drawable.voice_search_feedback003, R.drawable.voice_search_feedback003,
                R.drawable.voice_search_feedback004, R.drawable.voice_search_feedback004,
                R.drawable.voice_search_feedback004, R.drawable.voice_search_feedback004
        };

        // A fresh recorder is created on each initData call, bound to micImageHandler so the
        // recording image animates.
        this.voiceRecorder = new VoiceRecorder(micImageHandler);
    }

    protected void findUserInfo(List<String> members) {
        AVQuery<User> userQuery = User.getQuery(User.class);
        // With CACHE_THEN_NETWORK the callback can run for cached and then for network results.
        // Because users are put into the map by key, a later run overwrites entries instead of
        // duplicating them.
        userQuery.setCachePolicy(AVQuery.CachePolicy.CACHE_THEN_NETWORK);
        userQuery.whereContainedIn("objectId", members);
        userQuery.findInBackground(new FindCallback<User>() {
            @Override
            public void done(List<User> users, AVException e) {
                // On error the method returns early, so userMap keeps only what it already held
                // and the title is not updated.
                if (UI.error(ChatActivity.this, e)) {
                    return;
                }
                for (User user : users) {
                    // The query used ASSISTANT_OBJECTID, but the assistant is stored under
                    // ASSISTANT_USERNAME, because that is the value toUsername holds for the
                    // assistant chat.
                    if (user.isAssistant()) {
                        userMap.put(User.ASSISTANT_USERNAME, user);
                    } else {
                        userMap.put(user.getObjectId(), user);
                    }
                }
                // friend is found only when toUsername is a key in the map: a peer objectId, or
                // ASSISTANT_USERNAME.
                if (userMap.containsKey(toUsername))
                    friend = userMap.get(toUsername);

                if (chatType == ChatType.Chat && friend != null)
                    getSupportActionBar().setTitle(friend.getName());
                // The adapter is given the map again and redrawn so sender names and avatars
                // reflect the loaded users.
                adapter.setUserMap(userMap);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        String username = getExtraObj2(String.class);
        // Reinitialises only when both ids are non-empty and differ, i.e. a new intent delivered
        // through onNewIntent points at another conversation; the same peer keeps the current
        // state.
        if (!StringUtils.isEmpty(toUsername) && !StringUtils.isEmpty(username) && !toUsername.equals(username)) {
            initData();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each unregister sits in its own try so that a failure on one receiver still lets the
        // other be unregistered.
        try {
            unregisterReceiver(newMessageBroadcastReceiver);
            newMessageBroadcastReceiver = null;
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(ackMessageReceiver);
            ackMessageReceiver = null;
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat_menu, menu);
        userInfo = menu.findItem(R.id.user_info);
        groupInfo = menu.findItem(R.id.group_info);
        // Shows user info for a single chat and group info for a group chat. Before initData has
        // run, chatType is null and the XML defaults stand.
        if (chatType != null) {
            if (chatType == ChatType.Chat) {
                if (userInfo != null) userInfo.setVisible(true);
                if (groupInfo != null) groupInfo.setVisible(false);
            } else {
                if (userInfo != null) userInfo.setVisible(false);
                if (groupInfo != null) groupInfo.setVisible(true);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        if (item.getItemId() == android.R.id.home) {
            // The home (up) button behaves exactly like the back key, including the push and
            // history-event handling.
            onBackPressed();
        } else {
            switch (item.getItemId()) {
                case R.id.user_info:
                    // Each item acts only in its matching chat type; for a group it needs emGroup,
                    // which initData sets only for group chats.
                    if (chatType == ChatType.Chat) {
                        UI.startProfileCard(ChatActivity.this, friend);
                    }
                    break;
                case R.id.group_info:
                    if (chatType == ChatType.GroupChat) {
                        UI.startChatGroupInfoActivity(ChatActivity.this, emGroup.getGroupId(), emGroup.getGroupName());
                    }
                    break;
                default:
                    break;
            }
            // For every non-home item the return value comes from the superclass.
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        if (fromPush) {
            // When opened from a push notification, the home screen is started before this
            // activity finishes.
            UI.startHome(ChatActivity.this);
        }
        // Posted on every back press so that listeners can refresh the history entry for this
        // conversation, flagged as a group when chatType is GroupChat.
        EventBus.getDefault().post(new UpdateChatHistoryEvent(toUsername, chatType == ChatType.GroupChat));
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored entirely, and fileName is left for the next pick
        // to overwrite.
        if (resultCode == RESULT_OK) {
            // Called with the more id, this toggles the more panel; after a pick from an open
            // panel it closes the panel.
            updateChatBarUi(R.id.more, more_panel.getVisibility());
            if (requestCode == UI.RequestCode.LOC) {
                double lat = data.getDoubleExtra("lat", -1);
                // Missing extras default to -1. For example, a result with no "lng" gives lng = -1
                // and shows a toast instead of sending.
                double lng = data.getDoubleExtra("lng", -1);
                String address = data.getStringExtra("address");
                if (lat == -1 || lng == -1 || StringUtils.isEmpty(address)) {
                    UI.makeToast(ChatActivity.this, "无法获取到您的位置信息");
                } else {
                    sendLocMessage(lat, lng, address);
                }
            } else if (requestCode == UI.RequestCode.PICK_IMAGE_CAMERA || (data != null && requestCode == UI.RequestCode.PICK_IMAGE_ALBUM)) {
                Uri imageUri = null;
                String imagePath = "";
                switch (requestCode) {
                    case UI.RequestCode.PICK_IMAGE_CAMERA:
                        if (!StringUtils.isEmpty(fileName)) {
                            imageUri = ImageUtils.getJpegUriFromExternalFilesDir(ChatActivity.this, fileName);
                            imagePath = ImageUtils.getJpegPathFromExternalFilesDir(ChatActivity.this, fileName);
                        }
                        break;
                    case UI.RequestCode.PICK_IMAGE_ALBUM:
                        imageUri = data.getData();
                        if (imageUri != null) {
                            imagePath = ImageUtils.getAbsoluteImagePath(ChatActivity.this, imageUri);
                        }
                        break;
                }
                if (imageUri != null) {
                    try {
                        // A thumbnail is built from the chosen image, and its path is what gets
                        // sent. Any failure while building or sending shows a toast.
                        String imgPath = ImageUtils.createThumbnail(ChatActivity.this, imageUri, imagePath);
                        more_panel.setVisibility(View.GONE);
                        sendImageMessage(imgPath);
                    } catch (Exception e) {
                        UI.makeToast(ChatActivity.this, "选择图片失败！");
                    }
                } else {
                    UI.makeToast(ChatActivity.this, "没有选择图片");
                }
                fileName = "";
            }
        }
    }

    @Override
    public void onEmojiconBackspaceClicked(View view) {
        // Both emoji callbacks edit the same text field, so the text watcher still toggles the
        // send button.
        EmojiconsFragment.backspace(text);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(text, emojicon);
    }

    private void sendTextMessage(String content) {
        // An empty string adds nothing.
        if (content.length() > 0) {
            EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
            // The type is changed only for groups; otherwise the message keeps its initial chat
            // type.
            if (chatType == ChatType.GroupChat) {
                message.setChatType(ChatType.GroupChat);
            }

            TextMessageBody txtBody = new TextMessageBody(content);
            message.addBody(txtBody);
            message.setReceipt(toUsername);
            // The message is added to the local conversation the adapter displays; then the list
            // is redrawn, scrolled to the end and the input is cleared.
            emConversation.addMessage(message);

            adapter.notifyDataSetChanged();
            listView.setSelection(listView.getCount() - 1);
            text.setText("");
            // RESULT_OK marks that at least one message was sent during this visit to the screen.
            setResult(RESULT_OK);
        }
    }

    private void sendImageMessage(String imagePath) {
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
        if (chatType == ChatType.GroupChat) {
            message.setChatType(ChatType.GroupChat);
        }
        message.setReceipt(toUsername);
        ImageMessageBody body = new ImageMessageBody(new File(imagePath));
        message.addBody(body);
        emConversation.addMessage(message);
        // The adapter is set on the list again before selecting the last row and notifying.
        listView.setAdapter(adapter);
        listView.setSelection(listView.getCount() - 1);
        adapter.notifyDataSetChanged();
        setResult(RESULT_OK);
    }

    private void sendLocMessage(double lat, double lng, String address) {
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.LOCATION);
        // Unlike the text and image paths, the chat type is copied straight from chatType.
        message.setChatType(chatType);
        LocationMessageBody locBody = new LocationMessageBody(address, lat, lng);
        message.addBody(locBody);
        message.setReceipt(toUsername);
        emConversation.addMessage(message);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        listView.setSelection(listView.getCount() - 1);
        setResult(RESULT_OK);
    }

    private void sendVoice(String filePath, String fileName, String length, boolean isResend) {
        // A missing recording file returns without adding a message.
        if (!(new File(filePath).exists())) {
            return;
        }
        try {
            final EMMessage message = EMMessage.createSendMessage(EMMessage.Type.VOICE);
            message.setChatType(chatType);
            message.setReceipt(toUsername);
            // The length arrives as a string and is parsed back to an int; a non-numeric value
            // throws, which the catch reports, and no message is added.
            int len = Integer.parseInt(length);
            VoiceMessageBody body = new VoiceMessageBody(new File(filePath), len);
            message.addBody(body);
            emConversation.addMessage(message);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            listView.setSelection(listView.getCount() - 1);
            setResult(RESULT_OK);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        // The 300 ms delay lets the refresh spinner show before the database load runs on the main
        // thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int position = 0;
                List<EMMessage> emMessages = null;
                try {
                    if (chatType == ChatType.Chat) {
                        // Loads up to 20 messages older than the first one shown. With an empty
                        // list, getItem(0) fails, the exception is swallowed and the finally block
                        // still stops the spinner.
                        emMessages = emConversation.loadMoreMsgFromDB(adapter.getItem(0).getMsgId(), 20);
                    } else {
                        emMessages = emConversation.loadMoreGroupMsgFromDB(adapter.getItem(0).getMsgId(), 20);
                    }
                } catch (Exception e) {
                } finally {
                    if (emMessages != null && emMessages.size() > 0) {
                        // The older messages sit at the top of the list, so with 20 loaded the
                        // position is 19, the last new row, directly above the message that was
                        // first before the refresh.
                        position = emMessages.size() - 1;
                        adapter.notifyDataSetChanged();
                        listView.setSelection(position);
                    }
                    // Runs in finally, so the spinner stops on success, on an empty load and on
                    // failure.
                    swipeRefresh.setRefreshing(false);
                }
            }
        }, 300);
    }

    /**
     * Central switch for the chat bar. Voice and keyboard are mutually exclusive input modes,
     * while emoji and more toggle their panels; each case also closes whatever would overlap.
     */
    public void updateChatBarUi(int whichButton, int visibility) {
        switch (whichButton) {
            case R.id.voice:
                // Voice mode swaps the text field for the hold-to-talk button and shows the
                // keyboard button to switch back.
                UI.hideSoftInput(ChatActivity.this);
                recording.setVisibility(View.VISIBLE);
                text.setVisibility(View.GONE);
                keyboard.setVisibility(View.VISIBLE);
                voice.setVisibility(View.GONE);
                more_panel.setVisibility(View.GONE);
                emoji_panel.setVisibility(View.GONE);
                break;
            case R.id.keyboard:
                recording.setVisibility(View.GONE);
                text.setVisibility(View.VISIBLE);
                keyboard.setVisibility(View.GONE);
                voice.setVisibility(View.VISIBLE);
                more_panel.setVisibility(View.GONE);
                emoji_panel.setVisibility(View.GONE);
                // Keyboard mode restores the text field and forces the soft keyboard open on it.
                text.setFocusable(true);
                text.setFocusableInTouchMode(true);
                text.requestFocus();
                InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(text, InputMethodManager.SHOW_FORCED);
                break;
            case R.id.emoji:
                UI.hideSoftInput(ChatActivity.this);
                // Toggles the emoji panel and makes sure text mode is active, since emojis are
                // entered into the text field.
                emoji_panel.setVisibility(emoji_panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                more_panel.setVisibility(View.GONE);
                recording.setVisibility(View.GONE);
                text.setVisibility(View.VISIBLE);
                keyboard.setVisibility(View.GONE);
                voice.setVisibility(View.VISIBLE);
                break;
            case R.id.more:
                UI.hideSoftInput(ChatActivity.this);
                // Toggles the more panel and closes the emoji panel, but leaves the current input
                // mode as it is.
                more_panel.setVisibility(more_panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                emoji_panel.setVisibility(View.GONE);
                break;
        }
        // Runs after every case, so the emoji button's drawable always matches the emoji panel's
        // final visibility.
        emoji.setBackgroundResource(emoji_panel.getVisibility() == View.VISIBLE ? R.drawable.chatbar_more_face_selected : R.drawable.chatbar_more_face);
    }

    /**
     * Touch listener for the hold-to-talk button. Pressing stops any playing voice message, holds
     * a screen-dim wake lock and starts the VoiceRecorder. Releasing either discards the recording
     * or stops it and passes a positive length to sendVoice.
     */
    class PressToSpeakListen implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The wake lock is created once, on the first touch, and reused. It is held only while
            // a recording is in progress and is released on UP, on CANCEL or when starting fails.
            if (wakeLock == null) {
                PowerManager pm = ((PowerManager) getSystemService(Context.POWER_SERVICE));
                // SCREEN_DIM_WAKE_LOCK keeps the screen on, dimmed, while the button is held.
                wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "demo");
            }

            boolean ret = false;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    try {
                        v.setPressed(true);
                        wakeLock.acquire();
                        // Any voice message that is playing is stopped first, so playback and
                        // recording never overlap.
                        if (VoicePlayClickListener.isPlaying) {
                            VoicePlayClickListener.currentPlayListener.stopPlayVoice();
                        }

                        recordingContainer.setVisibility(View.VISIBLE);
                        voiceRecorder.startRecording(null, toUsername, ChatActivity.this.getApplicationContext());
                        // Returning true claims the gesture so that MOVE and UP events reach this
                        // listener.
                        ret = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        v.setPressed(false);
                        if (wakeLock.isHeld())
                            wakeLock.release();
                        recordingContainer.setVisibility(View.INVISIBLE);
                        Toast.makeText(ChatActivity.this, "录制失败", Toast.LENGTH_SHORT).show();
                        // Returning false after a failed start means the rest of this gesture is
                        // not delivered here.
                        ret = false;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    recordingContainer.setVisibility(View.INVISIBLE);
                    if (wakeLock.isHeld())
                        wakeLock.release();
                    // releasing above the button, or a gesture taken away (CANCEL), discards the recording
                    if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getY() < 0) {
                        voiceRecorder.discardRecording();
                    } else {
                        try {
                            // The returned length decides the outcome: a positive value is sent,
                            // while zero or less shows a toast and sends nothing.
                            int length = voiceRecorder.stopRecoding();
                            if (length > 0) {
                                // The length is converted to a string here and parsed back to an
                                // int inside sendVoice.
                                sendVoice(voiceRecorder.getVoiceFilePath(), voiceRecorder.getVoiceFileName(toUsername), Integer.toString(length), false);
                            } else {
                                Toast.makeText(getApplicationContext(), "录音时间太短", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(ChatActivity.this, "发送失败，请检测服务器是否连接", Toast.LENGTH_SHORT).show();
                        }
                    }
                    ret = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (event.getY() < 0) {
                    }
                    // MOVE still returns true so that the later UP or CANCEL event arrives.
                    ret = true;
                    break;
                default:
                    ret = false;
                    break;
            }
            return ret;
        }
    }

    /**
     * Refreshes the list for new messages belonging to this conversation and consumes the
     * broadcast; messages for other chats pass on to lower-priority receivers.
     */
    private BroadcastReceiver newMessageBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String from = intent.getStringExtra("from");
            String msgid = intent.getStringExtra("msgid");
            EMMessage message = EMChatManager.getInstance().getMessage(msgid);
            // For a group message the sender is a member, so the group id (the message's
            // recipient) is compared with toUsername instead.
            if (message.getChatType() == ChatType.GroupChat) {
                from = message.getTo();
            }
            if (from.equals(toUsername)) {
                adapter.notifyDataSetChanged();
                listView.setSelection(listView.getCount() - 1);
                abortBroadcast();
            }
        }
    };

    /**
     * Marks the acknowledged message in the sender's conversation so the adapter can draw its
     * delivered state.
     */
    private BroadcastReceiver ackMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msgid = intent.getStringExtra("msgid");
            String from = intent.getStringExtra("from");
            EMConversation conversation = EMChatManager.getInstance().getConversation(from);
            if (conversation != null) {
                EMMessage msg = conversation.getMessage(msgid);
                if (msg != null) {
                    msg.isAcked = true;
                }
            }
            // The list is redrawn and the broadcast consumed even when no matching message was
            // found.
            adapter.notifyDataSetChanged();
            abortBroadcast();
        }
    };
}
