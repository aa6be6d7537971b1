/*
 * Composes either a new post under a topic or a reply to an existing comment, with emoji input, an
 * anonymity box and, for posts only, one optional image. The intent extra decides the mode in
 * init, and the confirm menu item saves the matching object in the background behind a progress
 * dialog. The image flow spans three methods: the picker click sets a camera file name,
 * onActivityResult turns the result into imageUri and a preview, and a long press on the preview
 * clears it. The emoji and keyboard buttons swap between the emoji panel and the soft keyboard.
 */
package com.teltevia.friend.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.SaveCallback;
import com.teltevia.friend.R;
import com.teltevia.friend.bus.RefreshEvent;
import com.teltevia.friend.model.Post;
import com.teltevia.friend.model.PostComment;
import com.teltevia.friend.model.Topic;
import com.teltevia.friend.model.User;
import com.teltevia.friend.utils.ImageUtils;
import com.teltevia.friend.utils.StringUtils;
import com.teltevia.friend.utils.UI;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;

import net.evrivio.annotation.ViewById;
import net.evrivio.util.DateTime;

public class NewPostActivity extends BaseActivity implements EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener, View.OnClickListener, View.OnLongClickListener {
    private final String TAG = getClass().getSimpleName();
    @ViewById(R.id.anonymity)
    private CheckBox anonymity;
    @ViewById(R.id.emoji_panel)
    private LinearLayout emojiPanel;
    @ViewById(R.id.keyboard)
    private Button keyboard;
    @ViewById(R.id.emoji)
    private Button emoji;
    @ViewById(R.id.image_choice)
    private Button imageChoice;
    @ViewById(R.id.image)
    private ImageView image;
    @ViewById(R.id.content)
    private EmojiconEditText content;

    private Topic topic;
    private PostComment postComment;
    /**
     * Not cancelable, so the user cannot dismiss it while a save is running. Each save path
     * dismisses it in its callback or in the catch.
     */
    private ProgressDialog progress;

