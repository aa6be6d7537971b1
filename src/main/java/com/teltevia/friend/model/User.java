/*
 * Wraps the backend user account with typed profile fields, login and logout flows, and Android
 * parcelling. signIn chains the backend login, saved credentials, a push subscription, a UserInfo
 * save, a share-text fetch and a chat-service login, and it reports success only once the chat
 * login finishes. signUp creates the account and then reuses signIn. Most profile getters read a
 * named field and map stored ints to the Sex, Single and Status enums. writeToParcel and the
 * private Parcel constructor must keep the same field order, and a restored creation time is kept
 * as text and parsed back by getCreatedAt.
 */
package com.teltevia.friend.model;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.activeandroid.query.Delete;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.AVUtils;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.SignUpCallback;
import com.teltevia.friend.AppConfig;
import com.teltevia.friend.R;
import com.teltevia.friend.ui.HomeActivity;
import com.teltevia.friend.utils.StringUtils;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import net.evrivio.util.DateTime;

/**
 * User 用户
 *
 */
public class User extends AVUser implements Parcelable {
    private static final String TAG = "User";

    /**
     * Returns the logged-in account typed as User. The static helpers below that call
     * getCurrentUser().getObjectId() need a logged-in user.
     */
    public static User getCurrentUser() {
        return AVUser.getCurrentUser(User.class);
    }

    /**
     * 助手账号
     */
    public static final String ASSISTANT_OBJECTID = "53f82cade4b067516a5ac9f3";
    /**
     * Chat login name used instead of the object id for the assistant account; isAssistant
     * compares usernames against it.
     */
    public static final String ASSISTANT_USERNAME = "10000";

