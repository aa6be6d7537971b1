/*
 * Shows topics, one row per Topic, each with a title, an icon loaded from its URL and a count of
 * new posts. getView inflates a row only when none is given for reuse, keeps a ViewHolder in its
 * tag and binds the Topic at that position.
 */
package com.teltevia.friend.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltevia.friend.R;
import com.teltevia.friend.model.Topic;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class TopicListAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * The caller's list, held by reference; getCount and getItem read it directly.
     */
    private List<Topic> mData;

    public TopicListAdapter(Context context, List<Topic> data) {
        mContext = context;
        mInflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mData = data;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Topic getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Inflation and view lookup happen only for new rows; recycled rows reuse the holder from
        // their tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.activity_topiclist_listitem, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (holder != null) {
            holder.bindView(getItem(position));
        }
        return convertView;
    }


    class ViewHolder {

        ImageView icon;// 类型图标
        TextView title;// 话题类型
        TextView new_post_count;// 新话题数量

        public ViewHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.icon);
            title = (TextView) view.findViewById(R.id.title);
            new_post_count = (TextView) view.findViewById(R.id.new_post_count);
        }

        public void bindView(Topic t) {
            title.setText(t.getTitle());
            // The icon tag holds the URL last requested for this view, so a load starts only when
            // the tag is empty or different; a row rebound to the same topic keeps its image.
            if (icon.getTag() == null || !icon.getTag().equals(t.getIconUrl())) {
                // Shows the default topic icon while loading, for an empty URL and on failure, and
                // keeps the image out of both the memory and disk caches.
                DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.icn_topic_default)
                .showImageForEmptyUri(R.drawable.icn_topic_default)
                .showImageOnFail(R.drawable.icn_topic_default)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .build();
                ImageLoader.getInstance().displayImage(
                        t.getIconUrl(), icon, displayOptions);
                icon.setTag(t.getIconUrl());
            }
            // A count of 5 shows "+5"; zero or less clears the text, so a recycled row loses its
            // old count.
            if (t.getNewPostCount() > 0) {
                new_post_count.setText(String.format("+%d", t.getNewPostCount()));
            } else {
                new_post_count.setText("");
            }
        }

    }
}
