package net.evrivio.sns;

/**
 * SNS callbacks
 */
public abstract class SNSCallback {
    /**
     * Stays null unless setSnsType is called. Only done must be implemented; start does nothing
     * unless overridden.
     */
    protected SNSType snsType;
    public SNSType getSNSType() {
        return snsType;
    }

    public void setSnsType(SNSType snsType) {
        this.snsType = snsType;
    }

    /**
     * this callback will be called when the login/logout/publish starts.
     *
     * @param feed the feed being handled
     */
    public void start(SNSFeed feed) {

    }

    /**
     * this callback will be called when the login/logout/publish is done
     *
     * @param code     result code, see SNS.RESULT_OK, SNS.RESULT_CANCELED and SNS.RESULT_ERROR
     * @param response The result object , may be null .
     * @param e        the error, may be null
     */
    public abstract void done(int code, SNSResponse response, SNSException e);
}
