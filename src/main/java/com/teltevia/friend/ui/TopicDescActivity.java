/*
 * Shows one topic. onCreate reads the Topic from the first extra object, uses its title as both
 * the window title and the title text, and loads its icon URL into the icon view.
 */
package com.teltevia.friend.ui;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.teltevia.friend.R;
import com.teltevia.friend.model.Topic;

/**
 * Shows the topic passed as extra 1: its icon and title (all a parcelled Topic carries).
 */
public class TopicDescActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_desc);

        Topic topic = getExtraObj1(Topic.class);
        setTitle(topic.getTitle());
        ((TextView) findViewById(R.id.title)).setText(topic.getTitle());
        // One drawable serves all three states, so the icon view shows the default topic icon
        // while loading, when there is no URL and after a failed download.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.icn_topic_default)
                .showImageForEmptyUri(R.drawable.icn_topic_default)
                .showImageOnFail(R.drawable.icn_topic_default)
                .build();
        ImageLoader.getInstance().displayImage(topic.getIconUrl(), (ImageView) findViewById(R.id.icon), options);
    }
}
