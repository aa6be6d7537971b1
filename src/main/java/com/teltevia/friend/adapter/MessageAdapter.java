/*
 * Backs a chat list with the messages of one conversation, drawing each one as a sent or received
 * row of text, image, voice or location. getItemViewType maps a message's direction and type to
 * one of eight view types. getView inflates the matching layout once, keeps a ViewHolder in the
 * view's tag, shows a time header when a message is not close in time to the one before, and then
 * calls the holder's bindView. Each bindView first runs ViewHolder.bindView, which fills the
 * avatar and name from the shared userMap; the sent or received subclass then adds status icons,
 * read receipts or download handling. Sends and image downloads report back through SDK callbacks
 * whose view updates are moved onto the main thread.
 */
package com.teltevia.friend.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltevia.friend.R;
import com.teltevia.friend.model.User;
import com.teltevia.friend.utils.ImageUtils;
import com.teltevia.friend.utils.StringUtils;
import com.teltevia.friend.utils.UI;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.FileMessageBody;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.LocationMessageBody;
import com.easemob.chat.MessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.DateUtils;
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MessageAdapter extends BaseAdapter {
    private static final String TAG = MessageAdapter.class.getSimpleName();

    /**
     * Returns the adapter's own map object, so callers that edit it change what later bindView
     * calls show.
     */
    public Map<String, User> getUserMap() {
        return userMap;
    }

    /**
     * Unlike the constructor, this setter does not replace null with an empty map, and
     * ViewHolder.bindView calls get on this field, so callers must pass a non-null map.
     */
    public void setUserMap(Map<String, User> userMap) {
        this.userMap = userMap;
    }

    // 发送消息TextView
    public class ViewHolderSentText extends ViewHolderSent {
        public TextView text;

        public ViewHolderSentText(View convertView) {
            super(convertView);
            text = (TextView) convertView.findViewById(R.id.text);
        }

        @Override
        public void bindView(final EMMessage emMessage) {
            super.bindView(emMessage);
            // The cast relies on getItemViewType sending only TXT messages with SEND direction to
            // this holder.
            TextMessageBody textBody = (TextMessageBody) emMessage.getBody();
            text.setText(StringUtils.toEmojiText(textBody.getMessage()), TextView.BufferType.SPANNABLE);
        }
    }

    // 发送消息ImageView
    public class ViewHolderSentImage extends ViewHolderSent {
        public ImageView image;
        public ProgressBar image_progress;

        public ViewHolderSentImage(View convertView) {
            super(convertView);
            image = (ImageView) convertView.findViewById(R.id.image);
            image_progress = (ProgressBar) convertView.findViewById(R.id.image_progress);
        }

        @Override
        public void bindView(EMMessage emMessage) {
            super.bindView(emMessage);
            // Only the three listed statuses change the spinner; any other status leaves it as the
            // recycled view last had it.
            switch (emMessage.status) {
                case INPROGRESS:
                    image_progress.setVisibility(View.VISIBLE);
                    break;
                case SUCCESS:
                    image_progress.setVisibility(View.GONE);
                    break;
                case FAIL:
                    image_progress.setVisibility(View.GONE);
                    break;
            }

            ImageMessageBody imageMessageBody = (ImageMessageBody) emMessage.getBody();
            if (imageMessageBody.getLocalUrl() != null) {
                final String imageUrl = imageMessageBody.getLocalUrl();
                ImageLoader.getInstance().displayImage("file://" + imageUrl, image);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tap first looks up the same file URI in ImageLoader's disk cache and
                        // opens the gallery at index 0 only when that cached file exists.
                        File imgFile = ImageLoader.getInstance().getDiskCache().get("file://" + imageUrl);
                        if(imgFile.exists()) {
                            UI.startGallery((Activity) context, new String[]{"file://" + imageUrl}, 0);
                        }
                    }
                });
            }
        }
    }

    // 发送消息VoiceView
    public class ViewHolderSentVoice extends ViewHolderSent {
        public ImageView voice;
        public TextView voice_len;

        public ViewHolderSentVoice(View convertView) {
            super(convertView);
            voice = (ImageView) convertView.findViewById(R.id.voice);
            voice_len = (TextView) convertView.findViewById(R.id.voice_len);
        }

        @Override
        public void bindView(EMMessage emMessage) {
            super.bindView(emMessage);
            VoiceMessageBody voiceBody = (VoiceMessageBody) emMessage.getBody();
            // The body's length is printed as a bare number followed by a double-quote mark, so a
            // length of 5 shows as 5".
            voice_len.setText(String.format("%d\"", voiceBody.getLength()));
            // A new listener is attached on every bind, so a recycled row always plays the message
            // it currently shows.
            voice.setOnClickListener(new VoicePlayClickListener(emMessage, voice, voice_len, MessageAdapter.this, (Activity) context, username));
        }
    }

    // 发送消息MapView
    public class ViewHolderSentMap extends ViewHolderSent {
        public TextView map;

        public ViewHolderSentMap(View convertView) {
            super(convertView);
            map = (TextView) convertView.findViewById(R.id.map);
        }

        @Override
        public void bindView(EMMessage emMessage) {
            super.bindView(emMessage);
            LocationMessageBody locBody = (LocationMessageBody) emMessage.getBody();
            // The coordinates and address are copied into finals so the click handler keeps this
            // message's values after the row is rebound.
            final double lat = locBody.getLatitude();
            final double lng = locBody.getLongitude();
            final String address = locBody.getAddress();
            map.setText(address);
            map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UI.startMap((Activity) context, lat, lng, address);
                }
            });
        }
    }

    // 发送消息
    public class ViewHolderSent extends ViewHolder {
        /**
         * These three views show the send state of any outgoing row: retry button, spinner and
         * read receipt.
         */
        public Button failed;
        public ImageView inprogress;
        public TextView ack;

        public ViewHolderSent(View convertView) {
            super(convertView);
            failed = (Button) convertView.findViewById(R.id.failed);
            inprogress = (ImageView) convertView.findViewById(R.id.inprogress);
            ack = (TextView) convertView.findViewById(R.id.ack);

        }

        @Override
        public void bindView(EMMessage emMessage) {
            super.bindView(emMessage);

            // Any status other than the three listed ones starts a send from here, so an outgoing
            // message is sent when its row is first drawn.
            switch (emMessage.status) {
                case INPROGRESS:
                    failed.setVisibility(View.GONE);
                    inprogress.setVisibility(View.VISIBLE);
                    break;
                case SUCCESS:
                    failed.setVisibility(View.GONE);
                    inprogress.setVisibility(View.GONE);
                    break;
                case FAIL:
                    failed.setVisibility(View.VISIBLE);
                    inprogress.setVisibility(View.GONE);
                    break;
                default:
                    sendMessage(emMessage, this);
            }

            ack.setVisibility(View.GONE);
            // The receipt mark is visible only when the message's isAcked flag is true.
            ack.setVisibility(!emMessage.isAcked ? View.GONE : View.VISIBLE);
        }
    }

    // 接收消息
    public class ViewHolderRece extends ViewHolder {

        public ViewHolderRece(View convertView) {
            super(convertView);
        }

        @Override
        public void bindView(EMMessage emMessage) {
            super.bindView(emMessage);

            // Read receipts go out only for one-to-one chats and only for text and location
            // messages; other received kinds are not marked read here.
            if (emMessage.getChatType() == EMMessage.ChatType.Chat && (emMessage.getType() == EMMessage.Type.TXT || emMessage.getType() == EMMessage.Type.LOCATION)) {
                try {
                    // isAcked is set before the receipt call, so it stays true even when
                    // ackMessageRead throws and the catch below ignores the error.
                    emMessage.isAcked = true;
                    EMChatManager.getInstance().ackMessageRead(emMessage.getFrom(), emMessage.getMsgId());
                } catch (EaseMobException e) {
                }
            }
        }
    }

    // 接收消息TextView
    public class ViewHolderReceText extends ViewHolderRece {
        public TextView text;

        public ViewHolderReceText(View convertView) {
            super(convertView);
            text = (TextView) convertView.findViewById(R.id.text);
        }

        @Override
        public void bindView(EMMessage emMessage) {
            super.bindView(emMessage);

            // File and video messages, which have no layout of their own, show their kind instead.
            MessageBody body = emMessage.getBody();
            String message = body instanceof TextMessageBody ? ((TextMessageBody) body).getMessage()
                    : context.getString(emMessage.getType() == EMMessage.Type.VIDEO ? R.string.msg_video : R.string.msg_file);
            // The SPANNABLE buffer type is passed along with the text returned by toEmojiText.
            text.setText(StringUtils.toEmojiText(message), TextView.BufferType.SPANNABLE);
        }
    }

    // 接收消息ImageView
    public class ViewHolderReceImage extends ViewHolderRece {
        public ImageView image;
        public ProgressBar image_progress;

        public ViewHolderReceImage(View convertView) {
            super(convertView);
            image = (ImageView) convertView.findViewById(R.id.image);
            image_progress = (ProgressBar) convertView.findViewById(R.id.image_progress);
        }

        @Override
        public void bindView(EMMessage emMessage) {
            super.bindView(emMessage);
            // The spinner is shown only while the download is in progress; in this case the image
            // itself is not changed.
            switch (emMessage.status) {
                case INPROGRESS:
                    image_progress.setVisibility(View.VISIBLE);
                    // The download callback only asks the list to redraw, on the UI thread; the
                    // next bind then sees SUCCESS or FAIL and takes the matching branch below,
                    // while progress updates are ignored.
                    FileMessageBody fileMessageBody = (FileMessageBody) emMessage.getBody();
                    fileMessageBody.setDownloadCallback(new EMCallBack() {
                        @Override
                        public void onSuccess() {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyDataSetChanged();
                                }
                            });
                        }

                        @Override
                        public void onError(int code, String message) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyDataSetChanged();
                                }
                            });
                        }

                        @Override
                        public void onProgress(int progress, String status) {
                        }
                    });
                    break;
                case SUCCESS:
                    image_progress.setVisibility(View.GONE);
                    ImageMessageBody imageMessageBody = (ImageMessageBody) emMessage.getBody();
                    // Nothing is drawn until the image has a local path; the row then shows a
                    // thumbnail whose path ImageUtils derives from that local path.
                    if (imageMessageBody.getLocalUrl() != null) {
                        final String imageUrl = imageMessageBody.getLocalUrl();
                        final String remotUrl = imageMessageBody.getRemoteUrl();
                        String thumbUrl = ImageUtils.getThumbnailImagePath(imageUrl);
                        File thumbFile = new File(thumbUrl);
                        // When the thumbnail file is missing, the image view keeps whatever it
                        // showed before, and no click handler is set.
                        if (thumbFile != null && thumbFile.exists()) {
                            image_progress.setVisibility(View.GONE);
                            image.setVisibility(View.VISIBLE);
                            ImageLoader.getInstance().displayImage("file://" + thumbUrl, image);
                            image.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The gallery opens the remote URL together with the body's
                                    // secret, not the local file that backs the thumbnail.
                                    UI.startGallery((Activity) context, new String[]{remotUrl}, 0, imageMessageBody.getSecret());
                                }
                            });
                        }
                    }
                    break;
                case FAIL:
                    image_progress.setVisibility(View.GONE);
                    // A failed download replaces the picture with a fixed failure drawable.
                    image.setImageResource(R.drawable.image_download_failure);
                    break;
            }
        }
    }

    // 接收消息VoiceView
    public class ViewHolderReceVoice extends ViewHolderRece {
        public ImageView voice;
        public TextView voice_len;

        public ViewHolderReceVoice(View convertView) {
            super(convertView);
            voice = (ImageView) convertView.findViewById(R.id.voice);
            voice_len = (TextView) convertView.findViewById(R.id.voice_len);
        }

        @Override
        public void bindView(EMMessage emMessage) {
            super.bindView(emMessage);
            VoiceMessageBody voiceBody = (VoiceMessageBody) emMessage.getBody();

            voice_len.setText(String.format("%d\"", voiceBody.getLength()));

            voice.setOnClickListener(new VoicePlayClickListener(emMessage, voice, voice_len, MessageAdapter.this, (Activity) context, username));
        }
    }

    // 接收消息MapView
    public class ViewHolderReceMap extends ViewHolderRece {
        public TextView map;

        public ViewHolderReceMap(View convertView) {
            super(convertView);
            map = (TextView) convertView.findViewById(R.id.map);
        }

        @Override
        public void bindView(EMMessage emMessage) {
            super.bindView(emMessage);
            LocationMessageBody locBody = (LocationMessageBody) emMessage.getBody();
            final double lat = locBody.getLatitude();
            final double lng = locBody.getLongitude();
            final String address = locBody.getAddress();

            map.setText(address);
            map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UI.startMap((Activity) context, lat, lng, address);
                }
            });
        }
    }

    // 头像、时间
    public abstract class ViewHolder {
        /**
         * These are the header views every row layout is expected to contain: avatar, name and
         * time.
         */
        public LinearLayout user_info;
        public RoundedImageView face;
        public TextView name;
        public TextView time;

        public ViewHolder(View convertView) {
            user_info = (LinearLayout) convertView.findViewById(R.id.user_info);
            face = (RoundedImageView) convertView.findViewById(R.id.face);
            name = (TextView) convertView.findViewById(R.id.name);
            time = (TextView) convertView.findViewById(R.id.time);
        }

        public void bindView(EMMessage emMessage) {
            // The sender is looked up by the message's from id. When no user matches, the face,
            // name and click handler stay as the recycled view last had them.
            final User user = userMap.get(emMessage.getFrom());
            if(user != null) {
                User.displayFace(user, face);
                name.setText(user.getName());
                user_info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UI.startProfileCard((Activity) context, user);
                    }
                });
            }
            // The name is hidden in one-to-one chats, where the sender is obvious, and shown for
            // every other chat type.
            name.setVisibility(emMessage.getChatType() == EMMessage.ChatType.Chat ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * This is cast to Activity in the click handlers and download callbacks, so the adapter must
     * be built with an Activity.
     */
    private Context context;
    private EMConversation emConversation;
    private LayoutInflater inflater;
    /**
     * This id is used both to look up the conversation and to build each voice click listener.
     */
    private String username;
    private Map<String, User> userMap;
    /**
     * The handler is bound to the main looper, so send callbacks that arrive on other threads can
     * update views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * FROM types are received rows and TO types are sent rows. The values 0 to 7 must stay below
     * getViewTypeCount, because the list uses them as indexes for recycling views.
     */
    private final int FROM_VIEW_TEXT = 0;
    private final int FROM_VIEW_IMAGE = 1;
    private final int FROM_VIEW_LOCATION = 2;
    private final int FROM_VIEW_VOICE = 3;
    private final int TO_VIEW_TEXT = 4;
    private final int TO_VIEW_IMAGE = 5;
    private final int TO_VIEW_LOCATION = 6;
    private final int TO_VIEW_VOICE = 7;

    /**
     * A null userMap is replaced with an empty map, so bindView's lookups simply miss instead of
     * throwing.
     */
    public MessageAdapter(Context context, String username, Map<String, User> userMap) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        this.username = username;
        this.userMap = userMap;
        if(userMap == null) {
            this.userMap = new HashMap<String, User>();
        }
        // The conversation is fetched once; count and items are read from it live, so new messages
        // appear after notifyDataSetChanged.
        emConversation = EMChatManager.getInstance().getConversation(username);
    }

    @Override
    public int getCount() {
        return emConversation.getMsgCount();
    }

    public EMMessage getItem(int position) {
        return emConversation.getMessage(position);
    }

    public long getItemId(int position) {
        // The id is just the position, so ids shift when messages are inserted before a row.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // A new view is inflated only when there is none to reuse. A reused view comes from a row
        // of the same view type, so its tag holds the matching holder class.
        if (convertView == null) {
            switch (getItemViewType(position)) {
                case FROM_VIEW_TEXT:
                    convertView = inflater.inflate(R.layout.activity_chat_msg_rece_text, null);
                    holder = new ViewHolderReceText(convertView);
                    break;
                case FROM_VIEW_IMAGE:
                    convertView = inflater.inflate(R.layout.activity_chat_msg_rece_image, null);
                    holder = new ViewHolderReceImage(convertView);
                    break;
                case FROM_VIEW_LOCATION:
                    convertView = inflater.inflate(R.layout.activity_chat_msg_rece_location, null);
                    holder = new ViewHolderReceMap(convertView);
                    break;
                case FROM_VIEW_VOICE:
                    convertView = inflater.inflate(R.layout.activity_chat_msg_rece_voice, null);
                    holder = new ViewHolderReceVoice(convertView);
                    break;
                case TO_VIEW_TEXT:
                    convertView = inflater.inflate(R.layout.activity_chat_msg_sent_text, null);
                    holder = new ViewHolderSentText(convertView);
                    break;
                case TO_VIEW_IMAGE:
                    convertView = inflater.inflate(R.layout.activity_chat_msg_sent_image, null);
                    holder = new ViewHolderSentImage(convertView);
                    break;
                case TO_VIEW_LOCATION:
                    convertView = inflater.inflate(R.layout.activity_chat_msg_sent_location, null);
                    holder = new ViewHolderSentMap(convertView);
                    break;
                case TO_VIEW_VOICE:
                    convertView = inflater.inflate(R.layout.activity_chat_msg_sent_voice, null);
                    holder = new ViewHolderSentVoice(convertView);
                    break;
            }
            // Storing the holder in the tag lets later calls skip inflating and findViewById.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // bindView runs only when a holder was found, either just created or read from the tag.
        if (holder != null) {
            // show time
            EMMessage emMessage = getItem(position);
            // The first row always gets a time header. Each later row gets one only when
            // DateUtils.isCloseEnough says its time is not close to the previous message's, so a
            // burst of messages shares one header.
            if (position == 0) {
                holder.time.setText(DateUtils.getTimestampString(new Date(emMessage.getMsgTime())));
                holder.time.setVisibility(View.VISIBLE);
            } else {
                // now check if we need to add a timestamp
                EMMessage prevMessage = emConversation.getMessage(position - 1);
                if (DateUtils.isCloseEnough(emMessage.getMsgTime(), prevMessage.getMsgTime())) {
                    holder.time.setVisibility(View.GONE);
                } else {
                    holder.time.setText(DateUtils.getTimestampString(new Date(emMessage.getMsgTime())));
                    holder.time.setVisibility(View.VISIBLE);
                }
            }
            // Time is set before bindView, and no bindView touches the time view.
            holder.bindView(emMessage);
        }

        return convertView;
    }

    public int getItemViewType(int position) {
        EMMessage emMessage = getItem(position);
        // Received image, location and voice messages get their own types; every other received
        // type, such as text, file or video, uses the received text row, which labels file and
        // video.
        switch (emMessage.direct) {
            case RECEIVE:
                switch (emMessage.getType()) {
                    case IMAGE:
                        return FROM_VIEW_IMAGE;
                    case LOCATION:
                        return FROM_VIEW_LOCATION;
                    case VOICE:
                        return FROM_VIEW_VOICE;
                    default:
                        return FROM_VIEW_TEXT;
                }
            case SEND:
                switch (emMessage.getType()) {
                    case TXT:
                        return TO_VIEW_TEXT;
                    case IMAGE:
                        return TO_VIEW_IMAGE;
                    case LOCATION:
                        return TO_VIEW_LOCATION;
                    case VOICE:
                        return TO_VIEW_VOICE;
                    default:
                        // A sent message of any type outside these four falls back to the received
                        // text layout and holder.
                        return FROM_VIEW_TEXT;
                }
        }
        // Reached only when the direction is neither RECEIVE nor SEND.
        return FROM_VIEW_TEXT;
    }

    public int getViewTypeCount() {
        // Must equal the number of distinct type values, 0 to 7, returned by getItemViewType.
        return 8;
    }


    /**
     * Shows the spinner at once and starts the send; the result changes only this holder's views,
     * not emMessage.status, which is read again on the next bind.
     */
    public void sendMessage(EMMessage emMessage, final ViewHolderSent holder) {
        holder.failed.setVisibility(View.GONE);
        holder.inprogress.setVisibility(View.VISIBLE);

        EMChatManager.getInstance().sendMessage(emMessage, new EMCallBack() {
            @Override
            public void onSuccess() {
                // SDK callbacks may run off the main thread, so every view change is posted to the
                // main-thread handler.
                handler.post(new Runnable() {
                    public void run() {
                        holder.inprogress.setVisibility(View.GONE);
                        holder.failed.setVisibility(View.GONE);
                        if (holder instanceof ViewHolderSentImage) {
                            ((ViewHolderSentImage) holder).image_progress.setVisibility(View.GONE);
                        }
                    }
                });
            }

            @Override
            public void onError(int code, String error) {
                // On error the retry button is shown and both spinners are hidden.
                handler.post(new Runnable() {
                    public void run() {
                        holder.inprogress.setVisibility(View.GONE);
                        holder.failed.setVisibility(View.VISIBLE);
                        if (holder instanceof ViewHolderSentImage) {
                            ((ViewHolderSentImage) holder).image_progress.setVisibility(View.GONE);
                        }
                    }
                });
            }

            @Override
            public void onProgress(int progress, String status) {
                // Each progress report shows the spinners again and hides the retry button; the
                // progress value itself is not displayed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        holder.inprogress.setVisibility(View.VISIBLE);
                        holder.failed.setVisibility(View.GONE);
                        if (holder instanceof ViewHolderSentImage) {
                            ((ViewHolderSentImage) holder).image_progress.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }
}
