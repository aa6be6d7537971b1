/*
 * Builds the signed-in user's profile screen: header fields, a ranking line and a tabbed pager
 * that holds the evaluation list. Views are looked up in onActivityCreated, once onCreateView has
 * returned the layout. initData then fills them from User.getCurrentUser and starts RankAsyncTask,
 * which counts users off the main thread and reports through setMyRanking. The fragment registers
 * with EventBus in onCreate, and a RefreshEvent for the My page reruns initData to reload the
 * header and ranking in place.
 */
package com.teltevia.friend.ui;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.teltevia.friend.R;
import com.teltevia.friend.bus.RefreshEvent;
import com.teltevia.friend.model.User;
import com.teltevia.friend.utils.StringUtils;
import com.teltevia.friend.utils.UI;
import com.makeramen.RoundedImageView;
import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.TabPageIndicator;

import de.greenrobot.event.EventBus;

/**
 * 首页，个人页
 *
 */
public class HomeMyFragment extends BaseFragment {
    private final String TAG = this.getClass().getSimpleName();

    private RoundedImageView face;
    private ImageView sex;
    private TextView age;
    private Button edit;

    private TextView name;
    private TextView city;
    private TextView job;
    private TextView company;

    private TextView my_ranking_no;
    private TextView my_ranking_rate;
    private Button explain;
    private TabPageIndicator indicator;
    private ViewPager pager;
    private PageAdapter adapter;

    private User currentUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true);
        // Registration lets EventBus deliver RefreshEvent to onEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_home_my, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must run first, because initData writes into the fields it assigns.
        initView();
        initData();
    }

    private void initView() {
        ((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(R.string.app_name);
        View view = getView();

        face = (RoundedImageView) view.findViewById(R.id.face);
        sex = (ImageView) view.findViewById(R.id.sex);
        edit = (Button) view.findViewById(R.id.edit);

        name = (TextView) view.findViewById(R.id.name);
        age = (TextView) view.findViewById(R.id.age);
        city = (TextView) view.findViewById(R.id.city);
        job = (TextView) view.findViewById(R.id.job);
        company = (TextView) view.findViewById(R.id.company);

        my_ranking_no = (TextView) view.findViewById(R.id.my_ranking_no);
        my_ranking_rate = (TextView) view.findViewById(R.id.my_ranking_rate);
        explain = (Button) view.findViewById(R.id.explain);

        // Uses the child fragment manager so the page fragments are owned by this fragment, not by
        // the activity.
        adapter = new PageAdapter(getChildFragmentManager());
        pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setAdapter(adapter);
        indicator = (TabPageIndicator)view.findViewById(R.id.indicator);
        indicator.setViewPager(pager);

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UI.startEditProfile(getActivity());
            }
        });
        face.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UI.startMySuggestPage(getActivity());
            }
        });

        // 综合排行说明
        explain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 在Activity中创建一个Dialog
                AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                // The custom layout is set after show(), because AlertDialog installs its own
                // content when it is first shown and would replace a view set before that.
                final AlertDialog d = b.create();
                d.show();

                // 对Dialog进行配置
                d.setContentView(R.layout.dialog_rank_explain);
                Button yes = (Button) d.findViewById(R.id.yes);
                yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        d.dismiss();
                    }
                });
            }
        });
    }

    private void initData() {
        // With no current user, the fields keep their layout defaults and no ranking task is
        // started.
        if (User.getCurrentUser() != null){
            currentUser = User.getCurrentUser();
            User.displayFace(currentUser, face);

           sex.setImageResource((currentUser.getSex() == User.Sex.Female) ? R.drawable.icn_profile_female : R.drawable.icn_profile_male);
            name.setText(currentUser.getName());
            age.setText(getActivity().getString(R.string.age_text, currentUser.getAge()));
            city.setText(currentUser.getCity());
            job.setText(currentUser.getJob());
            company.setText(currentUser.getCompany());

            // Hides empty values: an age of 0 hides the age view, and an empty company, job or
            // city hides that view.
            age.setVisibility(currentUser.getAge()==0 ? View.GONE : View.VISIBLE);
            company.setVisibility(StringUtils.isEmpty(currentUser.getCompany()) ? View.GONE : View.VISIBLE);
            job.setVisibility(StringUtils.isEmpty(currentUser.getJob()) ? View.GONE : View.VISIBLE);
            city.setVisibility(StringUtils.isEmpty(currentUser.getCity()) ? View.GONE : View.VISIBLE);

            //取得综合排行
            setMyRanking(0, 0);
            new RankAsyncTask().execute();
        }
    }

    //刷新事件
    public void onEvent(RefreshEvent event) {
        // A refresh for any other page is ignored.
        if (event.getPage() == RefreshEvent.Page.My) {
            initData();
        }
    }

    public void setMyRanking(int no, int rate){
        my_ranking_no.setText(String.valueOf(no));
        // Inserts rate into the my_ranking_str2 format string as its only argument.
        my_ranking_rate.setText(getString(R.string.my_ranking_str2, rate));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.home_my_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.setting:
                UI.startSetting(getActivity());
                break;
        }
        // Always returns false, so the selection event keeps going to other handlers even after
        // the settings screen has opened.
        return false;
    }

    class PageAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
        /**
         * icons and titles are parallel arrays and getCount uses titles, so adding a page needs an
         * entry in both arrays and a case in getItem.
         */
        private final int[] icons = new int[] {
                R.drawable.sub_tab_evaluate,
        };

        private final int[] titles = new int[] {
                R.string.my_evaluate,
        };
        private HomeMyEvaluateFragment evaluate;

        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0: {
                    // Creates the evaluation fragment once and reuses it; any position other than
                    // 0 returns null.
                    if (evaluate == null){
                        evaluate = new HomeMyEvaluateFragment();
                    }
                    fragment = evaluate;
                }
                break;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(titles[position]);
        }

        @Override
        public int getIconResId(int index) {
            return icons[index];
        }

        @Override
        public int getCount() {
            return titles.length;
        }

    }

    /**
     * 个人综合排行
     *
     */
    class RankAsyncTask extends AsyncTask<Void, Void, AVException> {

        /**
         * Written in doInBackground and read in onPostExecute on the UI thread, with AsyncTask
         * providing that ordering.
         */
        private float rank = 0.0f;
        private float rate = 0.0f;

        @Override
        protected AVException doInBackground(Void... voids) {
            try {
                // 取当前用户名次
                AVQuery<User> query = AVUser.getQuery(User.class);
                // The total has to be counted before the score filter is added, because the same
                // query object is reused for the second count.
                float all = query.count();

                query.whereGreaterThan("score", User.getCurrentUser().getScore());
                float higherCount = query.count();
                // With 200 users and 9 scoring higher, rank is 10 and rate is (200 - 10) / 200 *
                // 100 = 95; a total of 0 gives NaN, which the int cast later turns into 0.
                rank = higherCount + 1;
                rate = ((all - rank) / all) * 100;

                return null;
            } catch (AVException e){
                // The failure is returned instead of thrown, so onPostExecute can report it
                // through UI.error.
                return e;
            }
        }

        @Override
        protected void onPostExecute(AVException e) {
            // The user may have left the screen while the counts ran.
            if (getActivity() == null) {
                return;
            }
            // On error the ranking keeps the 0 and 0% set in initData.
            if(UI.error(getActivity(), e)){
                //update ui when error
            }else {
                //update ui
                setMyRanking((int)rank, (int)rate);
            }
        }

    }

}
