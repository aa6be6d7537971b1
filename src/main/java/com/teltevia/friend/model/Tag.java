/*
 * Models a tag record with a "name" field and builds a clickable chip view for it. find runs an
 * unfiltered background query over all Tag records. getTagView inflates the chip layout on its
 * first call and keeps it. On every call it rebinds the inner button's text, click listener and
 * view tag, and sets that tag to this Tag so a listener can get the Tag back from the clicked
 * view.
 */
package com.teltevia.friend.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.teltevia.friend.R;
import com.wefika.flowlayout.FlowLayout;

import net.evrivio.widget.Button;

/**
 * Tag 标签表
 *
 */
@AVClassName("Tag")
public class Tag extends AVObject {
    public static void find(FindCallback<Tag> callback) {
        AVQuery<Tag> query = AVObject.getQuery(Tag.class);
        query.findInBackground(callback);
    }

    private LinearLayout tagView;

    public LinearLayout getTagView(Context context, View.OnClickListener onClickListener) {
        Button view = null;
        if (tagView == null) {
            tagView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.__base_tag_unselected, null);
            FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
            tagView.setLayoutParams(lp);
        }
        view = (Button) tagView.findViewById(R.id.tag_unselected);
        view.setTag(this);
        view.setText(getName());
        view.setOnClickListener(onClickListener);
        return tagView;
    }

    /**
     * Returns the cached chip, or null until the two-argument getTagView has run once.
     */
    public LinearLayout getTagView() {
        return tagView;
    }

    public String getName() {
        return getString("name");
    }

    public void setName(String name) {
        put("name", name);
    }
}
