package com.teltevia.friend.ui;

import android.support.v4.app.Fragment;

import de.greenrobot.event.EventBus;

/**
 * Base of the app's fragments: subscribers registered with EventBus in onCreate are unregistered
 * when the fragment is destroyed.
 */
public class BaseFragment extends Fragment {

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
