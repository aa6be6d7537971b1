package com.teltevia.friend.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONArray;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.ProgressCallback;
import com.avos.avoscloud.SaveCallback;
import com.teltevia.friend.R;
import com.teltevia.friend.model.User;
import com.teltevia.friend.model.UserContactArray;
import com.teltevia.friend.model.UserPhoto;
import com.teltevia.friend.utils.ContactUtils;
import com.teltevia.friend.utils.ImageUtils;
import com.teltevia.friend.utils.StringUtils;
import com.teltevia.friend.utils.UI;
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import net.evrivio.annotation.ViewById;
import net.evrivio.util.DateTime;

/**
 * Sign-up screen: takes phone, name and password, an optional cropped face photo, and a required
 * read-contacts checkbox. After sign-up it saves the contact list and uploads the photo.
 */
public class SignupActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();

    /**
     * Set when a face pick starts and cleared after a 602/603 result is handled. Empty means there
     * is no pending file for 602.
     */
    private String fileName = "";
    private UserPhoto userPhoto = null;
    /**
     * Crop target between starting the 604 crop and handling its result. It is reset to null
     * afterwards, so each crop result is used once.
     */
    private Uri outputUri = null;

    /**
     * Defaults that hold only until initData overwrites them from the extras.
     */
    private User.Sex sex = User.Sex.Secrecy;
    private User.Single is_single = User.Single.YES;

    private ProgressDialog progress;

    @ViewById(R.id.face) private ImageView face;
    @ViewById(R.id.pick_face) private RoundedImageView pickFace;
    @ViewById(R.id.read_contacts) private CheckBox read_contacts;

    @ViewById(R.id.phone) private EditText phone;
    @ViewById(R.id.name) private EditText name;
    @ViewById(R.id.password) private EditText password;

    @ViewById(R.id.sure) private Button sure;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signup);

        initView();
        initData();
    }

    private void initView() {
        pickFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new name per pick, "face_" plus the current time value plus ".jpg", so earlier
                // picks are not reused.
                fileName = new StringBuilder().append("face").append("_").append(DateTime.now().getTime()).append(".jpg").toString();
                UI.pickFace(SignupActivity.this, fileName);
            }
        });

        read_contacts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Drops the error left by a submit that was refused while the box was unchecked.
                read_contacts.setError(null);

                if(isChecked) {
                    // Touch the contacts provider once so the read permission is exercised
                    Cursor cursor = null;
                    try {
                        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode("10086"));

                        cursor = getContentResolver().query(
                                uri,
                                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.TYPE, ContactsContract.PhoneLookup.LABEL},
                                null,
                                null,
                                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME +" LIMIT 1");

                        // The row is never read. Any exception, including one from a null cursor,
                        // is swallowed and the box stays checked. The cursor is closed in finally
                        // either way.
                        cursor.moveToNext();
                    }
                    catch (Exception e) {
                    }
                    finally {
                        if(cursor != null)
                            cursor.close();
                    }
                }
            }
        });
        sure.setOnClickListener(this);
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.signup_ing));
        progress.setCancelable(false);
    }

    private void initData() {
        // Extras 1 and 2 are Integers mapped through valueOf to Sex and Single.
        sex = User.Sex.valueOf(getExtraObj1(Integer.class));
        is_single = User.Single.valueOf(getExtraObj2(Integer.class));
    }

    @Override
    public void onClick(View v) {
        // Checks stop at the first failure. Unlike sign-in, the phone must be exactly 11
        // characters with no exception. The name must be non-empty, the password 6 to 30
        // characters, and the contacts box checked.
        if(v.getId() == R.id.sure) {
            String phoneVal         = phone.getText().toString();
            String nameVal          = name.getText().toString();
            String passwordVal      = password.getText().toString();

            if(StringUtils.isEmpty(phoneVal)) {
                UI.focus(phone);
                phone.setError(getString(R.string.phone_required));
            }
            else if(phoneVal.length() != 11) {
                UI.focus(phone);
                phone.setError(getString(R.string.phone_invalid));
            }
            else if(StringUtils.isEmpty(nameVal)) {
                UI.focus(name);
                name.setError(getString(R.string.name_required));
            }
            else if(StringUtils.isEmpty(passwordVal)) {
                UI.focus(password);
                password.setError(getString(R.string.password_required));
            }
            else if(passwordVal.length() < 6 || passwordVal.length() > 30) {
                UI.focus(password);
                password.setError(getString(R.string.password_invalid));
            }
            else if(!read_contacts.isChecked()) {
                // A CheckBox is normally not focusable in touch mode. Enabling it lets
                // requestFocus move focus there, where the error is set.
                read_contacts.setFocusable(true);
                read_contacts.setFocusableInTouchMode(true);
                read_contacts.requestFocus();
                read_contacts.setError(getString(R.string.read_contacts_required));
            }
            else {
                UI.hideSoftInput(this);
                progress.show();
                User.signUp(this, phoneVal, nameVal, passwordVal, is_single, sex, new LogInCallback<User>() {
                    @Override
                    public void done(User user, AVException avException) {
                        if(UI.error(SignupActivity.this, avException))
                            progress.dismiss();
                        else {
                            // The contact upload runs on its own thread and is not awaited. A
                            // failed save is ignored and never blocks the success screen.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    JSONArray contacts = ContactUtils.getEncryptedPhonesJSONArray(SignupActivity.this);
                                    try {
                                        new UserContactArray(User.getCurrentUser(), contacts).save();
                                    } catch (AVException e) {
                                    }
                                }
                            }).start();

                            // With a photo, the dialog stays up until the upload ends, and the
                            // success screen opens only if it succeeded. On failure the user stays
                            // here.
                            if(userPhoto != null) {
                                userPhoto.setUserObj(User.getCurrentUser());
                                userPhoto.setFetchWhenSave(true);
                                UserPhoto.upload(userPhoto, new SaveCallback() {
                                    @Override
                                    public void done(AVException e) {
                                        progress.dismiss();
                                        if(!UI.error(SignupActivity.this, e)) {
                                            // Copies the uploaded photo's URLs onto the current
                                            // user. The save runs in the background and is not
                                            // awaited before navigating.
                                            AVUser.getCurrentUser().put("face_url", userPhoto.getUrl());
                                            AVUser.getCurrentUser().put("face_thumbnail_url", userPhoto.getThumbnailUrl());
                                            AVUser.getCurrentUser().setFetchWhenSave(true);
                                            AVUser.getCurrentUser().saveInBackground();
                                            UI.startSignupSuccess(SignupActivity.this);
                                        }
                                    }
                                }, new ProgressCallback() {
                                    @Override
                                    public void done(Integer percentDone) {

                                    }
                                });
                            }
                            else {
                                progress.dismiss();
                                UI.startSignupSuccess(SignupActivity.this);
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled. Cancelled results leave fileName and outputUri unchanged.
        if(resultCode == Activity.RESULT_OK) {
            // 603 needs data because its source URI comes from the returned intent. 602 reads the
            // file named by fileName instead.
            if(requestCode == UI.RequestCode.PICK_IMAGE_CAMERA  ||
                (data != null && requestCode == UI.RequestCode.PICK_IMAGE_ALBUM)) {
                /** 进入裁剪 */
                Uri source = null;
                switch(requestCode) {
                    case UI.RequestCode.PICK_IMAGE_CAMERA:
                        if(!StringUtils.isEmpty(fileName)) {
                            source = ImageUtils.getJpegUriFromExternalFilesDir(this, fileName);
                        }
                        break;
                    case UI.RequestCode.PICK_IMAGE_ALBUM:
                        source = data.getData();
                        break;
                }

                if(source != null) {
                    String savePath = ImageUtils.getFilesDir(this);
                    if(StringUtils.isEmpty(savePath)) {
                        UI.makeToast(this, "无法选择图片！");
                        return;
                    }
                    // Cropped images go to <filesDir>/cropped/ under a timestamp name.
                    savePath += "/cropped/";

                    File file = new File(savePath);
                    if(!file.exists()) file.mkdirs();   //创建文件夹

                    file = new File(savePath, DateTime.now().format("yyyyMMdd_HHmmss") + ".jpg");
                    outputUri = Uri.fromFile(file);

                    try {
                        Intent intent = new Intent("com.android.camera.action.CROP");
                        intent.setDataAndType(source, "image/*");
                        intent.putExtra("crop", "true");
                        intent.putExtra("aspectX", 1);
                        intent.putExtra("aspectY", 1);

                        intent.putExtra("output", outputUri);
                        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

                        // The cropper writes to outputUri instead of returning the image inside
                        // the result intent.
                        intent.putExtra("return-data", false);

                        startActivityForResult(Intent.createChooser(intent, getString(R.string.crop_photo)), UI.RequestCode.CROP_IMAGE);
                    }
                    catch(ActivityNotFoundException e) {
                        UI.makeToast(this, "Your device doesn't support the crop action!");
                    }
                }
                else {
                    UI.makeToast(this, "没有选择图片");
                }
                // Cleared whether or not the crop started, so a later 602 without a new pick finds
                // no file.
                fileName = "";
            }
            else if(requestCode == UI.RequestCode.CROP_IMAGE) {
                try {
                    // Builds the photo from the cropped file and shows its thumbnail on the pick
                    // button. Failures only show a toast and leave userPhoto as before.
                    userPhoto = new UserPhoto(User.getCurrentUser(), outputUri);
                    ImageLoader.getInstance().displayImage(userPhoto.getThumbnailUrl(), pickFace);
                }
                catch (FileNotFoundException e) {
                    UI.makeToast(this, "FileNotFoundException");
                }
                catch (IOException e) {
                    UI.makeToast(this, "IOException");
                }
                catch(NullPointerException e) {
                    UI.makeToast(this, "NullPointerException");
                }
                finally {
                    outputUri = null;
                }
            }
        }
    }
}
