/*
 * Shows the current user's own profile card together with a count of Like records whose like_user
 * is that user. A background task runs the count query, and after it the big face image is loaded.
 * The profile fields are filled and shown only when that image finishes loading. The loading and
 * fail panels are toggled along the way, and the retry button reruns the whole sequence.
 */
package com.teltevia.friend.ui;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.teltevia.friend.R;
import com.teltevia.friend.model.Like;
import com.teltevia.friend.model.User;
import com.teltevia.friend.utils.UI;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import net.evrivio.annotation.ViewById;

public class MySuggestPageActivity extends BaseActivity {

    private static final String TAG = MySuggestPageActivity.class.getSimpleName();
    /**
     * Each view field carries the layout id it is tied to. The fields are used only after
     * setContentView in onCreate.
     */
    @ViewById(R.id.big_face)
    private ImageView bigFace;
    @ViewById(R.id.loading)
    private LinearLayout loading;
    @ViewById(R.id.fail)
    private LinearLayout fail;
    @ViewById(R.id.retry)
    private Button retry;
    @ViewById(R.id.person)
    private RelativeLayout person;
    @ViewById(R.id.sex)
    private ImageView sex;
    @ViewById(R.id.name)
    private TextView name;
    @ViewById(R.id.age)
    private TextView age;
    @ViewById(R.id.city)
    private TextView city;
    @ViewById(R.id.job)
    private TextView job;
    @ViewById(R.id.company)
    private TextView company;
    @ViewById(R.id.like_him)
    private TextView likeHim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_suggest_page);

        init();
    }

    private void init() {
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reruns both the count and the image load from the start.
                nextSuggest();
            }
        });

        bigFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the face opens the profile card of the current user, the same user shown
                // on this page.
                UI.startProfileCard(MySuggestPageActivity.this, User.getCurrentUser());
            }
        });

        nextSuggest();
    }


    public void nextSuggest() {
        // A new task is made on every call, because an AsyncTask instance can run only once.
        new SuggestAsyncTask().execute();
    }

    public class SuggestAsyncTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Set only when the count query fails; it is read in onPostExecute on the main thread.
         */
        private AVException avException;

        @Override
        protected void onPreExecute() {
            loading.setVisibility(View.VISIBLE);
            fail.setVisibility(View.GONE);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                AVQuery<Like> query = AVObject.getQuery(Like.class);
                query.whereEqualTo("like_user", User.getCurrentUser());
                // Counts the matching Like rows on the server without fetching them. The count
                // becomes result for the like text.
                return query.count();
            } catch (AVException e) {
                avException = e;
            }
            // A null result goes together with a stored exception.
            return null;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            // When UI.error reports a failed count, the fail panel with retry is shown and the
            // image load is skipped.
            if (UI.error(MySuggestPageActivity.this, avException)) {
                loading.setVisibility(View.GONE);
                fail.setVisibility(View.VISIBLE);
                return;
            }

            // With no placeholder images and no memory or disk cache, the face is fetched again on
            // each attempt.
            DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(null).
                    showImageForEmptyUri(null).
                    showImageOnFail(null).cacheInMemory(false).cacheOnDisk(false).build();

            ImageLoader.getInstance().displayImage(User.getCurrentUser().getFaceUrl(), bigFace, displayOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    // A failed image load also shows the fail panel, so retry covers both steps.
                    loading.setVisibility(View.GONE);
                    fail.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    // Female shows the female icon; any other sex value shows the male one.
                    sex.setImageResource(User.getCurrentUser().getSex() == User.Sex.Female ? R.drawable.icn_recomend_female_05 : R.drawable.icn_recomend_male_05);
                    name.setText(User.getCurrentUser().getName());
                    age.setText(getString(R.string.age_text, User.getCurrentUser().getAge()));
                    city.setText(User.getCurrentUser().getCity());
                    job.setText(User.getCurrentUser().getJob());
                    company.setText(User.getCurrentUser().getCompany());
                    // The like count from the query is formatted into the like_him string; for
                    // example, a count of 3 fills that string with 3.
                    likeHim.setText(getString(R.string.like_him, result));

                    loading.setVisibility(View.GONE);
                    fail.setVisibility(View.GONE);
                    person.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    // A cancelled load hides both panels but does not show the person block.
                    loading.setVisibility(View.GONE);
                    fail.setVisibility(View.GONE);
                }
            });

        }
    }
}
