/*
 * Lets the current user write a long tag about a friend and save it to the server. initData takes
 * the friend from the starting intent and loads any existing long tag for that pair into the text
 * field. The menu's confirm item checks the length, updates the loaded tag or creates a new one,
 * saves it in the background, then posts a profile card refresh and closes.
 */
package com.teltevia.friend.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.teltevia.friend.R;
import com.teltevia.friend.bus.RefreshEvent;
import com.teltevia.friend.model.User;
import com.teltevia.friend.model.UserTag;
import com.teltevia.friend.utils.StringUtils;
import com.teltevia.friend.utils.UI;

import de.greenrobot.event.EventBus;

import java.util.List;

import net.evrivio.annotation.ViewById;

/**
 * 给好友添加个签
 */
public class EditTagActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();
    @ViewById(R.id.long_tag)
    private EditText long_tag;

    private User friend;
    private UserTag userTag;
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_tag);
        initView();
        initData();
    }

    private void initView() {
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.edit_tag_ing));
        progress.setCancelable(false);

    }

    private void initData() {
        // The friend comes from the intent that started this screen and, together with the current
        // user, decides which tag is loaded and saved.
        friend = getExtraObj1(User.class);

        // Looks up this user's long tag for the friend. Only the first match fills the field and is
        // the one a save updates; no match leaves it blank.
        AVQuery<UserTag> q = AVObject.getQuery(UserTag.class);
        q.whereEqualTo("user_obj", User.getCurrentUser());
        q.whereEqualTo("friend_obj", friend);
        q.whereEqualTo("is_longtag", 1);
        q.findInBackground(new FindCallback<UserTag>() {
            @Override
            public void done(List<UserTag> avObjects, AVException e) {
                // On a query error the field stays blank and userTag stays null, so a later save
                // builds a new tag.
                if (!UI.error(EditTagActivity.this, e)) {
                    if(null == avObjects || 0 == avObjects.size()) {
                        return;
                    }
                    userTag = avObjects.get(0);
                    long_tag.setText(userTag.getName());
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_tag_menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.sure:
                String longTag = long_tag.getText().toString().trim();
                // Empty text skips the length check. Otherwise the trimmed text must be 10 to 144
                // characters, so 9 characters is rejected while 10 passes.
                if (!StringUtils.isEmpty(longTag)) {
                    if (longTag.length() < 10 || longTag.length() > 144) {
                        UI.focus(long_tag);
                        long_tag.setError(getString(R.string.longtag_invalid));
                        // Returning false here keeps the screen open with the error shown on the
                        // field.
                        return false;
                    }
                }
                // The tag loaded in initData is updated; a new UserTag is built only when there was
                // none.
                if (userTag == null)    userTag = new UserTag(longTag, User.getCurrentUser(), friend, true);
                else userTag.setName(longTag);
                UI.hideSoftInput(this);
                progress.show();
                // The progress dialog is dismissed whatever the result. On error the screen stays
                // open; on success the profile card page is told to refresh and the activity
                // closes.
                userTag.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        progress.dismiss();
                        if (!UI.error(EditTagActivity.this, e)) {
                            EventBus.getDefault().post(new RefreshEvent(RefreshEvent.Page.ProfileCard));
                            finish();
                        }
                    }
                });
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
    }
}
