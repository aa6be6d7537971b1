/*
 * Abstract base for one sharing platform. It holds the SNSType, credentials, redirect URL and
 * timeline flag given at construction, plus a permission list that falls back to defaults. It
 * declares the login, logout, publish and result-forwarding operations each platform implements.
 * SNS constructs subclasses in setupPlatform and later calls them through its static forwarders.
 * The quick dialog calls the four-argument publish, whose base version has an empty body.
 */
package net.evrivio.sns;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public abstract class SNSPlatform {

    protected SNSType snsType;

    protected String appId;
    protected String appKey;
    protected String appSec;
    protected String redirectUrl;

    protected boolean enableTimeline = false;
    /**
     * Holds the permissions added by addPermissions; while the list is empty,
     * getDefaultPermissions supplies the list instead.
     */
    private List<String> permissions = new ArrayList<String>();

    public SNSType getSNSType() {
        return snsType;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppSec() {
        return appSec;
    }

    public void setAppSec(String appSec) {
        this.appSec = appSec;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public boolean isEnableTimeline() {
        return enableTimeline;
    }

    public void setEnableTimeline(boolean enableTimeline) {
        this.enableTimeline = enableTimeline;
    }

    /**
     * An empty custom list falls back to getDefaultPermissions, which returns a fresh empty list
     * here, so a subclass can supply defaults by overriding it. The custom list is returned
     * directly, so a caller that changes it changes this platform's permissions.
     */
    public List<String> getPermissions() {
        if (permissions == null || permissions.size() == 0) {
            return getDefaultPermissions();
        }
        return permissions;
    }

    /**
     * Appends without removing duplicates, so adding "a" twice puts it in the scope twice.
     */
    public void addPermissions(String... permissions) {
        for (String permission : permissions) {
            this.permissions.add(permission);
        }
    }

    public List<String> getDefaultPermissions() {
        return new ArrayList<String>();
    }

    /**
     * Joins the permissions with commas and no spaces; for example, [read, write] gives
     * "read,write", and no permissions gives an empty string. getPermissions is called on each
     * step, so while only defaults apply, each call builds a new list.
     */
    public String getScope() {
        StringBuilder scope = new StringBuilder();
        for (int i = 0; i < getPermissions().size(); i++) {
            scope.append(getPermissions().get(i));
            if (i < getPermissions().size() - 1) {
                scope.append(",");
            }
        }
        return scope.toString();
    }

    /**
     * Stores the arguments as given, including the empty strings SNS passes for credentials a
     * platform does not use.
     */
    public SNSPlatform(SNSType snsType, String appId, String appKey, String appSec, String redirectUrl, boolean enableTimeline) {
        this.snsType = snsType;
        this.appId = appId;
        this.appKey = appKey;
        this.appSec = appSec;
        this.redirectUrl = redirectUrl;
        this.enableTimeline = enableTimeline;
    }

    /**
     * SNS platform login
     *
     * @param context
     * @param callback
     */
    public abstract void logIn(Context context, SNSCallback callback);

    /**
     * SNS platform logOut
     *
     * @param callback
     */
    public abstract void logOut(Context context, SNSCallback callback);

    /**
     * SNS platform publish
     *
     * @param context
     * @param snsFeed  parameter object
     * @param callback callback for the publish event
     */
    public abstract void publish(Context context, SNSFeed snsFeed, SNSCallback callback);

    /**
     * SNSQuickDialog passes snsType.isTimeline() as toTimeline; for example, it is true when the
     * user picked SNSWeChatCircle.
     */
    public void publish(Context context, SNSFeed snsFeed, SNSCallback callback, boolean toTimeline) {
    }

    /**
     * SNS platform feedback
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

}
