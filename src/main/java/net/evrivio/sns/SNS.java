/*
 * Keeps a process-wide registry of configured sharing platforms keyed by SNSType, and routes
 * login, logout, quick sharing and activity results to them. Callers first register platforms
 * through one of the setupPlatform overloads, which all funnel into the six-argument version. That
 * version builds the platform object and, for paired types, maps the timeline type to the same
 * instance. getPlatforms lists the registered types in the configured order for the quick dialog.
 * The dialog opened last by openQuick is kept, so the three-argument onActivityResult can forward
 * to the platform picked there.
 */
package net.evrivio.sns;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evrivio.sns.platform.SNSLaiWang;
import net.evrivio.sns.platform.SNSQQ;
import net.evrivio.sns.platform.SNSSms;
import net.evrivio.sns.platform.SNSWeChat;
import net.evrivio.sns.platform.SNSWeibo;
import net.evrivio.sns.platform.SNSYiXin;

/**
 * SNS Manager
 */
public class SNS {

    /**
     * These codes are passed to SNSCallback.done; OK and CANCELED use the same values as
     * Activity.RESULT_OK and Activity.RESULT_CANCELED.
     */
    public static final int RESULT_CANCELED = 0;
    public static final int RESULT_OK = -1;
    public static final int RESULT_ERROR = 1;

    /**
     * Holds one entry per registered type. Paired types can map to one instance; for example,
     * SNSWeChat and SNSWeChatCircle do after a setup with enableTimeline true.
     */
    private static Map<SNSType, SNSPlatform> platforms = new HashMap<SNSType, SNSPlatform>();
    /**
     * Sets the display order used by getPlatforms; it defaults to the enum's declaration order.
     */
    private static SNSType[] platformsOrder = SNSType.values();
    /**
     * Holds the dialog from the latest openQuick; every setupPlatform call resets it to null.
     */
    private static SNSQuickDialog quickDialog;

    /**
     * Returns null for an unregistered type, which makes the login, logout and result forwarders
     * throw NullPointerException.
     */
    public static SNSPlatform get(SNSType snsType) {
        return platforms.get(snsType);
    }

    /**
     * Adds the registered types in platformsOrder first, then any registered types the order left
     * out, in HashMap iteration order. For example, with order {SNSQQ} and both SMS and QQ
     * registered, the result is [SNSQQ, SNSSms]. Unregistered order entries are dropped, and a
     * type listed twice in the order appears twice.
     */
    public static List<SNSType> getPlatforms() {
        List<SNSType> platforms = new ArrayList<SNSType>();
        for (int i = 0; i < platformsOrder.length; i++) {
            if (SNS.platforms.containsKey(platformsOrder[i])) {
                platforms.add(platformsOrder[i]);
            }
        }
        for (SNSType type : SNS.platforms.keySet()) {
            if (!platforms.contains(type) && SNS.platforms.containsKey(type)) {
                platforms.add(type);
            }
        }
        return platforms;
    }

    /**
     * Keeps the varargs array itself, so later writes to that array by the caller change the
     * order. An empty call leaves only the HashMap-ordered second pass in getPlatforms.
     */
    public static void setPlatformOrder(SNSType... types) {
        SNS.platformsOrder = types;
    }

    /**
     * 设置短信分享平台
     *
     * @param snsType 分享平台类型
     */
    public static void setupPlatform(SNSType snsType) {
        if (snsType != SNSType.SNSSms) {
        }
        // Passes empty strings and false for every credential, whatever type is given.
        setupPlatform(snsType, "", "", "", "", false);
    }

    /**
     * 设置QQ分享平台
     *
     * @param snsType        分享平台类型
     * @param appId          Application ID
     * @param enableTimeline 是否分享到空间
     */
    public static void setupPlatform(SNSType snsType, String appId, boolean enableTimeline) {
        // Only appId and the timeline flag reach the platform; key, secret and redirect URL stay
        // empty.
        setupPlatform(snsType, appId, "", "", "", enableTimeline);
    }

    /**
     * 设置微博分享平台
     *
     * @param snsType   分享平台类型
     * @param appKey    开发者申请的 app key
     * @param appSec    开发者申请的 app secret
     */
    public static void setupPlatform(SNSType snsType, String appKey, String appSec) {
        // The timeline flag is false, which leaves paired types unregistered.
        setupPlatform(snsType, "", appKey, appSec, "", false);
    }

    /**
     * 设置朋友圈分享平台
     *
     * @param snsType        分享平台类型
     * @param appKey         开发者申请的 app key
     * @param appSec         开发者申请的 app secret
     * @param enableTimeline 是否分享到朋友圈
     */
    public static void setupPlatform(SNSType snsType, String appKey, String appSec, boolean enableTimeline) {
        setupPlatform(snsType, "", appKey, appSec, "", enableTimeline);
    }

