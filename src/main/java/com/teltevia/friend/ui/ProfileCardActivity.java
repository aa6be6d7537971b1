/*
 * Shows another user's profile card. It fills the basic profile fields, then starts several
 * independent background queries whose callbacks fill in the photo album, the latest evaluation,
 * the hi and message buttons, the friend relation, the apply button and the users who like this
 * person. The person comes from the launch extras, either directly or through a UserFriend
 * relation, or from a push payload in onStart, which sets friend and runs initData again; a
 * RefreshEvent on the EventBus also runs it again. friend and userFriend are shared by the query
 * callbacks, the menu and the click handlers, and each adapter reads the same list that its
 * callback refills.
 */
package com.teltevia.friend.ui;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.teltevia.friend.R;
import com.teltevia.friend.bus.RefreshEvent;
import com.teltevia.friend.model.Apply;
import com.teltevia.friend.model.Like;
import com.teltevia.friend.model.Report;
import com.teltevia.friend.model.User;
import com.teltevia.friend.model.UserFriend;
import com.teltevia.friend.model.UserPhoto;
import com.teltevia.friend.model.UserSayHi;
import com.teltevia.friend.model.UserTag;
import com.teltevia.friend.utils.ImageUtils;
import com.teltevia.friend.utils.StringUtils;
import com.teltevia.friend.utils.UI;
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import net.evrivio.annotation.ViewById;
import net.evrivio.sns.SNS;
import net.evrivio.sns.SNSCallback;
import net.evrivio.sns.SNSException;
import net.evrivio.sns.SNSFeed;
import net.evrivio.sns.SNSResponse;
import net.evrivio.util.DateTime;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for every button and as the album grid's item listener, so
 * onClick and onItemClick choose what to do by view id or grid position.
 */
