package com.teltevia.friend;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The Application under Robolectric (its "Test" prefix convention): each test is a fresh app in
 * the same JVM, so the image loader singleton that an earlier test's app set up is dropped first.
 */
public class TestAppConfig extends AppConfig {

    @Override
    public void onCreate() {
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        super.onCreate();
    }
}
