/*
 * Lets the signed-in user edit their profile fields and photo album, then uploads everything in
 * one background pass. onCreate wires the views and fills them from the current user, loading
 * stored photos into the album. A new photo goes from the camera or gallery through a crop
 * activity and waits unsaved in userPhotos until save. Long-pressing a photo marks it as the face
 * or deletes it. save checks the form, copies the values onto the current user and runs
 * PhotoAsyncTask, which saves each photo, picks the face URLs from the server, saves the user and
 * closes the screen.
 */
package com.teltevia.friend.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.FindCallback;
import com.teltevia.friend.R;
import com.teltevia.friend.bus.RefreshEvent;
import com.teltevia.friend.model.User;
import com.teltevia.friend.model.UserPhoto;
import com.teltevia.friend.utils.ImageUtils;
import com.teltevia.friend.utils.StringUtils;
import com.teltevia.friend.utils.UI;
import com.easemob.chat.EMChatManager;
import com.wefika.flowlayout.FlowLayout;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.evrivio.util.DateTime;

public class EditProfileActivity extends BaseActivity implements View.OnLongClickListener, DatePickerDialog.OnDateSetListener {
    private final String TAG = getClass().getSimpleName();
    private ProgressDialog progress;
    private ScrollView scrollView;
    private FlowLayout album;
    private Button addPhoto;

    private EditText name;
    private Button age;
    private RadioGroup sex;
    private RadioButton male;
    private RadioButton female;
    private RadioGroup single;
    private RadioButton single_yes;
    private RadioButton single_no;
    private EditText job;
    private EditText company;
    private EditText school;
    private EditText city;
    private EditText hometown;
    private EditText interest;