public class ProfileCardActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private final String TAG = getClass().getSimpleName();

    @ViewById(R.id.say_hi) private Button say_hi;
    @ViewById(R.id.assistant_panel) private RelativeLayout assistant_panel;
    @ViewById(R.id.assistant) private Button assistant;
    @ViewById(R.id.apply) private Button apply;
    @ViewById(R.id.album) private GridView album;
    @ViewById(R.id.single_status) private TextView single_status;
    @ViewById(R.id.like_ta_panel) private LinearLayout likeTaPanel;
    @ViewById(R.id.like_ta_title) private TextView likeTaTitle;
    @ViewById(R.id.no_photo) private LinearLayout no_photo;

    @ViewById(R.id.age) private TextView age;
    @ViewById(R.id.job) private TextView job;
    @ViewById(R.id.company) private TextView company;
    @ViewById(R.id.school) private TextView school;
    @ViewById(R.id.city) private TextView city;
    @ViewById(R.id.hometown) private TextView hometown;
    @ViewById(R.id.registered) private TextView registered;
    @ViewById(R.id.interest) private TextView interest;

    @ViewById(R.id.sns_panel) private RelativeLayout sns_panel;
    @ViewById(R.id.evaluate_panel) private LinearLayout evaluate_panel;
    @ViewById(R.id.evaluate_title) private TextView evaluate_title;
    @ViewById(R.id.more_evaluate_panel) private LinearLayout more_evaluate_panel;
    @ViewById(R.id.more_evaluate) private Button more_evaluate;
    @ViewById(R.id.friend_face) private RoundedImageView friend_face;
    @ViewById(R.id.friend_evaluate) private TextView friend_evaluate;
    @ViewById(R.id.friend_name) private TextView friend_name;
    @ViewById(R.id.friend_job) private TextView friend_job;
    @ViewById(R.id.friend_company) private TextView friend_company;

    /**
     * The view with id relationship is held as evaluate; onClick reaches it under
     * R.id.relationship and opens tag editing.
     */
    @ViewById(R.id.relationship) private Button evaluate;
    @ViewById(R.id.match_title) private TextView match_title;
    @ViewById(R.id.match) private Button match;

    @ViewById(R.id.message) private Button message;

    @ViewById(R.id.like_ta) private GridView likeTaGrid;

    /**
     * items is the one list shared with PhotoAdapter; the photo callback clears and refills it in
     * place, so the adapter sees the new data after notifyDataSetChanged without being recreated.
     */
    private PhotoAdapter adapter;
    private List<UserPhoto> items = new ArrayList<UserPhoto>();
    /**
     * likeMeItems holds at most six Like rows, newest first, and is shared with LikeMeAdapter in
     * the same way.
     */
    private LikeMeAdapter likeMeAdapter;
    private List<Like> likeMeItems = new ArrayList<Like>();

    /**
     * The profile being shown. It comes from the extras, from userFriend, or from the sender of a
     * push payload; initData fills it only while it is null, so later runs keep the current one.
     */
    private User friend;
    /**
     * Relation row from the current user to friend, either passed in the extras or found later by
     * the query in initData. Its degrees value decides whether matching is offered and where a
     * match tap leads, and match taps do nothing while it is null.
     */
    private UserFriend userFriend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_card);

        // Views and adapters must be bound before initData, because its query callbacks notify the
        // adapters and resize the grids.
        initView();
        initData();

        // 注册 EventBus
        EventBus.getDefault().register(this);
    }

    /**
     * Wires every button to onClick and binds both grids to adapters over the shared lists, which
     * start empty and are filled later by the query callbacks.
     */
    private void initView() {
        apply.setOnClickListener(this);
        evaluate.setOnClickListener(this);
        match.setOnClickListener(this);
        say_hi.setOnClickListener(this);
        message.setOnClickListener(this);
        assistant.setOnClickListener(this);
        adapter = new PhotoAdapter(this, items);
        album.setAdapter(adapter);
        album.setOnItemClickListener(this);

        likeMeAdapter = new LikeMeAdapter(this, likeMeItems);
        likeTaGrid.setAdapter(likeMeAdapter);
    }

    /**
     * Fills the card for friend and starts the background queries. It runs from onCreate, after a
     * push lookup and on a RefreshEvent, and each run reloads every section from the server
     * instead of merging with earlier results.
     */
    private void initData() {
        if (friend == null)     friend = getExtraObj1(User.class);
        if (userFriend == null)     userFriend = getExtraObj2(UserFriend.class);
        // When only a relation was passed, the person is taken from its friend side. With no
        // person at all, nothing is filled and no query starts; a push launch is in this state
        // until onStart has loaded the sender.
        if (friend == null && userFriend != null)   friend = userFriend.getFriend();
        if (friend == null)   return;

        // Three cases: your own profile hides both the social panel and the assistant chat; the
        // assistant shows only its chat panel and no evaluations; anyone else gets the social
        // panel.
        if (friend.isSelf()) {
            sns_panel.setVisibility(View.GONE);
            assistant_panel.setVisibility(View.GONE);
        } else if (friend.isAssistant()) {
            sns_panel.setVisibility(View.GONE);
            assistant_panel.setVisibility(View.VISIBLE);

            evaluate_panel.setVisibility(View.GONE);
        } else {
            sns_panel.setVisibility(View.VISIBLE);
            assistant_panel.setVisibility(View.GONE);
        }

        getSupportActionBar().setTitle(friend.getName());
        age.setText(getString(R.string.age_text, friend.getAge()));
        // Only an explicit Single.NO shows the not-single text; every other value shows single.
        if (friend.isSingle() == User.Single.NO)    single_status.setText(R.string.single_no);
        else single_status.setText(R.string.single_yes);
        job.setText(friend.getJob());
        company.setText(friend.getCompany());
        school.setText(friend.getSchool());
        city.setText(friend.getCity());
        hometown.setText(friend.getHometown());
        // The registration date stays blank when createdAt is missing.
        if (friend.getCreatedAt() != null)  registered.setText(
                DateTime.valueOf(friend.getCreatedAt().getTime()).toYyyyMMdd());
        interest.setText(friend.getInterest());

        // 相册
        AVQuery<UserPhoto> userPhotoQuery = AVObject.getQuery(UserPhoto.class);
        // NETWORK_ELSE_CACHE asks the server first and uses the cached result when the network
        // fails, so a card opened offline can still show earlier photos.
        userPhotoQuery.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
        userPhotoQuery.whereEqualTo("user_obj", friend);
        // Sorting by num ascending keeps grid positions and the gallery array built in onItemClick
        // in the same order.
        userPhotoQuery.orderByAscending("num");
        userPhotoQuery.findInBackground(new FindCallback<UserPhoto>() {
            @Override
            public void done(List<UserPhoto> userPhotos, AVException e) {
                // When UI.error returns true for e, the callback stops and the album is left as it
                // was.
                if (UI.error(ProfileCardActivity.this, e)) return;

                if (userPhotos.size() > 0) {
                    no_photo.setVisibility(View.GONE);
                    album.setVisibility(View.VISIBLE);
                } else {
                    no_photo.setVisibility(View.VISIBLE);
                    album.setVisibility(View.GONE);
                }

                items.clear();
                items.addAll(userPhotos);
                adapter.notifyDataSetChanged();
                // The grid is resized after the data change so that its height covers every row of
                // four thumbnails.
                setListViewHeightBasedOnChildren(ProfileCardActivity.this.album, 4);
            }
        });

        // The assistant account skips everything below: the like title, the evaluation, hi,
        // relation, apply and like queries.
        if (!friend.isAssistant()) {
            likeTaTitle.setText(getString(R.string.like_ta_title, friend.getLikeCount()));
            // A zero count shows the bare title; a count of 4, for example, appends (4).
            evaluate_title.setText(this.getString(R.string.my_evaluate) +
                    (friend.getEvaluateCount() == 0 ? "" : "(" + friend.getEvaluateCount() + ")"));

            // 最新评价
            AVQuery<UserTag> tagQuery = AVObject.getQuery(UserTag.class);
            tagQuery.whereEqualTo("friend_obj", friend);
            // Tags with an empty name are excluded and only one row is taken: long tags first,
            // then the most recently updated, so a long tag wins over a newer short one.
            tagQuery.whereNotEqualTo("name", "");
            tagQuery.setLimit(1);
            tagQuery.addDescendingOrder("is_longtag");
            tagQuery.addDescendingOrder("updatedAt");
            // Including user_obj loads the author together with the tag, so the face, name, job
            // and company below are read without another fetch.
            tagQuery.include("user_obj");
            tagQuery.findInBackground(new FindCallback<UserTag>() {
                @Override
                public void done(List<UserTag> userTags, AVException e) {
                    if (UI.error(ProfileCardActivity.this, e))  return;

                    // The panel is shown only when a tag came back; the branch below decides
                    // whether the author block is shown.
                    evaluate_panel.setVisibility(userTags.size() == 0 ? View.GONE : View.VISIBLE);

                    // A tag whose author could not be loaded is handled like no tag: the
                    // no-evaluation text is shown, and the author views and the more button are
                    // hidden.
                    if (userTags == null || userTags.size() == 0 || userTags.get(0).getUser() == null) {
                        friend_evaluate.setText(R.string.no_evaluate);

                        more_evaluate.setVisibility(View.GONE);
                        friend_face.setVisibility(View.GONE);
                        friend_name.setVisibility(View.GONE);
                        friend_job.setVisibility(View.GONE);
                        friend_company.setVisibility(View.GONE);
                    } else {
                        more_evaluate.setVisibility(View.VISIBLE);
                        friend_face.setVisibility(View.VISIBLE);
                        friend_name.setVisibility(View.VISIBLE);
                        friend_job.setVisibility(View.VISIBLE);
                        friend_company.setVisibility(View.VISIBLE);
                        // Both the button and the panel around it open the full evaluation list,
                        // and they get a listener only once an evaluation exists.
                        more_evaluate.setOnClickListener(ProfileCardActivity.this);
                        more_evaluate_panel.setOnClickListener(ProfileCardActivity.this);

                        UserTag userTag = userTags.get(0);
                        friend_evaluate.setText(userTag.getName());
                        User.displayFace(userTag.getUser(), friend_face);
                        friend_name.setText(userTag.getUser().getName());
                        friend_job.setText(userTag.getUser().getJob());
                        friend_company.setText(userTag.getUser().getCompany());
                    }
                }
            });

            //控制 hi 和 message 按钮的显示
            AVQuery<UserSayHi> sayHiQuery = AVObject.getQuery(UserSayHi.class);
            // Counts hi records from the current user to this person. Zero means no hi was ever
            // sent, so the hi button is offered; otherwise the message button takes its place.
            sayHiQuery.whereEqualTo("user_obj", User.getCurrentUser());
            sayHiQuery.whereEqualTo("friend_obj", friend);
            sayHiQuery.countInBackground(new CountCallback() {
                @Override
                public void done(int count, AVException e) {
                    if (UI.error(ProfileCardActivity.this, e))  return;

                    if (count == 0) {
                        say_hi.setVisibility(View.VISIBLE);
                        say_hi.setEnabled(true);
                        message.setVisibility(View.GONE);
                        message.setEnabled(false);

                    } else {
                        say_hi.setVisibility(View.GONE);
                        say_hi.setEnabled(false);
                        message.setVisibility(View.VISIBLE);
                        message.setEnabled(true);
                    }
                }
            });


            // 如果关系是一度或二度, 显示匹配按钮
            // 评价只要是好友就显示
            // 否则显示申请好友
            if (userFriend != null) {
                // This path uses the relation passed in as it is; the lookup in the else path also
                // stores what it finds in userFriend for later match taps.
                match.setEnabled(true);
                evaluate.setEnabled(true);

                if (!(userFriend.getDegrees() == 1 || userFriend.getDegrees() == 2)) {
                    match.setEnabled(false);
                    match.setVisibility(View.GONE);
                    match_title.setVisibility(View.GONE);
                }

            } else {

                // No relation was passed, so it is looked up from the current user to this person,
                // and the first row found is kept in userFriend.
                AVQuery<UserFriend> userFriendQuery = AVObject.getQuery(UserFriend.class);
                userFriendQuery.whereEqualTo("user_obj", User.getCurrentUser());
                userFriendQuery.whereEqualTo("friend_obj", friend);
                userFriendQuery.findInBackground(new FindCallback<UserFriend>() {
                    @Override
                    public void done(List<UserFriend> results, AVException e) {
                        if (UI.error(ProfileCardActivity.this, e))  return;

                        if (results != null && results.size() != 0) {
                            userFriend = results.get(0);
                            evaluate.setEnabled(true);

                            if (!(userFriend.getDegrees() == 1 || userFriend.getDegrees() == 2)) {
                                match.setEnabled(false);
                                match.setVisibility(View.GONE);
                                match_title.setVisibility(View.GONE);
                            }
                        } else {
                            // No relation row means no connection at all: match and evaluate are
                            // hidden and the apply button is offered.
                            match.setEnabled(false);
                            match_title.setEnabled(false);
                            match.setVisibility(View.GONE);
                            match_title.setVisibility(View.GONE);

                            evaluate.setEnabled(false);
                            evaluate.setVisibility(View.GONE);

                            apply.setEnabled(true);
                            apply.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            // Only whether any application from the current user to this person exists matters, so
            // the single newest row is enough; if one exists, the apply button is disabled.
            AVQuery<Apply> applyAVQuery = AVQuery.getQuery(Apply.class);
            applyAVQuery.whereEqualTo("user", User.getCurrentUser());
            applyAVQuery.whereEqualTo("friend", friend);
            applyAVQuery.limit(1);
            applyAVQuery.orderByDescending("createdAt");
            applyAVQuery.findInBackground(new FindCallback<Apply>() {
                @Override
                public void done(List<Apply> applies, AVException e) {
                    if (UI.error(ProfileCardActivity.this, e))  return;

                    if (applies.size() == 0)    apply.setEnabled(true);
                    else apply.setEnabled(false);
                }
            });

            // 喜欢TA的
            AVQuery<Like> likeQuery = AVObject.getQuery(Like.class);
            // Likes aimed at this person, at most six and newest first, with the liking user
            // included so the grid can show faces.
            likeQuery.whereEqualTo("like_user", friend);
            likeQuery.include("user");
            likeQuery.orderByDescending("createdAt");
            likeQuery.setLimit(6);
            likeQuery.findInBackground(new FindCallback<Like>() {
                @Override
                public void done(List<Like> results, AVException e) {
                    if (UI.error(ProfileCardActivity.this, e))  return;

                    likeTaPanel.setVisibility(results.size() == 0 ? View.GONE : View.VISIBLE);

                    likeMeItems.clear();
                    likeMeItems.addAll(results);
                    likeMeAdapter.notifyDataSetChanged();
                    // Six columns here, so up to six faces fit in a single row.
                    setListViewHeightBasedOnChildren(likeTaGrid, 6);

                    // Fewer than six rows means the full set came back, so its size replaces the
                    // stored like count in the title; three rows, for example, show 3. With six
                    // rows there may be more, so the stored count set earlier is kept.
                    if (results.size() < 6) {
                        likeTaTitle.setText(getString(R.string.like_ta_title, results.size()));
                    }
                }
            });
        }
    }


    /**
     * Handles a launch from a push notification whose extras carry a JSON payload under
     * com.avos.avoscloud.Data. onStart runs each time the activity becomes visible, so while the
     * same intent is kept this lookup and the initData run after it repeat on every return to the
     * screen.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // 对启动Activity推送点击的统计
        if (getIntent().getExtras() != null && getIntent().getExtras().getString("com.avos.avoscloud.Data") != null) {
            // Records the app open for push statistics before the payload is parsed.
            AVAnalytics.trackAppOpened(getIntent());

            // 通过推送点击进来, 先取 user_say_hi 的数据, 再从中取出用户
            try {
                // The payload's objectId names a UserSayHi row, not a user; a missing key throws
                // JSONException, and then no lookup happens.
                String id = new JSONObject(getIntent().getExtras().getString("com.avos.avoscloud.Data")).getString("objectId");

                AVQuery<UserSayHi> query = AVObject.getQuery(UserSayHi.class);
                // Including user_obj loads the sender together with the hi record, and that sender
                // becomes the person on the card.
                query.include("user_obj");
                query.getInBackground(id, new GetCallback<UserSayHi>() {
                    @Override
                    public void done(UserSayHi item, AVException e) {
                        if (UI.error(ProfileCardActivity.this, e))  return;

                        if (item == null) {
                            UI.makeToast(ProfileCardActivity.this, R.string.data_not_found);
                        } else {
                            // initData keeps a non-null friend, so setting it first makes the next
                            // run show this sender.
                            friend = item.getUser();
                            initData();
                        }
                    }
                });
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share and report menu is added only when friend is known and is not the assistant,
        // decided at the moment the menu is created.
        if (friend != null && !friend.isAssistant()) {
            getMenuInflater().inflate(R.menu.profile_card_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation: if HomeActivity is the base of one of the ten most recent running tasks,
        // this screen just finishes and goes back to it; otherwise the home screen is started.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, HomeActivity.class);
            // resolveActivity returns null when no activity handles the intent, and then the task
            // scan is skipped and home is started directly.
            ComponentName cmpName = intent.resolveActivity(getPackageManager());

            if (cmpName != null) { // 说明系统中存在这个activity
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(10);

                for (ActivityManager.RunningTaskInfo taskInfo : taskInfoList) {
                    if (taskInfo.baseActivity.equals(cmpName)) { // 说明它已经启动了
                        finish();
                        return false;
                    }
                }
            }

            UI.startHome(this);
            return false;

        } else if (item.getItemId() == R.id.share) {
            // Shares a link card whose description joins the name, the age text, the city and the
            // job, separated by spaces.
            SNSFeed feed = new SNSFeed(SNSFeed.FeedType.Link);
            feed.setTitle(getString(R.string.share_user));
            feed.setDescription(String.format("%s %s %s %s",
                    friend.getName(),
                    getString(R.string.age_text, friend.getAge()),
                    friend.getCity(),
                    friend.getJob()));
            feed.setLink(String.format("http://share.example/user/%s", friend.getObjectId()));

            // 图片
            Bitmap thumbFace = null;
            // The thumbnail is the friend's face from the image loader's disk cache when a
            // thumbnail URL is set and its file is cached, and the app's share icon otherwise;
            // either way it is scaled to 100 by 100 pixels.
            try {
                File face = null;
                if (!StringUtils.isEmpty(friend.getFaceThumbnailUrl()))
                    face = ImageLoader.getInstance().getDiskCache().get(friend.getFaceThumbnailUrl());
                if (face == null)
                    thumbFace = Bitmap.createScaledBitmap(
                            BitmapFactory.decodeResource(getResources(), R.drawable.icn_share_app),
                            100, 100, true);
                else
                    thumbFace = Bitmap.createScaledBitmap(
                            ImageUtils.getBitmapByUri(this, Uri.fromFile(face)),
                            100, 100, true);
            } catch (FileNotFoundException e) {
                // If the cached file cannot be read, the message is shown as a toast and nothing
                // is shared.
                UI.makeToast(this, e.getMessage());
                return false;
            }

            feed.setThumbImage(thumbFace);

            // 执行分享
            SNS.openQuick(this, feed, new SNSCallback() {
                @Override
                public void done(int code, SNSResponse response, SNSException e) {
                    // Only a successful share gets feedback; every other result code is ignored.
                    switch (code) {
                        case SNS.RESULT_OK:
                            UI.makeToast(ProfileCardActivity.this, R.string.share_success);
                            return;
                    }
                }
            });
            return false;

        } else if (item.getItemId() == R.id.report) {
            // The five choices map in order to report types _1 to _5 in the click handler; any
            // other index falls back to _0.
            final CharSequence[] items = {
                    getString(R.string.report_type_1),
                    getString(R.string.report_type_2),
                    getString(R.string.report_type_3),
                    getString(R.string.report_type_4),
                    getString(R.string.report_type_5)
            };

            // Choosing an item creates a new report from the current user against friend and saves
            // it in the background; the button labelled cancel does nothing beyond closing the
            // dialog.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.report_title)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            Report report = new Report(User.getCurrentUser(), friend);
                            switch (which) {
                                case 0: report.setReportType(Report.ReportType._1); break;
                                case 1: report.setReportType(Report.ReportType._2); break;
                                case 2: report.setReportType(Report.ReportType._3); break;
                                case 3: report.setReportType(Report.ReportType._4); break;
                                case 4: report.setReportType(Report.ReportType._5); break;
                                default: report.setReportType(Report.ReportType._0); break;
                            }

                            report.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(AVException e) {
                                    if (UI.error(ProfileCardActivity.this, e))  return;

                                    UI.makeToast(ProfileCardActivity.this, R.string.report_success);
                                }
                            });
                        }
                    })
                    .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {

                        }
                    })
                    .show();
        }

        // The report item and any other item also pass to the base handling after the branches
        // above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Chooses the action by view id; the message button and the assistant button both open a
     * one-to-one chat with friend.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.message:
            case R.id.assistant:
                UI.startSingleChat(ProfileCardActivity.this, friend);
                break;

            case R.id.apply: //申请添加好友
                // Creates a new application from the current user to friend; the apply button is
                // disabled only after the save succeeds.
                Apply newApply = new Apply(User.getCurrentUser(), friend, 0);
                newApply.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if(UI.error(ProfileCardActivity.this, e))  return;

                        apply.setEnabled(false);
                        UI.makeToast(ProfileCardActivity.this, R.string.apply_success);
                    }
                });

                break;

            case R.id.say_hi:
                // A saved hi record swaps the hi button for the message button, the same state
                // initData derives from a non-zero hi count.
                UserSayHi userSayHi = new UserSayHi(User.getCurrentUser(), friend);
                userSayHi.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if (UI.error(ProfileCardActivity.this, e))  return;

                        say_hi.setVisibility(View.GONE);
                        message.setVisibility(View.VISIBLE);
                        message.setEnabled(true);

                        UI.makeToast(ProfileCardActivity.this, "已向对方发送了Hi!");
                    }
                });
                break;

            case R.id.relationship:
                UI.startEditTag(this, friend);
                break;

            case R.id.more_evaluate_panel:
            case R.id.more_evaluate:
                // The more button and its panel both lead to the full evaluation list.
                UI.startFriendEvaluate(this, friend);
                break;

            case R.id.match:
                // Degree 1 goes straight to matching. Any other degree goes through choosing
                // references first. Until the relation is known, a tap does nothing.
                if (userFriend == null)    break;
                if(userFriend.getDegrees() == 1){
                    UI.startMatch(ProfileCardActivity.this, friend);
                }else{
                    UI.startChooseReferences(ProfileCardActivity.this, friend);
                }
                break;
        }
    }

    /**
     * EventBus calls this through its onEvent naming convention after the registration in
     * onCreate; only events for the profile card page reload it.
     */
    public void onEvent(RefreshEvent event) {
        if (event.getPage() == RefreshEvent.Page.ProfileCard)  initData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Passes full photo URLs while the grid shows thumbnails; the array follows the order of
        // items, so position selects the tapped photo.
        String[] photos = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            photos[i] = items.get(i).getUrl();
        }

        UI.startGallery(this, photos, position);
    }

    /**
     * 根据子项高度，重新计算图片墙的高度
     * @param listView 图片墙
     * @param numColumns 列数
     */
    public static void setListViewHeightBasedOnChildren(GridView listView, int numColumns) {
        // Adds up the height of the first item in each row, at indexes 0, numColumns, 2 times
        // numColumns and so on; 5 photos in 4 columns, for example, count items 0 and 4, giving
        // two rows. An empty adapter gives a height of 0.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        int len = listAdapter.getCount();
        for (int i = 0; i < len; i++) {
            // Each item view is built fresh, with no recycled view, only to be measured with
            // unspecified size.
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            // Every row is taken to be as tall as its first item.
            if (i % numColumns == 0)
                totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight ;
        listView.setLayoutParams(params);
    }

    /**
     * Thumbnail grid over the activity's items list, which it reads by reference.
     */
    class PhotoAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<UserPhoto> data;

        public PhotoAdapter(Context context, List<UserPhoto> data) {
            this.data = data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public UserPhoto getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are not used; every item reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // View recycling: a new cell is inflated and its ImageView is kept in the tag, and a
            // recycled cell reuses that holder.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.activity_profile_card_photo, null);
                holder.photo = (ImageView) convertView.findViewById(R.id.photo);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The image loader fills the thumbnail in the background; on a recycled cell the same
            // ImageView is given the new URL.
            ImageLoader.getInstance().displayImage(getItem(position).getThumbnailUrl(), holder.photo);
            return convertView;
        }

        class ViewHolder {
            ImageView photo;
        }
    }

    /**
     * Face grid over the Like rows, where each item is the liking user that the like query loaded
     * through include("user").
     */
    class LikeMeAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<Like> mData;

        public LikeMeAdapter(Context context, List<Like> data) {
            mData = data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public User getItem(int position) {
            // Returns the Like's user rather than the Like itself.
            return mData.get(position).getUser();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.activity_profile_card_likeme, null);

                holder.face = (RoundedImageView) convertView.findViewById(R.id.face);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            try {
                User.displayFace(getItem(position), holder.face);
            } catch (NullPointerException e) {
                // 用户数据缺失时跳过
            }

            return convertView;
        }

        class ViewHolder {
            RoundedImageView face;
        }
    }
}
