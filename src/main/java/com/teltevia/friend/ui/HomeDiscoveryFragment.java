/*
 * Inflates the discovery layout and makes the fragment itself the click listener of every entry
 * view. onClick matches the clicked view's id to one UI.start call and passes the host activity.
 */
package com.teltevia.friend.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltevia.friend.R;
import com.teltevia.friend.utils.UI;

/**
 * Home's discovery tab: one entry each to popularity, fate cards, topics, own posts, the
 * anonymous night chat and invitations.
 */
public class HomeDiscoveryFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Each id here must exist in fragment_home_discovery, or findViewById returns null and setting
     * the listener throws. An id that onClick does not handle does nothing when clicked.
     */
    private static final int[] ENTRIES = {
            R.id.popular, R.id.fate_cards, R.id.topic_list, R.id.my_topics, R.id.anonymous_night_chat, R.id.invite
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_discovery, container, false);
        for (int id : ENTRIES) {
            view.findViewById(id).setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.popular) {
            UI.startPopular(getActivity());
        } else if (id == R.id.fate_cards) {
            UI.startFateCards(getActivity());
        } else if (id == R.id.topic_list) {
            UI.startTopicList(getActivity());
        } else if (id == R.id.my_topics) {
            UI.startMyTopics(getActivity());
        } else if (id == R.id.anonymous_night_chat) {
            UI.startAnonymousNightChat(getActivity());
        } else if (id == R.id.invite) {
            UI.startInvite(getActivity());
        }
    }
}
