/*
 * Shows the about layout with the installed app's version name, read through
 * AppConfig.getPackageInfo and formatted into the about_version string.
 */
package com.teltevia.friend.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.teltevia.friend.AppConfig;
import com.teltevia.friend.R;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle(R.string.about_title);

        ((TextView) findViewById(R.id.version_name)).setText(
                getString(R.string.about_version, AppConfig.getPackageInfo().versionName));
    }
}
