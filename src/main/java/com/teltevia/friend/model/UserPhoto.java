/*
 * Stores a user's photo file in a cloud row with the user pointer, user id and an is_face flag,
 * and builds one Android view for showing it. upload saves the file first and saves the row only
 * after that succeeds; find loads a user's photos with face photos first. The view is inflated
 * once per object and kept in fields. setIsFace and getPhotoView keep the view's border color in
 * step with the face flag.
 */
package com.teltevia.friend.model;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.ProgressCallback;
import com.avos.avoscloud.SaveCallback;
import com.teltevia.friend.R;
import com.teltevia.friend.utils.StringUtils;
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wefika.flowlayout.FlowLayout;

import java.io.File;
import java.io.IOException;
import java.util.List;

@AVClassName("UserPhoto")
public class UserPhoto extends AVObject {

    private static final String TAG = "UserPhoto";

    /**
     * Both views are created on the first getPhotoView call that takes a context, and are reused
     * after that.
     */
    private LinearLayout photoView;
    private RoundedImageView imageView;
    // 临时变量
    private String localUrl;

    public UserPhoto() {

    }

    public UserPhoto(User userObj, AVFile photo) {
        this.setUserObj(userObj);
        this.setPhoto(photo);
        this.setIsFace(false);
    }

    public UserPhoto(User userObj, AVFile photo, boolean isFace) {
        this.setUserObj(userObj);
        this.setPhoto(photo);
        this.setIsFace(isFace);
    }

    public UserPhoto(User userObj, Uri photo) throws IOException {
        final File file = new File(photo.toString());

        this.setUserObj(userObj);
        this.setPhoto(AVFile.withAbsoluteLocalPath(file.getName(),
                photo.toString().replace("file://", "")));
        this.localUrl = photo.toString();
        this.setIsFace(false);
    }

    public static void find(User userObj, final FindCallback<UserPhoto> findCallback) {
        AVQuery<UserPhoto> query = AVObject.getQuery(UserPhoto.class);
        // With NETWORK_ELSE_CACHE the query falls back to cached results when the network request
        // fails.
        query.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.whereEqualTo("user_obj", userObj);
        // is_face is stored as 1 or 0, so descending order puts face photos first.
        query.orderByDescending("is_face");
        query.findInBackground(new FindCallback<UserPhoto>() {
            @Override
            public void done(List<UserPhoto> photos, AVException e) {
                if (e != null) {
                    findCallback.done(null, e);
                } else {
                    findCallback.done(photos, null);
                }
            }
        });
    }

    public static void upload(final UserPhoto userPhoto, final SaveCallback saveCallback,
            ProgressCallback progressCallback) {
        // A no-op progress callback is used when none is given, since the file save takes one.
        if (progressCallback == null) {
            progressCallback = new ProgressCallback() {

                @Override
                public void done(Integer percent) {

                }
            };
        }
        userPhoto.getPhoto().saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e != null) {
                    saveCallback.done(e);
                } else {
                    // The row is saved only once the file has saved, and the caller's callback
                    // gets the result of the row save.
                    userPhoto.saveInBackground(saveCallback);
                }
            }
        }, progressCallback);
    }

    public LinearLayout getPhotoView(Context context, View.OnLongClickListener longListener) {
        return getPhotoView(context, longListener, null);
    }

    public LinearLayout getPhotoView(Context context, View.OnLongClickListener longListener,
            View.OnClickListener clickListener) {
        // Listeners and the image are applied only when the view is first built; later calls
        // return the same view and ignore the listeners passed in.
        if (photoView == null) {
            photoView = (LinearLayout) LayoutInflater.from(context).inflate(
                    R.layout.__base_album_photo, null);
            FlowLayout.LayoutParams flowLayoutParams = new FlowLayout.LayoutParams(
                    FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
            photoView.setLayoutParams(flowLayoutParams);
            imageView = (RoundedImageView) photoView.findViewById(R.id.photo);
            // The tag lets listeners get this object back from the clicked view.
            imageView.setTag(this);

            if (longListener != null) {
                imageView.setOnLongClickListener(longListener);
            }
            if (clickListener != null) {
                imageView.setOnClickListener(clickListener);
            }
            String url = getThumbnailUrl();
            if (!StringUtils.isEmpty(url)) {
                ImageLoader.getInstance().displayImage(url, imageView);
            }
        }

        // Returns through the no-argument overload so the border color is refreshed from the face
        // flag on every call.
        return getPhotoView();
    }

    public LinearLayout getPhotoView() {

        if (imageView != null) {
            imageView.setBorderColor(isFace() ?
                    Color.parseColor("#31bef1") : Color.parseColor("#f9f9f8"));
        }

        return photoView;
    }

    public User getUserObj() {
        return AVUser.cast(getAVUser("user_obj"), User.class);
    }

    public void setUserObj(User user) {
        // A null user leaves both user fields unset.
        if (user != null) {
            put("user_id", user.getObjectId());
            put("user_obj", user);
        }
    }

    public AVFile getPhoto() {
        return getAVFile("photo");
    }

    public void setPhoto(AVFile photo) {
        put("photo", photo);
    }

    public boolean isFace() {
        return getInt("is_face") == 1;
    }

    public void setIsFace(boolean isFace) {
        put("is_face", isFace ? 1 : 0);
        if (imageView != null) {
            imageView.setBorderColor(isFace ?
                    Color.parseColor("#31bef1") : Color.parseColor("#f9f9f8"));
        }
    }

    public String getThumbnailUrl() {
        // Before the row is saved there is no object id, so the local Uri string is used; after
        // that, a 200 by 200 thumbnail of the cloud file is used.
        return StringUtils.isEmpty(getObjectId()) ?
                localUrl : getThumbnailUrl(200, 200);
    }

    public String getThumbnailUrl(int width, int height) {
        return getPhoto() == null ? null : getPhoto().getThumbnailUrl(false, width, height);
    }

    public String getUrl() {
        return getPhoto() == null ? null : getPhoto().getUrl();
    }
}