    /**
     * The loading placeholder is the generic avatar. A failed load or an empty thumbnail URL falls
     * back to the sex-based default from getDefaultFace, and images are cached in memory and on
     * disk.
     */
    public static void displayFace(User user, ImageView imageView) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_no_sign_up)
                .showImageOnFail(user.getDefaultFace())
                .showImageForEmptyUri(user.getDefaultFace())
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoader.getInstance().displayImage(user.getFaceThumbnailUrl(), imageView, options);
    }

    /**
     * The callback gets one of three results. It gets the backend error if login fails, or a code
     * 0 error when no user came back. Otherwise it fires after the chat login, with no error or
     * with a USER_DOESNOT_EXIST error that carries the chat message. Chat results are posted
     * through runOnUiThread, so context must be an Activity.
     */
    public static void signIn(final Context context, final String username, final String password, final LogInCallback<User> callback) {
        User.logInInBackground(username, password, new LogInCallback<User>() {
            @Override
            public void done(final User user, AVException e) {
                if (e != null) {
                    // Only credential errors (mismatch, unknown user, missing name or password)
                    // wipe the saved username and password; any other error leaves them as they
                    // are.
                    if (e.getCode() == AVException.USERNAME_PASSWORD_MISMATCH || e.getCode() == AVException.USER_DOESNOT_EXIST
                            || e.getCode() == AVException.USERNAME_MISSING || e.getCode() == AVException.PASSWORD_MISSING) {
                        // 清除保存的账号密码
                        AppConfig.setUsername("");
                        AppConfig.setPassword("");
                    }
                    callback.done(user, e);

                } else if (user == null) {
                    // 程序异常了
                    callback.done(null, new AVException(0, "未知错误！"));
                } else {

                    // Credentials are stored only after a successful backend login.
                    AppConfig.setUsername(username);
                    AppConfig.setPassword(password);
                    // 登录成功后，以用户id订阅推送频道
                    try {
                        // The push channel is named by the user's object id, and signOut
                        // unsubscribes the same id. A NullPointerException here is logged and the
                        // login continues.
                        PushService.subscribe(context, user.getObjectId(), HomeActivity.class);
                    } catch (NullPointerException _e) {
                        _e.printStackTrace();
                    }

                    UserInfo userInfo = new UserInfo(user);
                    userInfo.saveInBackground();

                    // 获取利于分享的文字
                    AVCloud.callFunctionInBackground("shareText",
                            null,
                            new FunctionCallback<Object>() {
                                @Override
                                public void done(Object o, AVException e) {
                                    if (e == null) {
                                        // The cloud function result is cast to a map from key to
                                        // field map, and each entry becomes a ShareText stored in
                                        // AppConfig. A failure here is ignored and does not affect
                                        // the login callback.
                                        HashMap<String, HashMap<String, Object>> texts = (HashMap<String, HashMap<String, Object>>) o;
                                        for (String key : texts.keySet()) {
                                            ShareText shareText = new ShareText(key, texts.get(key));
                                            AppConfig.setShareContent(shareText);
                                        }
                                    }
                                }
                            });

                    // Chat credentials are derived rather than stored: the chat user id is the
                    // object id and the password is the MD5 hash of the username, so a different
                    // username gives a different chat password.
                    String emUserId = user.getObjectId();
                    String emPassword = StringUtils.getMd5Hash(user.getUsername());

                    // 助手账号用固定的用户名登录
                    if (user.isAssistant()) {
                        emUserId = User.ASSISTANT_USERNAME;
                    }

                    // callback.done fires only from onSuccess or onError, so the caller waits for
                    // the chat login as well as the backend login. onSuccess also sets the chat
                    // nickname to getName().
                    EMChatManager.getInstance().login(emUserId, emPassword, new EMCallBack() {
                        @Override
                        public void onSuccess() {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.done(user, null);
                                }
                            });
                            // 更新当前用户的nickname
                            EMChatManager.getInstance().updateCurrentUserNick(user.getName());
                        }

                        @Override
                        public void onError(int i, final String s) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A chat failure still passes the logged-in user, but paired
                                    // with an error, so callers that check the error treat the
                                    // sign-in as failed even though the backend login succeeded.
                                    callback.done(user, new AVException(AVException.USER_DOESNOT_EXIST, s));
                                }
                            });
                        }

                        @Override
                        public void onProgress(int i, String s) {

                        }
                    });
                }
            }
        }, User.class);
    }

    /**
     * Unsubscribes push and saves the installation, which is skipped with a caught
     * NullPointerException when there is no current user. It then clears saved credentials and
     * cached timestamps, logs out of the backend and chat, drops all cached query results and
     * deletes local EMChatUser rows. The unsubscribe must run before AVUser.logOut because it
     * reads the current user's id.
     */
    public static void signOut(Context context) {
        try {
            PushService.unsubscribe(context, User.getCurrentUser().getObjectId());
            AVInstallation.getCurrentInstallation().saveInBackground();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        AppConfig.setUsername("");
        AppConfig.setPassword("");
        AppConfig.setUpdater(null);
        AppConfig.setLastApply(null);
        AppConfig.setLastMatch(null);
        AppConfig.setLastSayHi(null);
        AppConfig.setTopicLastDate(null);

        AVUser.logOut(); // 清除缓存用户
        EMChatManager.getInstance().logout();
        AVQuery.clearAllCachedResults();
        new Delete().from(EMChatUser.class).execute();
    }

    /**
     * is_single and sex must be non-null because their setters call value(). On failure the
     * callback gets the error and a null user. On success the same callback is handed to signIn,
     * which calls it at the end of the full login chain.
     */
    public static void signUp(final Context context, final String username, final String name, final String password, Single is_single, Sex sex, final LogInCallback callback) {

        User user = new User();
        user.setUsername(username);
        user.setName(name);
        user.setPassword(password);
        user.setIsSingle(is_single);
        user.setSex(sex);
        user.signUpInBackground(new SignUpCallback() {
            public void done(AVException e) {
                if (e != null) {
                    // 注册失败
                    callback.done(null, e);
                } else {
                    // 注册成功
                    User.signIn(context, username, password, callback);
                }
            }
        });

    }

    /**
     * Background query for accounts whose username equals the given value exactly; the results go
     * straight to the callback.
     */
    public static void find(String username, FindCallback<User> callback) {

        AVQuery<User> query = AVUser.getUserQuery(User.class);
        query.whereEqualTo("username", username);
        query.findInBackground(callback);

    }


    /**
     * Picks one random candidate in two steps: it counts the matching users, then fetches one at a
     * random offset. The filters exclude the current user and require status PERFECT, single, and
     * the opposite sex; a current user of any sex other than Male is matched with Male. Both
     * queries must keep identical filters, or the offset may point past the second result set.
     */
    public static void random(final FindCallback<User> callback) {
        AVQuery<User> query = AVUser.getUserQuery(User.class);
        query.whereNotEqualTo("objectId", getCurrentUser().getObjectId());
        query.whereEqualTo("status", Status.PERFECT.value());
        query.whereEqualTo("sex", getCurrentUser().getSex() == Sex.Male ? Sex.Female.value() : Sex.Male.value());
        query.whereEqualTo("is_single", Single.YES.value());
        query.countInBackground(new CountCallback() {
            public void done(int count, AVException e) {
                // A count error or zero matches yields an empty list. For zero matches e is null,
                // so callers see a success with nothing found.
                if (e == null && count != 0) {
                    Random ran = new Random();
                    // nextInt(count) gives 0 to count-1. For example, count 5 may give skip 3, and
                    // with limit 1 the fourth matching user is returned.
                    int skip = ran.nextInt(count);

                    AVQuery<User> query = AVUser.getUserQuery(User.class);
                    query.whereNotEqualTo("objectId", getCurrentUser().getObjectId());
                    query.whereEqualTo("status", Status.PERFECT.value());
                    query.whereEqualTo("sex", getCurrentUser().getSex() == Sex.Male ? Sex.Female.value() : Sex.Male.value());
                    query.whereEqualTo("is_single", Single.YES.value());
                    query.limit(1);
                    query.skip(skip);
                    query.findInBackground(new FindCallback<User>() {
                        public void done(List<User> list, AVException e) {
                            // A RANDOM CardHistory entry is saved after every completed fetch,
                            // including failed or empty ones.
                            callback.done(list, e);
                            // 记录一下
                            CardHistory cardHistory = new CardHistory(User.getCurrentUser(), Card.CardType.RANDOM);
                            cardHistory.saveInBackground();
                        }
                    });

                    AVObject.getQuery(UserCard.class);

                } else {
                    callback.done(new ArrayList<User>(), e);
                }
            }
        });
    }

    public static void get(String objectId, GetCallback<User> callback) {
        AVQuery<User> query = AVUser.getUserQuery(User.class);
        query.getInBackground(objectId, callback);
    }

    public String getPassword() {
        return password;
    }

    private String password;

    /**
     * -1 means no anonymous avatar has been picked yet; getAnonymousAvatar replaces it on first
     * use.
     */
    private int anonymousAvatar = -1;

    /**
     * The phone number is the username, and setPhone writes the username too.
     */
    public String getPhone() {
        return getUsername();
    }

    public void setPhone(String phone) {
        setUsername(phone);
    }

    public String getName() {
        return getString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public String getFaceThumbnailUrl() {
        return getString("face_thumbnail_url");
    }

    public void setFaceThumbnailUrl(String faceThumbnailUrl) {
        put("face_thumbnail_url", faceThumbnailUrl);
    }

    public String getFaceUrl() {
        return getString("face_url");
    }

    public void setFaceUrl(String faceUrl) {
        put("face_url", faceUrl);
    }

    /**
     * Appends an image-processing query to the full face URL. For example, w=80 and h=80 give the
     * URL followed by "?imageView/1/w/80/h/80/q/100/format/png".
     */
    public String getFaceUrl(int w, int h) {
        return getFaceUrl() + "?imageView/1/w/" + w + "/h/" + h + "/q/100/format/png";
    }

    /**
     * Secrecy gets the question-mark avatar, and so does any stored int other than 0 or 1, because
     * Sex.valueOf maps those to Secrecy.
     */
    public int getDefaultFace() {
        int res_id;
        switch (getSex()) {
            case Male:
                res_id = R.drawable.avatar_default_male;
                break;
            case Female:
                res_id = R.drawable.avatar_default_female;
                break;
            default:
                res_id = R.drawable.avatar_male_question;
                break;
        }
        return res_id;
    }

    public User() {

    }

    public User(String phone, String name) {
        setUsername(phone);
        setName(name);
    }

    public User(HashMap<String, Object> properties) {
        AVUtils.copyPropertiesFromMapToAVObject(properties, this);
    }

    /**
     * Stored ints map 1 to Male, 0 to Female and anything else to Secrecy.
     */
    public Sex getSex() {
        return Sex.valueOf(getInt("sex"));
    }

    /**
     * Only Female gets the female icon; Male and Secrecy both show the male icon.
     * getSexWhiteResourceId uses the same rule.
     */
    public int getSexResourceId() {
        int res_id = R.drawable.icn_male;
        switch (getSex()) {
            case Female:
                res_id = R.drawable.icn_female;
                break;
            default:
                res_id = R.drawable.icn_male;
                break;
        }
        return res_id;
    }

    public int getSexWhiteResourceId() {
        int res_id = R.drawable.icn_white_male;
        switch (getSex()) {
            case Female:
                res_id = R.drawable.icn_white_female;
                break;
            default:
                res_id = R.drawable.icn_white_male;
                break;
        }
        return res_id;
    }

    public void setSex(Sex sex) {
        put("sex", sex.value());
    }

    public int getAge() {
        return getInt("age");
    }

    public void setAge(int age) {
        put("age", age);
    }

    public String getJob() {
        return getString("job");
    }

    public void setJob(String job) {
        put("job", job);
    }

    public String getCompany() {
        return getString("company");
    }

    public void setCompany(String company) {
        put("company", company);
    }

    public String getCity() {
        return getString("city");
    }

    public void setCity(String city) {
        put("city", city);
    }

    public String getHometown() {
        return getString("hometown");
    }

    public void setHometown(String hometown) {
        put("hometown", hometown);
    }

    public String getSchool() {
        return getString("school");
    }

    public void setSchool(String school) {
        put("school", school);
    }

    public Single isSingle() {
        return Single.valueOf(getInt("is_single"));
    }

    public void setIsSingle(Single is_single) {
        put("is_single", is_single.value());
    }

    public int getEvaluateCount() {
        return getInt("evaluate_count");
    }

    public void setEvaluateCount(int evaluateCount) {
        put("evaluate_count", evaluateCount);
    }

    public String getInterest() {
        return getString("interest");
    }

    public void setInterest(String interest) {
        put("interest", interest);
    }

    public String getBirthday() {
        return getString("birthday");
    }

    public void setBirthday(String birthday) {
        put("birthday", birthday);
    }

    public Status getStatus() {
        return Status.valueOf(getInt("status"));
    }

    public void setStatus(Status status) {
        put("status", status.value());
    }

    /**
     * The field is read as a geo point first. If it holds a fastjson JSONObject instead, the cast
     * fails and latitude and longitude are read from that object; a JSON error there yields null.
     */
    public AVGeoPoint getLocation() {
        AVGeoPoint avGeoPoint;
        try {
            avGeoPoint = getAVGeoPoint("location");
        } catch (ClassCastException e) {
            try {
                JSONObject latlng = ((JSONObject) get("location"));
                double latitude = latlng.getDouble("latitude");
                double longitude = latlng.getDouble("longitude");
                avGeoPoint = new AVGeoPoint(latitude, longitude);
            } catch (JSONException e_) {
                avGeoPoint = null;
            }

        }
        return avGeoPoint;
    }

    public void setLocation(AVGeoPoint location) {
        put("location", location);
    }

    /**
     * Returns "" when this user has no location, when a coordinate equals -1, or when any
     * exception occurs, such as having no current user. Under 1 km the text is in whole metres, so
     * 0.357 km gives "357米". From 1 km up it shows one decimal in kilometres, so 2.46 gives
     * "2.5公里".
     */
    public String getDistance() {
        String distance = "";
        try {
            if(getLocation() == null || getLocation().getLatitude() == -1 || getLocation().getLongitude() == -1) {
                return "";
            }
            double kilometers = getLocation().distanceInKilometersTo(User.getCurrentUser().getLocation());
            if (kilometers < 1) {
                distance += (int) (kilometers * 1000) + "米";
            } else {
                distance += String.format("%.1f公里", kilometers);
            }
        } catch (Exception _e) {
            distance = "";
        }
        return distance;
    }

    /**
     * Only a stored 1 counts as VIP.
     */
    public boolean isVip() {
        return getInt("is_vip") == 1;
    }

    public int getScore() {
        return getInt("score");
    }

    public void setScore(int score) {
        put("score", score);
    }

    public int getLikeCount() {
        return getInt("like_count");
    }

    public void setLikeCount(int like_count) {
        put("like_count", like_count);
    }

    /**
     * Card types this user holds, kept only in memory and written neither to backend fields nor to
     * the Parcel. The map is keyed by type, so adding a second UserCard of the same type replaces
     * the first.
     */
    private HashMap<Card.CardType, UserCard> haveCard;

    public HashMap<Card.CardType, UserCard> getHaveCard() {
        if (haveCard == null) {
            haveCard = new HashMap<>();
        }
        return haveCard;
    }

    public void setHaveCard(HashMap<Card.CardType, UserCard> haveCard) {
        this.haveCard = haveCard;
    }

    public void addHaveCard(UserCard userCard) {
        if (haveCard == null) {
            haveCard = new HashMap<>();
        }
        this.haveCard.put(userCard.getCardType(), userCard);
    }

    /**
     * Unlike getHaveCard, this does not create the map, so it returns false before any card is
     * added.
     */
    public boolean isHaveCard(Card.CardType cardType) {
        return haveCard != null && haveCard.containsKey(cardType);
    }

    /**
     * Any failure, such as a missing object id or no logged-in user, makes this return false.
     */
    public boolean isSelf() {
        boolean result = false;
        try {
            result = getObjectId().equals(User.getCurrentUser().getObjectId());
        } catch (Exception _e) {
            result = false;
        }
        return result;
    }

    public boolean isAssistant() {
        return getUsername() == null ? false : getUsername().equals(User.ASSISTANT_USERNAME);
    }


    /**
     * On the first call it picks one of three anonymous avatars at random and keeps it, so the
     * same object shows the same avatar every time; index 1, for example, gives
     * topic_default_avatar_2. The choice also travels through the Parcel.
     */
    public int getAnonymousAvatar() {
        if (anonymousAvatar != -1) {
            return anonymousAvatar;
        } else {
            Random ran = new Random();
            int index = ran.nextInt(3);
            switch (index) {
                case 0:
                    anonymousAvatar = R.drawable.topic_default_avatar_1;
                    break;
                case 1:
                    anonymousAvatar = R.drawable.topic_default_avatar_2;
                    break;
                case 2:
                    anonymousAvatar = R.drawable.topic_default_avatar_3;
                    break;
                default:
                    anonymousAvatar = R.drawable.topic_default_avatar_3;
                    break;
            }
            return anonymousAvatar;
        }

    }

    public void setAnonymousAvatar(int anonymousAvatar) {
        this.anonymousAvatar = anonymousAvatar;
    }

    /**
     * Creation time restored from a Parcel, as text in the form written by
     * DateTime.toYyyyMMdd_HHmmss.
     */
    private String createdAt2;

    @Override
    public Date getCreatedAt() {
        // The SDK value wins when it is present. Otherwise createdAt2 is parsed, and a null or
        // unparsable string falls back to the SDK value, which is null in this branch.
        if (super.getCreatedAt() != null) {
            return super.getCreatedAt();
        } else {
            // 使用从Parcel中恢复的创建时间
            try {
                return DateTime.valueOf(createdAt2).toDate();
            } catch (NullPointerException e) {
                return super.getCreatedAt();
            } catch (Exception e) {
                return super.getCreatedAt();
            }
        }
    }

    public void setCreatedAt2(String createdAt) {
        this.createdAt2 = createdAt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This field order is the Parcel format. The Parcel constructor reads the same fields in the
     * same order and types, so adding or moving a field needs the same change in both places. Sex
     * and Single are written as their int values. A missing creation time is written as
     * DateTime.today().
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getObjectId());
        dest.writeString(getUsername());
        dest.writeString(getName());
        dest.writeString(getPassword());
        dest.writeInt(getSex().value());
        dest.writeInt(getAge());
        dest.writeInt(isSingle().value());
        dest.writeString(getJob());
        dest.writeString(getCompany());
        dest.writeString(getCity());
        dest.writeString(getHometown());
        dest.writeString(getFaceThumbnailUrl());
        dest.writeString(getFaceUrl());
        dest.writeString(getSchool());
        dest.writeString(getInterest());
        if (super.getCreatedAt() != null) {
            dest.writeString(new DateTime(super.getCreatedAt()).toYyyyMMdd_HHmmss());
        } else {
            dest.writeString(DateTime.today().toYyyyMMdd_HHmmss());
        }
        dest.writeInt(getScore());
        dest.writeInt(getLikeCount());
        // Writing the avatar calls getAnonymousAvatar, so parcelling picks and fixes an avatar if
        // none has been chosen yet.
        dest.writeInt(getAnonymousAvatar());
        dest.writeInt(getEvaluateCount());
    }

    /**
     * Required by Android's Parcelable contract to rebuild User objects and arrays from a Parcel.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    // 把一个Parcel中的数据“恢复”读出
    private User(Parcel p) {
        // Reads must mirror writeToParcel exactly. The creation time goes into createdAt2 rather
        // than the SDK field. Ints pass through the enum valueOf helpers, so an unknown sex
        // becomes Secrecy and an unknown single value becomes YES.
        setObjectId(p.readString());
        setUsername(p.readString());
        setName(p.readString());
        setPassword(p.readString());
        setSex(Sex.valueOf(p.readInt()));
        setAge(p.readInt());
        setIsSingle(Single.valueOf(p.readInt()));
        setJob(p.readString());
        setCompany(p.readString());
        setCity(p.readString());
        setHometown(p.readString());
        setFaceThumbnailUrl(p.readString());
        setFaceUrl(p.readString());
        setSchool(p.readString());
        setInterest(p.readString());
        setCreatedAt2(p.readString());
        setScore(p.readInt());
        setLikeCount(p.readInt());
        setAnonymousAvatar(p.readInt());
        setEvaluateCount(p.readInt());
    }

    /**
     * Stored ints are Male 1, Female 0 and Secrecy 2; valueOf maps any other int to Secrecy, so 5
     * gives Secrecy.
     */
    public enum Sex {
        Male(1), Female(0), Secrecy(2);

        private int value = 1;

        private Sex(int value) {
            this.value = value;
        }

        public static Sex valueOf(int value) { // 手写的从int到enum的转换函数
            switch (value) {
                case 1:
                    return Male;
                case 0:
                    return Female;
                case 2:
                    return Secrecy;
                default:
                    return Secrecy;
            }
        }

        public int value() {
            return this.value;
        }
    }

    /**
     * Stored ints are YES 1 and NO 0; any other int reads as YES.
     */
    public enum Single {
        YES(1), NO(0);

        private int value = 1;

        private Single(int value) {
            this.value = value;
        }

        public static Single valueOf(int value) { // 手写的从int到enum的转换函数
            switch (value) {
                case 1:
                    return YES;
                case 0:
                    return NO;
                default:
                    return YES;
            }
        }

        public int value() {
            return this.value;
        }
    }


    /**
     * Stored ints are DELETED -1, REGISTERED 0, NOT_PERFECT 1 and PERFECT 2; any other int reads
     * as NOT_PERFECT. random only offers PERFECT users.
     */
    public enum Status {
        DELETED(-1), REGISTERED(0), NOT_PERFECT(1), PERFECT(2);

        private int value = 1;

        private Status(int value) {
            this.value = value;
        }

        public static Status valueOf(int value) { // 手写的从int到enum的转换函数
            switch (value) {
                case 1:
                    return NOT_PERFECT;
                case 0:
                    return REGISTERED;
                case -1:
                    return DELETED;
                case 2:
                    return PERFECT;
                default:
                    return NOT_PERFECT;
            }
        }

        public int value() {
            return this.value;
        }
    }
}
