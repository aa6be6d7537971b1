/*
 * Makes the SNS library's WeChat entry activity available under this application's package, and
 * adds no behavior of its own.
 */
package com.teltevia.friend.wxapi;

public class WXEntryActivity extends net.evrivio.sns.wxapi.WXEntryActivity {
}