    /**
     * 设置微博分享平台
     *
     * @param snsType     分享平台类型
     * @param appKey      开发者申请的 app key
     * @param appSec      开发者申请的 app secret
     * @param redirectUrl 应用的回调页
     */
    public static void setupPlatform(SNSType snsType, String appKey, String appSec, String redirectUrl) {
        setupPlatform(snsType, "", appKey, appSec, redirectUrl, false);
    }

    /**
     * 设置朋友圈分享平台
     *
     * @param snsType        分享平台类型
     * @param appKey         开发者申请的 app key
     * @param appSec         开发者申请的 app secret
     * @param redirectUrl    应用的回调页
     * @param enableTimeline 是否分享到朋友圈
     */
    public static void setupPlatform(SNSType snsType, String appKey, String appSec, String redirectUrl, boolean enableTimeline) {
        setupPlatform(snsType, "", appKey, appSec, redirectUrl, enableTimeline);
    }

    /**
     * 设置社交分享平台, 可参考上面快捷方法
     *
     * @param snsType        分享平台类型
     * @param appId          Application ID
     * @param appKey         开发者申请的 app key
     * @param appSec         开发者申请的 app secret
     * @param redirectUrl    应用的回调页
     * @param enableTimeline 是否分享到朋友圈
     */
    public static void setupPlatform(SNSType snsType, String appId, String appKey, String appSec, String redirectUrl, boolean enableTimeline) {
        // Dropping the dialog means the three-argument onActivityResult throws
        // NullPointerException until openQuick runs again.
        quickDialog = null;
        // A null type throws NullPointerException here.
        switch (snsType) {
            case SNSSms:
                platforms.put(SNSType.SNSSms, new SNSSms());
                break;
            // Either QQ type registers under SNSQQ, and SNSQZone maps to the same instance only
            // when enableTimeline is true. So setupPlatform(SNSQZone, id, false) registers QQ
            // alone. A later call with false also leaves an earlier SNSQZone entry in place, still
            // pointing to the previous instance.
            case SNSQQ:
            case SNSQZone:
                platforms.put(SNSType.SNSQQ, new SNSQQ(appId, enableTimeline));
                if (enableTimeline) {
                    platforms.put(SNSType.SNSQZone, platforms.get(SNSType.SNSQQ));
                }
                break;
            // WeChat, LaiWang and YiXin follow the same pairing rule with their timeline types.
            case SNSWeChat:
            case SNSWeChatCircle:
                platforms.put(SNSType.SNSWeChat, new SNSWeChat(appKey, appSec, redirectUrl, enableTimeline));
                if (enableTimeline) {
                    platforms.put(SNSType.SNSWeChatCircle, platforms.get(SNSType.SNSWeChat));
                }
                break;
            // Weibo has no paired type, so the timeline flag is ignored.
            case SNSWeibo:
                platforms.put(SNSType.SNSWeibo, new SNSWeibo(appKey, appSec, redirectUrl));
                break;
            case SNSLaiWang:
            case SNSLaiWangDynamic:
                platforms.put(SNSType.SNSLaiWang, new SNSLaiWang(appKey, appSec, redirectUrl, enableTimeline));
                if (enableTimeline) {
                    platforms.put(SNSType.SNSLaiWangDynamic, platforms.get(SNSType.SNSLaiWang));
                }
                break;
            case SNSYiXin:
            case SNSYiXinCircle:
                platforms.put(SNSType.SNSYiXin, new SNSYiXin(appKey, appSec, redirectUrl, enableTimeline));
                if (enableTimeline) {
                    platforms.put(SNSType.SNSYiXinCircle, platforms.get(SNSType.SNSYiXin));
                }
                break;
        }
    }

    /**
     * Throws NullPointerException when the type was never set up, because get returns null.
     */
    public static void loginWithCallback(Activity activity, SNSType snsType, SNSCallback snsCallback) {
        get(snsType).logIn(activity, snsCallback);
    }

    public static void logoutWithCallback(Activity activity, SNSType snsType, SNSCallback snsCallback) {
        get(snsType).logOut(activity, snsCallback);
    }

    /**
     * Replaces any earlier dialog reference; the dialog lists whatever getPlatforms returns when
     * it is shown.
     */
    public static void openQuick(Activity activity,SNSFeed snsFeed,SNSCallback snsCallback) {
        quickDialog = new SNSQuickDialog(activity,snsFeed,snsCallback);
        quickDialog.show();
    }

    /**
     * A null type, as left by a cancelled quick dialog, forwards nothing.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data, SNSType snsType) {
        if (snsType != null) {
            get(snsType).onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Routes the result to the type picked in the latest quick dialog, so it applies only to
     * results that follow a quick share.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data, quickDialog.getSNSType());
    }
}
