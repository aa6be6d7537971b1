/*
 * Mutable value object describing one item to share: a feed type, text fields, URLs and two
 * bitmaps. Each setter returns the same instance, so calls chain, as in new
 * SNSFeed(FeedType.Image).setTitle(t).setImage(bmp). Every field starts null except feedType,
 * which defaults to Text. SNSQuickDialog hands the object unchanged to the chosen platform's
 * publish.
 */
package net.evrivio.sns;

import android.graphics.Bitmap;

public class SNSFeed {

    /**
     * The declaration order fixes each kind's ordinal value.
     */
    public enum FeedType {
        Unknown,
        Text,
        Image,
        Music,
        Video,
        Link,
        File,
        Appdata,
        Emoji,
        Product
    }

    //分享类型
    private FeedType feedType = FeedType.Text;
    //分享内容名
    private String name;
    //分享页副标题
    private String caption;
    //分享内容的描述
    private String description;
    //分享的内容链接（点击后跳转的页面）
    private String link;
    //分享内容的图片
    private String picture_url;
    //分享的图片（Bitmap 类型）
    private Bitmap image;
    //分享的标题
    private String title;
    //分享内容
    private String content;
    //QQ 或微信应用分享出去后触发打开应用的 URL
    private String target_url;
    //分享内容的图标（小图，Bitmap 类型）
    private Bitmap thumb_image;

    /**
     * Leaves feedType at its Text default.
     */
    public SNSFeed() {
    }

    /**
     * Goes through setFeedType, which does no null check, so passing null leaves feedType null
     * rather than Text.
     */
    public SNSFeed(FeedType withType) {
        setFeedType(withType);
    }

    public FeedType getFeedType() {
        return feedType;
    }

    public SNSFeed setFeedType(FeedType feedType) {
        this.feedType = feedType;
        return this;
    }

    public String getName() {
        return name;
    }

    public SNSFeed setName(String name) {
        this.name = name;
        return this;
    }

    public String getCaption() {
        return caption;
    }

    public SNSFeed setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public SNSFeed setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getLink() {
        return link;
    }

    public SNSFeed setLink(String link) {
        this.link = link;
        return this;
    }

    public String getPictureUrl() {
        return picture_url;
    }

    public SNSFeed setPictureUrl(String picture_url) {
        this.picture_url = picture_url;
        return this;
    }

    public Bitmap getImage() {
        return image;
    }

    /**
     * Stores the Bitmap reference rather than a copy, so recycling that bitmap elsewhere affects
     * the feed.
     */
    public SNSFeed setImage(Bitmap image) {
        this.image = image;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public SNSFeed setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getContent() {
        return content;
    }

    public SNSFeed setContent(String content) {
        this.content = content;
        return this;
    }

    public String getTargetUrl() {
        return target_url;
    }

    public SNSFeed setTargetUrl(String target_url) {
        this.target_url = target_url;
        return this;
    }

    public Bitmap getThumbImage() {
        return thumb_image;
    }

    /**
     * The same reference rule applies as for image: the thumbnail is shared, not copied.
     */
    public SNSFeed setThumbImage(Bitmap thumb_image) {
        this.thumb_image = thumb_image;
        return this;
    }

}
