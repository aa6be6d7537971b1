/*
 * Checked exception for sharing errors. Its constructors accept Weibo and Tencent SDK errors but
 * store neither a message nor a cause.
 */
package net.evrivio.sns;

import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.tauth.UiError;

public class SNSException extends Exception {

    public SNSException(){

    }

    public SNSException(WeiboException e) {

    }

    public SNSException(UiError uiError) {

    }

    public static enum ErrorCode{
        Ok,Error,Cancel
    }



}
