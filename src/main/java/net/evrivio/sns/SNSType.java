/*
 * Enumerates the supported sharing targets, each with a drawable and a string resource that the
 * quick dialog's grid cells show. The declaration order is also the default platform order in SNS.
 */
package net.evrivio.sns;

public enum SNSType {
    // Short Message Service
    SNSSms(R.drawable.enjoy__ic_sms,R.string.enjoy__platform_sms),

    // Weibo
    SNSWeibo(R.drawable.enjoy__ic_weibo,R.string.enjoy__platform_weibo),

    // QQ
    SNSQQ(R.drawable.enjoy__ic_qq,R.string.enjoy__platform_qq),

    // QZone
    SNSQZone(R.drawable.enjoy__ic_qzone,R.string.enjoy__platform_qzone),

    // SNS WeChat
    SNSWeChat(R.drawable.enjoy__ic_wechat,R.string.enjoy__platform_wechat),

    // SNS WeChat Circle of Friends
    SNSWeChatCircle(R.drawable.enjoy__ic_wechat_circle,R.string.enjoy__platform_wechat_circle),

    // Laiwang
    SNSLaiWang(R.drawable.enjoy__ic_laiwang,R.string.enjoy__platform_laiwang),

    // Laiwang Dynamic
    SNSLaiWangDynamic(R.drawable.enjoy__ic_laiwang_dynamic,R.string.enjoy__platform_laiwang_dynamic),

    // SNS YiXin
    SNSYiXin(R.drawable.enjoy__ic_yixin,R.string.enjoy__platform_yixin),

    // YiXin Circle
    SNSYiXinCircle(R.drawable.enjoy__ic_yixin_circle,R.string.enjoy__platform_yixin_circle);

    /**
     * These fallback initializers run before the constructor body, which overwrites them, so every
     * constant ends up with its own resources.
     */
    private int icon = R.drawable.enjoy__ic_na;
    private int name = R.string.enjoy__platform_na;

    SNSType(int icon,int name){
        this.icon = icon;
        this.name = name;
    }

    public int getIcon() {
        return icon;
    }

    public int getName() {
        return name;
    }

    /**
     * Returns true for exactly three types: SNSWeChatCircle, SNSLaiWangDynamic and SNSYiXinCircle.
     * SNSQZone returns false even though SNS maps it to the SNSQQ instance.
     */
    public boolean isTimeline() {
        return this == SNSType.SNSWeChatCircle || this == SNSType.SNSLaiWangDynamic || this == SNSType.SNSYiXinCircle;
    }
}
