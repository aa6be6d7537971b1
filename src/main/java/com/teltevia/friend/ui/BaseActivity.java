package com.teltevia.friend.ui;

import android.os.Bundle;
import android.view.MenuItem;

import com.teltevia.friend.utils.UI;

import de.greenrobot.event.EventBus;

/**
 * Base of the app's screens: annotation binding (superclass), typed access to the UI.EXTRA_OBJ1/2
 * extras, an up button that finishes the screen, and EventBus subscribers unregistered on destroy.
 */
public class BaseActivity extends net.evrivio.app.BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Absent key gives null; no extras at all throws NullPointerException; a value of another
     * type throws ClassCastException.
     */
    public <T> T getExtraObj1(Class<T> clazz) {
        return clazz.cast(getIntent().getExtras().get(UI.EXTRA_OBJ1));
    }

    public <T> T getExtraObj2(Class<T> clazz) {
        return clazz.cast(getIntent().getExtras().get(UI.EXTRA_OBJ2));
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
