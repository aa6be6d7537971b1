/*
 * Cloud-stored "ShareText" with content, a type string, a sex value, and share and view counters.
 * It can be built empty, from a property map, or from an explicit id, type and content.
 */
package com.teltevia.friend.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUtils;

import java.util.HashMap;

@AVClassName("ShareText")
public class ShareText extends AVObject {

    public ShareText() {
        super();
    }

    /**
     * type is set before the map is copied. objectId is then taken from the map's "id" entry,
     * which must be a String or null for the cast to succeed.
     */
    public ShareText(String type, HashMap<String, Object> map) {
        super();
        this.setType(type);
        AVUtils.copyPropertiesFromMapToAVObject(map, this);
        this.setObjectId((String) map.get("id"));
    }

    public ShareText(String objectId, String type, String content) {
        super();
        this.setObjectId(objectId);
        this.setType(type);
        this.setContent(content);
    }

    public String getContent() {
        return this.getString("content");
    }

    public void setContent(String content) {
        this.put("content", content);
    }

    /**
     * The int stored in "sex" is converted through User.Sex.valueOf, and setSex writes sex.value()
     * back.
     */
    public User.Sex getSex() {
        return User.Sex.valueOf(this.getInt("sex"));
    }

    public void setSex(User.Sex sex) {
        this.put("sex", sex.value());
    }

    public int getShareCount() {
        return this.getInt("share_count");
    }

    public void setShareCount(int share_count) {
        this.put("share_count", share_count);
    }

    public String getType() {
        return this.getString("type");
    }

    public void setType(String type) {
        this.put("type", type);
    }

    public int getViewCount() {
        return this.getInt("view_count");
    }

    public void setViewCount(int view_count) {
        this.put("view_count", view_count);
    }
}
