/*
 * A chat screen that reuses ChatActivity with its own layout and builds its user map without any
 * lookup. It shows no menu items, and the home button closes the screen.
 */
package com.teltevia.friend.ui;

import android.view.Menu;
import android.view.MenuItem;

import com.teltevia.friend.R;
import com.teltevia.friend.model.User;

import java.util.List;

public class NightChatActivity extends ChatActivity {
    private final String TAG = getClass().getSimpleName();

    @Override
    protected int getContentViewResId() {
        return R.layout.activity_night_chat;
    }


    @Override
    protected void findUserInfo(List<String> clientIds) {
        // Each client id maps to the current user when it matches, and otherwise to a new User
        // holding only that object id. The inherited userMap is then handed to the adapter.
        for (String client : clientIds) {
            User user;
            if (client.equals(User.getCurrentUser().getObjectId())) {
                user = User.getCurrentUser();
            } else {
                user = new User();
                user.setObjectId(client);
            }
            userMap.put(client, user);
        }

        adapter.setUserMap(userMap);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything leaves the menu empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return false;
    }
}
