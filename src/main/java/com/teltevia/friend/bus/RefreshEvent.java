/*
 * Immutable event that names which of four pages, Home, My, ProfileCard or PostList, should
 * refresh.
 */
package com.teltevia.friend.bus;

public class RefreshEvent {
    public enum Page {
        Home, My, ProfileCard, PostList
    }

    private Page page;


    public Page getPage() {
        return page;
    }

    public RefreshEvent(Page page) {
        this.page = page;
    }

}
