/* Stand-in for the QQ sign-in SDK (a sign-in/share service, not rebuilt): only what net.evrivio calls. */
package com.tencent.tauth;

public class UiError {
}