    /**
     * Name of the camera file chosen when picking starts, read back when the camera result arrives
     * and reset to empty afterwards; empty means no camera capture is pending.
     */
    private String fileName = "";
    /**
     * Holds both photos loaded from the server and newly cropped ones; a photo with an empty
     * object id has not been saved yet. Its size decides whether the add button shows and how
     * upload progress is counted.
     */
    private List<UserPhoto> userPhotos = new ArrayList<>();
    private User currentUser;
    /**
     * Destination of the crop activity, set just before the crop is launched and read and cleared
     * when the crop result comes back.
     */
    private Uri outputUri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        // Views must be bound before initData fills them.
        initView();
        initData();
    }

    private void initView() {
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        album = (FlowLayout) findViewById(R.id.album);
        addPhoto = (Button) findViewById(R.id.add_photo);

        name = (EditText) findViewById(R.id.name);
        age = (Button) findViewById(R.id.age);
        sex = (RadioGroup) findViewById(R.id.gender);
        male = (RadioButton) findViewById(R.id.male);
        female = (RadioButton) findViewById(R.id.female);
        single = (RadioGroup) findViewById(R.id.single_status);
        single_yes = (RadioButton) findViewById(R.id.single_yes);
        single_no = (RadioButton) findViewById(R.id.single_no);
        job = (EditText) findViewById(R.id.job);
        company = (EditText) findViewById(R.id.company);
        school = (EditText) findViewById(R.id.school);
        city = (EditText) findViewById(R.id.city);
        hometown = (EditText) findViewById(R.id.hometown);
        interest = (EditText) findViewById(R.id.interest);

        addPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timestamp gives each capture its own file name, which onActivityResult later
                // needs to find the picture.
                fileName = "camera_" + new DateTime().getTime() + ".jpg";
                UI.pickPhoto(EditProfileActivity.this, fileName);
            }
        });

        // Focusing the age button opens the date picker. This matters after save makes the button
        // focusable to show an error.
        age.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    age.performClick();
                }
            }
        });
        age.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateTime date = new DateTime();
                // The tag holds the chosen birthday string; when it is empty the picker starts on
                // today.
                if (!StringUtils.isEmpty((String) age.getTag())) {
                    date = DateTime.valueOf((String) age.getTag());
                }

                // DatePickerDialog months are zero-based while DateTime months start at 1, so 1 is
                // subtracted here and added back in onDateSet.
                DatePickerDialog datePickerDialog = new DatePickerDialog(EditProfileActivity.this, EditProfileActivity.this, date.getYear(), date.getMonth() - 1, date.getDay());
                DatePicker datePicker = null;
                try {
                    // Where getDatePicker is not available, the picker is read from the dialog's
                    // private mDatePicker field by reflection. If that also fails, the dialog
                    // opens without date limits.
                    datePicker = datePickerDialog.getDatePicker();
                } catch (NoSuchMethodError ex) {
                    try {
                        Field mDatePickerField = datePickerDialog.getClass().getDeclaredField("mDatePicker");
                        mDatePickerField.setAccessible(true);
                        datePicker = (DatePicker) mDatePickerField.get(datePickerDialog);
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }

                if (null != datePicker) {
                    // setMaxDate and setMinDate need Honeycomb or later. The limits allow
                    // birthdays between 98 and 18 years before today, so the chosen age falls
                    // between 18 and 98.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        datePicker.setMaxDate(new DateTime().addYear(-18).getTime());
                        datePicker.setMinDate(new DateTime().addYear(-98).getTime());
                    }
                }
                datePickerDialog.show();
            }
        });

        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.edit_profile_ing));
        progress.setCancelable(false);
    }

    private void initData() {
        currentUser = User.getCurrentUser();
        if (null == currentUser) {
            UI.makeToast(this, R.string.unknown_error);
        } else {
            name.setText(currentUser.getName());
            // The button shows the stored age, while its tag keeps the birthday string that save
            // and the date picker read.
            age.setText(getString(R.string.age_text, currentUser.getAge()));
            age.setTag(currentUser.getBirthday());
            male.setChecked(currentUser.getSex() == User.Sex.Male);
            female.setChecked(currentUser.getSex() == User.Sex.Female);
            // When the stored sex matches neither option, Male is selected so one button is always
            // checked; the single status is handled the same way with YES.
            if (!male.isChecked() && !female.isChecked()) {
                male.setChecked(true);
            }
            single_yes.setChecked(currentUser.isSingle() == User.Single.YES);
            single_no.setChecked(currentUser.isSingle() == User.Single.NO);
            if (!single_yes.isChecked() && !single_no.isChecked()) {
                single_yes.setChecked(true);
            }
            job.setText(currentUser.getJob());
            company.setText(currentUser.getCompany());
            school.setText(currentUser.getSchool());
            city.setText(currentUser.getCity());
            hometown.setText(currentUser.getHometown());
            interest.setText(currentUser.getInterest());

            if (StringUtils.isEmpty(currentUser.getBirthday())) {
                try {
                    age.setTag(currentUser.getBirthday());
                } catch (Exception ex) {
                }
            }

            //照片
            UserPhoto.find(currentUser, new FindCallback<UserPhoto>() {
                @Override
                public void done(List<UserPhoto> avObjects, AVException e) {
                    // The callback only touches the views when UI.error reports no error.
                    if (!UI.error(EditProfileActivity.this, e)) {
                        userPhotos.addAll(avObjects);

                        for (int i = 0; i < avObjects.size(); i++) {
                            // Each photo is inserted just before the album's last child, so that
                            // child stays at the end.
                            album.addView(avObjects.get(i).getPhotoView(EditProfileActivity.this, EditProfileActivity.this), album.getChildCount() - 1);
                        }
                        // The add button is hidden once 8 or more photos are listed; for example,
                        // 7 photos keep it visible and 8 hide it.
                        addPhoto.setVisibility(avObjects.size() < 8 ? View.VISIBLE : View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (null != User.getCurrentUser()) {
            getMenuInflater().inflate(R.menu.edit_profile_menu, menu);
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.sure:
                save();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are dropped, including a cancelled crop, which leaves
        // outputUri untouched.
        if (Activity.RESULT_OK != resultCode) {
            return;
        }

        switch (requestCode) {
            case UI.RequestCode.PICK_IMAGE_CAMERA:
            case UI.RequestCode.PICK_IMAGE_ALBUM: {
                // picking from the gallery without a result intent is ignored
                if (requestCode == UI.RequestCode.PICK_IMAGE_ALBUM && null == data) {
                    break;
                }
                Uri uri = null;
                if (requestCode == UI.RequestCode.PICK_IMAGE_CAMERA) {
                    //照相
                    if (!StringUtils.isEmpty(fileName)) {
                        uri = ImageUtils.getJpegUriFromExternalFilesDir(EditProfileActivity.this, fileName);
                    }
                } else {
                    //从图库选择已存在的图片
                    uri = data.getData();
                }

                //获取到了图片
                if (null != uri) {
                    //cropped目录
                    String imgDir = ImageUtils.getFilesDir(EditProfileActivity.this);
                    // Without a files directory there is nowhere to write the crop result, so the
                    // whole result is abandoned.
                    if (StringUtils.isEmpty(imgDir)) {
                        UI.makeToast(this, "无法选择图片！");
                        return;
                    }
                    imgDir += "/cropped/";

                    File dir = new File(imgDir);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    // The cropped file is named by the current time, so each crop writes a new
                    // file in the cropped folder.
                    File output = new File(imgDir, DateTime.now().format("yyyyMMdd_HHmmss") + ".jpg");
                    outputUri = Uri.fromFile(output);

                    try {
                        Intent cropPhoto = new Intent("com.android.camera.action.CROP");
                        cropPhoto.setDataAndType(uri, "image/*");

                        cropPhoto.putExtra("crop", "true");
                        // Equal aspect values ask the cropper for a square image, written to
                        // outputUri instead of returned in the intent.
                        cropPhoto.putExtra("aspectX", 1);
                        cropPhoto.putExtra("aspectY", 1);
                        cropPhoto.putExtra("output", outputUri);
                        cropPhoto.putExtra("outputFormat", "JPEG");
                        cropPhoto.putExtra("return-data", false);
                        startActivityForResult(Intent.createChooser(
                                cropPhoto, getString(R.string.crop_photo)),
                                UI.RequestCode.CROP_IMAGE);
                    } catch (ActivityNotFoundException anf) {
                        UI.makeToast(this, "Your device doesn't support the crop action!");
                    }

                } else {
                    UI.makeToast(EditProfileActivity.this, "没有选择图片");
                }
                // Cleared whether or not a picture was found, so a later result cannot reuse an
                // old file name.
                fileName = "";
                break;
            }
            case UI.RequestCode.CROP_IMAGE: {
                try {
                    // The photo is built from the crop output and joins the list unsaved; it is
                    // uploaded only when save runs.
                    UserPhoto userPhoto = new UserPhoto(User.getCurrentUser(), outputUri);
                    userPhotos.add(userPhoto);
                    album.addView(userPhoto.getPhotoView(EditProfileActivity.this, EditProfileActivity.this), album.getChildCount() - 1);
                    addPhoto.setVisibility(userPhotos.size() < 8 ? View.VISIBLE : View.GONE);
                } catch (FileNotFoundException fe) {
                    UI.makeToast(this, "FileNotFoundException");
                } catch (IOException ie) {
                    UI.makeToast(this, "IOException");
                } catch (NullPointerException npe) {
                    UI.makeToast(this, "NullPointerException");
                } finally {
                    // Cleared in every case, so a later crop result cannot reuse this file.
                    outputUri = null;
                }
                break;
            }
        }
    }

    @Override
    public boolean onLongClick(final View v) {
        // Index 0 marks the pressed photo as the face and index 1 deletes it; each photo view
        // carries its UserPhoto as its tag.
        final CharSequence[] items = {getString(R.string.photo_set_as_face), getString(R.string.photo_delete)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            UserPhoto userPhoto = (UserPhoto) v.getTag();
                            // Only the in-memory flags change here; the server sees them when save
                            // uploads the photos.
                            userPhoto.setIsFace(true);
                            for (int i = 0; i < userPhotos.size(); i++) {
                                // Every other photo, saved or not, loses the face flag.
                                if (userPhoto != userPhotos.get(i)) {
                                    userPhotos.get(i).setIsFace(false);
                                }
                            }
                        } else if (which == 1) {
                            final UserPhoto userPhoto = (UserPhoto) v.getTag();
                            // A photo never saved is removed from the view and list at once; a
                            // saved one is deleted on the server first and removed only after that
                            // succeeds.
                            if (StringUtils.isEmpty(userPhoto.getObjectId())) {
                                album.removeView(userPhoto.getPhotoView());
                                userPhotos.remove(userPhoto);
                            } else {
                                userPhoto.deleteInBackground(new DeleteCallback() {
                                    @Override
                                    public void done(AVException e) {
                                        if (!UI.error(EditProfileActivity.this, e)) {
                                            album.removeView(userPhoto.getPhotoView());
                                            userPhotos.remove(userPhoto);
                                            // The count is checked again here because this
                                            // callback runs after the list has shrunk.
                                            addPhoto.setVisibility(userPhotos.size() < 8 ? View.VISIBLE : View.GONE);
                                        }
                                    }
                                });
                            }
                            addPhoto.setVisibility(userPhotos.size() < 8 ? View.VISIBLE : View.GONE);
                        }
                    }
                });
        builder.show();
        return false;
    }

    private void save() {
        // Checks run in the order photos, name, birthday, job, city; the first failure shows its
        // error and stops the save.
        if (null == userPhotos || 0 == userPhotos.size()) {
            UI.makeToast(this, R.string.face_required);
            ((ScrollView) findViewById(R.id.scrollView)).fullScroll(ScrollView.FOCUS_UP);
            return;
        }

        if (StringUtils.isEmpty(name.getText().toString())) {
            UI.focus(name);
            name.setError(getString(R.string.name_required));
            return;
        }

        if (null == age.getTag() || StringUtils.isEmpty((String) age.getTag())) {
            // The age widget is a button, so it is made focusable before it can take focus and
            // show an error.
            age.setFocusable(true);
            age.setFocusableInTouchMode(true);
            age.requestFocus();
            age.setError(getString(R.string.age_required));
            return;
        }

        if (StringUtils.isEmpty(job.getText().toString())) {
            UI.focus(job);
            job.setError(getString(R.string.job_required));
            return;
        }

        if (StringUtils.isEmpty(city.getText().toString())) {
            UI.focus(city);
            city.setError(getString(R.string.city_required));
            return;
        }

        String nameStr = name.getText().toString();
        String birthdayStr = (String) age.getTag();
        // The age is derived from the birthday string in the tag, not from the text shown on the
        // button.
        int ageInt = (int) DateTime.diffYear(DateTime.today(), DateTime.valueOf(birthdayStr));
        // These defaults match initData: Male unless Female is checked, and YES unless No is
        // checked.
        User.Sex sexValue = female.isChecked() ? User.Sex.Female : User.Sex.Male;
        User.Single singleValue = single_no.isChecked() ? User.Single.NO : User.Single.YES;
        String jobStr = job.getText().toString();
        String companyStr = company.getText().toString();
        String schoolStr = school.getText().toString();
        String cityStr = city.getText().toString();
        String hometownStr = hometown.getText().toString();
        String interestStr = interest.getText().toString();

        UI.hideSoftInput(this);

        // The values are set on the user object from getCurrentUser, which the background task
        // then saves.
        User saveUser = User.getCurrentUser();
        saveUser.setName(nameStr);
        saveUser.setBirthday(birthdayStr);
        saveUser.setAge(ageInt);
        saveUser.setSex(sexValue);
        saveUser.setIsSingle(singleValue);
        saveUser.setJob(jobStr);
        saveUser.setCompany(companyStr);
        saveUser.setSchool(schoolStr);
        saveUser.setCity(cityStr);
        saveUser.setHometown(hometownStr);
        saveUser.setInterest(interestStr);
        saveUser.setStatus(User.Status.PERFECT);
        new PhotoAsyncTask().execute(saveUser);
    }

    public class PhotoAsyncTask extends AsyncTask<User, Integer, AVException> {

        @Override
        protected void onPreExecute() {
            // The dialog starts by showing the first photo out of the total to upload.
            progress.setMessage(getString(R.string.photo_uploading, 1, userPhotos.size()));
            progress.show();
        }

        @Override
        protected AVException doInBackground(User... params) {
            User user = params[0];

            //首先保存照片
            for (int i = 0; i < userPhotos.size(); i++) {
                try {
                    userPhotos.get(i).setFetchWhenSave(true);
                    userPhotos.get(i).save();
                    publishProgress(i + 1);
                } catch (AVException e) {
                    return e;
                }
            }

            AVQuery<UserPhoto> q = AVObject.getQuery(UserPhoto.class);
            q.whereEqualTo("user_obj", user);
            // Sorting by the face flag first and then by newest creation time, limited to one
            // result, takes the user's face photo, or the newest photo when none is flagged.
            q.orderByDescending("is_face");
            q.addDescendingOrder("createdAt");
            q.limit(1);
            try {
                List<UserPhoto> results = q.find();
                if (null != results && 0 != results.size()) {
                    user.setFaceUrl(results.get(0).getUrl());
                    user.setFaceThumbnailUrl(results.get(0).getThumbnailUrl());
                } else {
                    // With no photo on the server, the face URLs are set to empty strings.
                    user.setFaceUrl("");
                    user.setFaceThumbnailUrl("");
                }

            } catch (AVException e) {
                return e;
            }

            user.setFetchWhenSave(true);
            try {
                user.save();
                // 100 is a marker telling onProgressUpdate that photos are done and the user is
                // being saved.
                publishProgress(100);
            } catch (AVException e) {
                return e;
            }
            // Runs only after the user saved, so the chat nickname follows the name just stored.
            EMChatManager.getInstance().updateCurrentUserNick(user.getName());
            return null;
        }

        @Override
        protected void onPostExecute(AVException e) {
            progress.dismiss();
            // On failure the screen stays open with its edits; on success a refresh of the My page
            // is posted and the activity closes.
            if (!UI.error(EditProfileActivity.this, e)) {
                UI.makeToast(EditProfileActivity.this, R.string.save_success);
                EventBus.getDefault().post(new RefreshEvent(RefreshEvent.Page.My));
                finish();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Values of 100 or more mean the marker sent after the user save; smaller values are
            // the number of photos saved so far, shown against the total.
            if (values[0] >= 100) {
                progress.setMessage(getString(R.string.edit_profile_ing));
            } else {
                progress.setMessage(getString(R.string.photo_uploading, values[0], userPhotos.size()));
            }
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based, so choosing March gives 2 here and month 3 in DateTime.
        DateTime date = new DateTime(year, monthOfYear + 1, dayOfMonth);
        // The tag stores the birthday as yyyyMMdd text, which save reads and DateTime.valueOf
        // parses when the picker reopens.
        age.setTag(date.toYyyyMMdd());
        age.setText(String.format(getString(R.string.age_text), DateTime.diffYear(DateTime.today(), date)));
        // Clears the error that save may have set for a missing birthday.
        age.setError(null);
    }
}
