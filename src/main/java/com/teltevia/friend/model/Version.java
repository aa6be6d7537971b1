/*
 * Looks up the newest Android release on the cloud that is above the installed versionCode, and
 * exposes its version number, text, download url and force flag. The flag is stored as the integer
 * 1 or 0.
 */
package com.teltevia.friend.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.teltevia.friend.AppConfig;

@AVClassName("Version")
public class Version extends AVObject {

    /**
     * Only rows above the installed code match, sorted highest first with limit 1. For example,
     * installed 12 with rows 11, 13 and 15 gives just 15; with no newer row the callback gets an
     * empty list.
     */
    public static void find(FindCallback<Version> callback) {
        AVQuery<Version> query = AVQuery.getQuery(Version.class);
        query.whereEqualTo("os", "android");
        query.whereGreaterThan("version", AppConfig.getPackageInfo().versionCode);
        query.orderByDescending("version");
        query.limit(1);
        query.findInBackground(callback);
    }

    /**
     * Repeats the server-side check locally, so a row from elsewhere can be tested against the
     * installed versionCode.
     */
    public boolean isNewVersion() {
        return this.getVersion() > AppConfig.getPackageInfo().versionCode;
    }

    public String getOs() {
        return this.getString("os");
    }

    public void setOs(String os) {
        this.put("os", os);
    }

    public int getVersion() {
        return this.getInt("version");
    }

    public void setVersion(int version) {
        this.put("version", version);
    }

    public String getContent() {
        return this.getString("content");
    }

    public void setContent(String content) {
        this.put("content", content);
    }

    public String getUrl() {
        return this.getString("url");
    }

    public void setUrl(String url) {
        this.put("url", url);
    }

    /**
     * Only the stored integer 1 means forced; 0 or any other value reads as false.
     */
    public boolean isForce() {
        return this.getInt("force") == 1;
    }

    public void setForce(boolean force) {
        this.put("force", force ? 1 : 0);
    }
}