    /**
     * Name of the file the camera writes to. It is set just before a pick and cleared after each
     * handled result.
     */
    private String fileName = "";
    /**
     * Image attached to a new post; null means none. After an album pick it is a file URI built
     * from the resolved path.
     */
    private Uri imageUri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newpost);

        init();
    }

    private void init() {
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.default__wait));
        progress.setCancelable(false);

        try {
            // A ClassCastException from a lookup leaves that field null, so the mode follows
            // whichever lookup succeeds.
            topic = getExtraObj1(Topic.class);
        } catch (ClassCastException e) {

        }

        try {
            postComment = getExtraObj1(PostComment.class);
        } catch (ClassCastException e) {

        }

        // With neither object there is nothing to post to, so only a toast is shown and none of
        // the input listeners are wired.
        if (topic == null && postComment == null) {
            UI.makeToast(this, R.string.unknown_error);
        } else {
            if (postComment != null) {
                getSupportActionBar().setTitle(R.string.reply_to_comment);
                // Replies are capped at 140 characters and cannot carry an image, so the picker is
                // disabled and hidden.
                InputFilter[] filters = {new InputFilter.LengthFilter(140)};
                content.setFilters(filters);
                imageChoice.setEnabled(false);
                imageChoice.setVisibility(View.GONE);
            }

            content.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    emojiPanel.setVisibility(View.GONE);
                    emoji.setVisibility(View.VISIBLE);
                    keyboard.setVisibility(View.GONE);
                    // Returning false lets the edit text still handle the touch, so it can take
                    // focus while the emoji panel closes.
                    return false;
                }
            });

            emoji.setOnClickListener(this);
            keyboard.setOnClickListener(this);
            imageChoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A timestamped name gives each camera shot its own file, and onActivityResult
                    // reads it back from the field.
                    fileName = "camera_" + new DateTime().getTime() + ".jpg";
                    UI.pickPhoto(NewPostActivity.this, fileName);
                }
            });
            image.setOnLongClickListener(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.new_post_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sure) {
            // Empty content focuses the field and shows an inline error instead of saving.
            if (StringUtils.isEmpty(content.getText())) {
                UI.focus(content);
                content.setError(getString(R.string.content_required));
            } else {
                try {
                    // A topic takes priority if both were set. A new post carries the chosen
                    // imageUri and the anonymity choice.
                    if (topic != null) {
                        progress.show();

                        Post post = new Post(User.getCurrentUser(), topic, content.getText().toString(), anonymity.isChecked(), imageUri);
                        post.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                progress.dismiss();
                                // On success the activity finishes and a refresh event is posted,
                                // so the post list reloads.
                                if (!UI.error(NewPostActivity.this, e)) {
                                    UI.makeToast(NewPostActivity.this, R.string.save_success);
                                    finish();

                                    // 刷新帖子列表
                                    EventBus.getDefault().post(new RefreshEvent(RefreshEvent.Page.PostList));
                                }
                            }
                        });
                    } else if (postComment != null) {
                        progress.show();

                        // The reply is attached to the same post as the comment being answered,
                        // and it names that comment's author as the user replied to.
                        PostComment pc = new PostComment(User.getCurrentUser(), postComment.getPost(), content.getText().toString(),
                                anonymity.isChecked(), postComment.getUser(), 0);

                        pc.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                progress.dismiss();
                                if (!UI.error(NewPostActivity.this, e)) {
                                    UI.makeToast(NewPostActivity.this, R.string.save_success);
                                    finish();
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    // The catch covers an IOException thrown while building the object, before any
                    // save starts, so the dialog shown just before is closed here.
                    progress.dismiss();
                    UI.makeToast(this, R.string.unknown_error);
                }
            }
            // The confirm item is handled here and returns false whether or not a save started.
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onEmojiconBackspaceClicked(View view) {
        // Emoji input and backspace both act on the content field through the emoji library
        // helpers.
        EmojiconsFragment.backspace(content);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(content, emojicon);
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden first, then the emoji panel flips. If it is gone it opens and the
        // keyboard button shows; if it is visible it closes and the emoji button returns.
        UI.hideSoftInput(this);
        if (emojiPanel.getVisibility() == View.GONE) {
            emojiPanel.setVisibility(View.VISIBLE);
            emoji.setVisibility(View.GONE);
            keyboard.setVisibility(View.VISIBLE);
        } else {
            emojiPanel.setVisibility(View.GONE);
            emoji.setVisibility(View.VISIBLE);
            keyboard.setVisibility(View.GONE);
        }
    }

    /**
     * Camera results need no data intent, because the photo is written to fileName. Album results
     * need data for the picked URI.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 602: 拍照, 603: 相册挑选. A cancelled camera or album keeps the earlier choice.
        if (resultCode == RESULT_OK && (requestCode == UI.RequestCode.PICK_IMAGE_CAMERA || data != null && requestCode == UI.RequestCode.PICK_IMAGE_ALBUM)) {
            // The previous image is dropped before the new one is read, so a failed read leaves no
            // image attached.
            imageUri = null;
            String imagePath = "";
            switch (requestCode) {
                case UI.RequestCode.PICK_IMAGE_CAMERA:
                    // An empty fileName, as after a result has already been handled, leaves
                    // imageUri null and ends in the no-image toast.
                    if (!StringUtils.isEmpty(fileName)) {
                        imageUri = ImageUtils.getJpegUriFromExternalFilesDir(this, fileName);
                        imagePath = ImageUtils.getJpegPathFromExternalFilesDir(this, fileName);
                    }
                    break;
                case UI.RequestCode.PICK_IMAGE_ALBUM:
                    imageUri = data.getData();
                    if (imageUri != null) {
                        imagePath = ImageUtils.getAbsoluteImagePath(this, imageUri);
                        imageUri = Uri.fromFile(new File(imagePath));
                    }
                    break;
            }

            if (imageUri != null) {
                try {
                    image.setVisibility(View.VISIBLE);
                    // The preview loads from imagePath, not from imageUri.
                    ImageLoader.getInstance().displayImage("file://" + imagePath, image);
                } catch (Exception e) {
                    UI.makeToast(this, "选择图片失败！");
                }
            } else {
                UI.makeToast(this, "没有选择图片");
            }

            fileName = "";// 拍照用的文件名，用完清空
        }
    }

    @Override
    public boolean onLongClick(View v) {
        CharSequence[] items = {getString(R.string.photo_delete)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is the only item, the delete option. Clearing imageUri means the
                        // next save sends no image.
                        if (which == 0) {
                            imageUri = null;
                            image.setImageResource(R.drawable.image_download_empty);
                            image.setVisibility(View.GONE);
                        }
                    }
                });

        builder.show();
        // Returning false reports the long press as not consumed.
        return false;
    }
}
