/* Stand-in for the Weibo sign-in SDK (a sign-in/share service, not rebuilt): only what net.evrivio calls. */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
}
