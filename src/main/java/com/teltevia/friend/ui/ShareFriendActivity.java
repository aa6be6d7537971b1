/*
 * Lists four share targets. On a tap it fetches fresh share texts from the shareText cloud
 * function, caches them in AppConfig, then builds and opens a link feed through the SNS library.
 * The adapter's item id is the row's title string resource, and onItemClick switches on that id
 * both to pick a share-content key and, inside the handler, to choose the thumbnail and link. The
 * handler is bound to the tapping thread, so feed building runs there after the cloud callback
 * posts to it. A share reported as RESULT_OK increments that text's share_count on the server.
 */
package com.teltevia.friend.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.teltevia.friend.AppConfig;
import com.teltevia.friend.R;
import com.teltevia.friend.model.ShareText;
import com.teltevia.friend.model.User;
import com.teltevia.friend.utils.ImageUtils;
import com.teltevia.friend.utils.StringUtils;
import com.teltevia.friend.utils.UI;
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

import net.evrivio.annotation.ViewById;
import net.evrivio.sns.SNS;
import net.evrivio.sns.SNSCallback;
import net.evrivio.sns.SNSException;
import net.evrivio.sns.SNSFeed;
import net.evrivio.sns.SNSResponse;

public class ShareFriendActivity extends BaseActivity implements AdapterView.OnItemClickListener{

    private final String TAG = getClass().getSimpleName();

    @ViewById(R.id.listview)
    private ListView listView;

    private ShareAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        initView();
        initData();
    }

    private void initView(){
        adapter = new ShareAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    private void initData(){

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {


        // Created inside onItemClick without a looper argument, so it binds to the main thread's
        // looper and handleMessage runs there.
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                SNSFeed snsFeed = new SNSFeed(SNSFeed.FeedType.Link);
                ShareText shareText = null;

                // id is the title string resource from ShareAdapter.getItemId, so each case
                // matches one list row. Example: the first row has id R.string.share_nushen, which
                // gives the single_girl content and the goddess thumbnail.
                switch ((int) id){
                    case R.string.share_me:
                        shareText = AppConfig.getShareContent("me");
                        // 自己
                        Bitmap thumbFace;
                        try {

                            File face = null;
                            // The current user's face thumbnail is looked up in the image loader's
                            // disk cache by its URL; with no URL, face stays null.
                            if(!StringUtils.isEmpty(User.getCurrentUser().getFaceThumbnailUrl())){
                                face = ImageLoader.getInstance().getDiskCache().get(User.getCurrentUser().getFaceThumbnailUrl());
                            }

                            Bitmap faceImage;
                            // Without a cached face file, the default avatar resource is used.
                            if(face==null){
                                faceImage = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_no_sign_up);
                                faceImage = Bitmap.createScaledBitmap(faceImage, 100, 100, true);
                            }else{
                                faceImage = ImageUtils.getBitmapByUri(ShareFriendActivity.this, Uri.fromFile(face));
                            }
                            // Every thumbnail ends at 100 by 100 pixels; the default avatar is
                            // scaled twice to that same size.
                            thumbFace = Bitmap.createScaledBitmap(faceImage, 100, 100, true);

                        } catch (FileNotFoundException e) {
                            // If the cached file cannot be opened, a toast shows the message and
                            // the method returns, so no share starts.
                            UI.makeToast(ShareFriendActivity.this, e.getMessage());
                            return;
                        }
                        snsFeed.setThumbImage(thumbFace);
                        // The link carries the current user's object id, then the share text's
                        // object id.
                        snsFeed.setLink(String.format("http://share.example/me/%s/%s", User.getCurrentUser().getObjectId(), shareText.getObjectId()));

                        break;
                    case R.string.share_nanshen:
                        shareText = AppConfig.getShareContent("single_boy");
                        // 男神
                        Bitmap thumbGod = BitmapFactory.decodeResource(ShareFriendActivity.this.getResources(), R.drawable.icn_share_god);
                        thumbGod = Bitmap.createScaledBitmap(thumbGod, 100, 100, true);
                        snsFeed.setThumbImage(thumbGod);
                        snsFeed.setLink(String.format("http://share.example/single-boys/%s/%s", User.getCurrentUser().getObjectId(), shareText.getObjectId()));

                        break;
                    case R.string.share_nushen:
                        shareText = AppConfig.getShareContent("single_girl");
                        // 女神
                        Bitmap thumbGoddess = BitmapFactory.decodeResource(ShareFriendActivity.this.getResources(), R.drawable.icn_share_goddess);
                        thumbGoddess = Bitmap.createScaledBitmap(thumbGoddess, 100, 100, true);
                        snsFeed.setThumbImage(thumbGoddess);
                        snsFeed.setLink(String.format("http://share.example/single-girls/%s/%s", User.getCurrentUser().getObjectId(), shareText.getObjectId()));
                        break;
                    // Both app rows share one case, which uses the app content and the launcher
                    // icon.
                    case R.string.share_the_app_male:
                    case R.string.share_the_app_female:
                        shareText = AppConfig.getShareContent("app");
                        Bitmap thumbApp = BitmapFactory.decodeResource(ShareFriendActivity.this.getResources(), R.drawable.ic_launcher);
                        thumbApp = Bitmap.createScaledBitmap(thumbApp, 100, 100, true);
                        snsFeed.setThumbImage(thumbApp);
                        snsFeed.setLink(String.format("http://share.example/app/%s/%s", User.getCurrentUser().getObjectId(), shareText.getObjectId()));
                        break;
                }
                // Title and description start as the same share content; start() below may replace
                // one of them per target.
                snsFeed.setTitle(shareText.getContent());
                snsFeed.setDescription(shareText.getContent());

                // Copied to a final local so the callbacks below can use it.
                final ShareText finalShareText = shareText;
                SNS.openQuick(ShareFriendActivity.this, snsFeed, new SNSCallback() {
                    @Override
                    public void start(SNSFeed feed) {
                        // When the chosen target's type is known, a non-timeline target gets the
                        // app name as its title and a timeline target gets the app description;
                        // with no type, the feed is left as built.
                        if(getSNSType()!=null){
                            if(!getSNSType().isTimeline()){
                                feed.setTitle(getString(R.string.app_name));
                            }else{
                                feed.setDescription(getString(R.string.app_description));
                            }
                        }
                    }

                    @Override
                    public void done(int resultCode, SNSResponse response, SNSException e) {
                        // Only SNS.RESULT_OK does anything; other result codes leave the counter
                        // as it is.
                        switch (resultCode){
                            case SNS.RESULT_OK:

                                // The share text is fetched again by object id, and share_count is
                                // incremented on that fetched object and then saved without
                                // waiting. A failed fetch skips the increment without notice.
                                AVQuery<ShareText> query = AVQuery.getQuery(ShareText.class);
                                query.getInBackground(finalShareText.getObjectId(), new GetCallback<ShareText>() {
                                    @Override
                                    public void done(ShareText shareText, AVException e) {
                                        if (e == null && shareText != null) {
                                            shareText.increment("share_count");
                                            shareText.saveInBackground();
                                        }
                                    }
                                });

                                break;
                        }
                    }
                });
            }
        };

        // Maps the row id to the share-content key, defaulting to app. The key travels in the
        // message as obj, with what set to 1.
        String type = "app";
        switch ((int) id){
            case R.string.share_me:
                type = "me";
                break;
            case R.string.share_nanshen:
                type = "single_boy";
                break;
            case R.string.share_nushen:
                type = "single_girl";
                break;
            case R.string.share_the_app_male:
            case R.string.share_the_app_female:
                type = "app";
                break;
        }

        final String finalType = type;
        // Every tap asks the cloud function again. The result is read as a map from key to field
        // map, and each entry replaces the cached share content before the handler runs. On error
        // a toast tells it and no share starts.
        AVCloud.callFunctionInBackground("shareText", null, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, AVException e) {
                if(!UI.error(ShareFriendActivity.this, e)){
                    // The result is cast to a map keyed by share type. Each ShareText is built
                    // from its key and fields and stored in AppConfig, where getShareContent reads
                    // it by key.
                    HashMap<String, HashMap<String, Object>> data = (HashMap) result;
                    for (String key : data.keySet()) {
                        ShareText shareText = new ShareText(key, data.get(key));
                        AppConfig.setShareContent(shareText);
                    }

                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = finalType;

                    // Sending the message only after every entry is cached lets the handler read
                    // the fresh contents.
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Adapter over three parallel arrays indexed by row position: icon, title resource and text
     * color. All of them must keep the same length, since getCount uses titles.length.
     */
    public class ShareAdapter extends BaseAdapter{

        private LayoutInflater inflater;
        private Context context;
        private final int[] icons = new int[]{
                R.drawable.icn_share_goddess,
                R.drawable.icn_share_god,
                R.drawable.avatar_no_sign_up,
                R.drawable.icn_share_app
        };
        private final int[] titles = new int[]{
                R.string.share_nushen,
                R.string.share_nanshen,
                R.string.share_me,
                R.string.share_the_app_male
        };
        /**
         * Parsed once when the adapter is built; the last two rows share one color.
         */
        private final int[] colors = new int[]{
                Color.parseColor("#fc7eb8"),
                Color.parseColor("#4fc1e9"),
                Color.parseColor("#666666"),
                Color.parseColor("#666666")
        };
        public ShareAdapter(Context context){
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Integer getItem(int position) {
            return titles[position];
        }

        @Override
        public long getItemId(int position) {
            // The row id is the title string resource, which onItemClick relies on to tell rows
            // apart.
            return titles[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder view = null;
            // Reuses a recycled row only when it carries a ViewHolder tag; otherwise a new row is
            // inflated and tagged.
            if(convertView!=null){
                view = (ViewHolder) convertView.getTag();
            }
            if(convertView==null || view==null){
                view = new ViewHolder();
                convertView = inflater.inflate(R.layout.activity_share_listitem, null);
                view.icon = (RoundedImageView) convertView.findViewById(R.id.icon);
                view.title = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(view);
            }

            // The share_me row shows the current user's face instead of its fixed icon.
            if(titles[position]==R.string.share_me){
                User.displayFace(User.getCurrentUser(), view.icon);
            }else{
                view.icon.setImageResource(icons[position]);
            }
            view.title.setText(titles[position]);
            view.title.setTextColor(colors[position]);
            return convertView;
        }

        class ViewHolder{
            RoundedImageView icon;
            TextView title;
        }
    }

}
