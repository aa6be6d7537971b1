/*
 * Fetches the current user's suggestion rows from the cloud, keeps them in suggestList, and shows
 * them one at a time on a card with like and dislike buttons. onResume calls restartLoad, which
 * clears state and runs SuggestAsyncTask; its onPostExecute fills suggestList and calls
 * nextSuggest. nextSuggest loads the head's face image, and only when that load completes does it
 * fill the card, set suggest and remove that row from the list. A like or dislike click acts on
 * suggest, and its server callback calls nextSuggest again, so each answered suggestion advances
 * the card; while a face is loading suggest is null, and clicks only show a wait toast.
 */
package com.teltevia.friend.ui;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.SaveCallback;
import com.teltevia.friend.R;
import com.teltevia.friend.model.Like;
import com.teltevia.friend.model.Suggest;
import com.teltevia.friend.model.User;
import com.teltevia.friend.utils.SmartBarUtils;
import com.teltevia.friend.utils.UI;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows one suggested user at a time. The head of suggestList becomes the current suggestion, and
 * is removed from the list, only once its face image has loaded.
 */
public class HomeFriendSuggestFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * LOG
	 */
	private final String TAG = "HomeSuggestFragment";

	/**
	 * UI
	 */
	private ViewSwitcher switcher;
	private Button like;
	private Button dislike;
	private LinearLayout loading;
	private LinearLayout fail;
	private Button retry;
	private RelativeLayout person;
	private Button check_ilike;
	private ImageView bigFace;
	private ImageView sex;
	private TextView name;
	private TextView age;
	private TextView city;
	private TextView job;
	private TextView company;
	private TextView likeHim;
	/**
	 * DATA
	 */
	private List<Suggest> suggestList = new ArrayList<>();
	/**
	 * The suggestion on the card. It is null from restartLoad, and from the start of nextSuggest
	 * until its face image completes; onClick and the face tap do nothing useful while it is null.
	 */
	private Suggest suggest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_home_friend_suggest,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Views are looked up here because getView returns the inflated layout only after
		// onCreateView has run.
		initView();
	}

	private void initView() {
		View view = getView();
		switcher = (ViewSwitcher) view.findViewById(R.id.switcher);
		like = (Button) view.findViewById(R.id.like);
		dislike = (Button) view.findViewById(R.id.dislike);
		loading = (LinearLayout) view.findViewById(R.id.loading);
		fail = (LinearLayout) view.findViewById(R.id.fail);
		retry = (Button) view.findViewById(R.id.retry);
		person = (RelativeLayout) view.findViewById(R.id.person);
		check_ilike = (Button) view.findViewById(R.id.check_ilike);
		bigFace = (ImageView) view.findViewById(R.id.big_face);
		sex = (ImageView) view.findViewById(R.id.sex);
		name = (TextView) view.findViewById(R.id.name);
		age = (TextView) view.findViewById(R.id.age);
		city = (TextView) view.findViewById(R.id.city);
		job = (TextView) view.findViewById(R.id.job);
		company = (TextView) view.findViewById(R.id.company);
		likeHim = (TextView) view.findViewById(R.id.like_him);

		like.setOnClickListener(this);
		dislike.setOnClickListener(this);
		// Switches the parent fragment's child pages to the list of users this user likes: every
		// child is hidden, and a HomeFriendLikeFragment whose isILike returns true is shown again.
		check_ilike.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<Fragment> fragmentList = getParentFragment()
						.getChildFragmentManager().getFragments();
				for (Fragment fragment : fragmentList) {
					getParentFragment().getChildFragmentManager()
							.beginTransaction().hide(fragment)
							.commitAllowingStateLoss();

					try {
						// Children that are not a HomeFriendLikeFragment fail this cast; the catch
						// below skips them, and they stay hidden.
						HomeFriendLikeFragment homeFriendILikeFragment = (HomeFriendLikeFragment) fragment;
						if (homeFriendILikeFragment.isILike()) {
							getParentFragment().getChildFragmentManager()
									.beginTransaction().show(fragment)
									.commitAllowingStateLoss();

							// Tab index 2 of the support action bar is selected only when
							// SmartBarUtils reports no SmartBar.
							if (!SmartBarUtils.hasSmartBar()) {
								((ActionBarActivity) getActivity())
										.getSupportActionBar()
										.setSelectedNavigationItem(2);
							}
						}
					} catch (Exception e) {
						// do nothing
					}
				}
			}
		});
		retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				restartLoad();
			}
		});
		bigFace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (suggest != null && suggest.getSuggestUser() != null) {
					UI.startProfileCard(getActivity(),
							suggest.getSuggestUser());
				}
			}
		});
	}

	/**
	 * Clearing suggest first means no stale card can be liked or disliked while the new query
	 * runs.
	 */
	public void restartLoad() {
		suggest = null;
		suggestList.clear();
		new SuggestAsyncTask().execute();
	}

	/**
	 * Moves the card to the head of suggestList. An empty list shows switcher child 1; a null head
	 * shows the fail panel; otherwise the face is requested and the image listener fills the card.
	 */
	private void nextSuggest() {
		// 不缓存, 切换图片
		final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(null).showImageForEmptyUri(null)
				.showImageOnFail(null).cacheInMemory(false)
				.cacheOnDisk(false).build();

		try {
			suggest = null;
			suggest = suggestList.get(0);
			if (suggest == null) {
				throw new NullPointerException("当前推荐用户为空");
			}
		} catch (final IndexOutOfBoundsException e) {
			// Child 1 is the same view onPostExecute shows for an empty result, so running out of
			// suggestions looks like having none.
			switcher.setDisplayedChild(1);
			return;
		} catch (NullPointerException e) {
			loading.setVisibility(View.GONE);
			fail.setVisibility(View.VISIBLE);
			return;
		}

		final Suggest shown = suggest;
		// Like and dislike act on the suggestion on screen, so the head becomes the current one
		// only once its face has loaded.
		suggest = null;
		final User user = shown.getSuggestUser();
		String faceUrl = shown.getSuggestUser().getFaceUrl();

		// Fallback size in pixels when the display height can't be read; on a screen 1920 pixels
		// high the face is requested at 1920 by 1920.
		int faceSize = 1280;
		try {
			faceSize = getActivity().getWindowManager().getDefaultDisplay()
					.getHeight();
		} catch (Exception e) {
			/** don't care **/
		}
		try {
			// If the sized URL can't be built, the plain face URL is used.
			faceUrl = shown.getSuggestUser().getFaceUrl(faceSize, faceSize);
		} catch (Exception e) {
			faceUrl = shown.getSuggestUser().getFaceUrl();
		}

		// Memory and disk caching are both off in displayOptions, so each face is fetched afresh
		// from faceUrl.
		ImageLoader.getInstance().displayImage(faceUrl, bigFace,
				displayOptions, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						// do nothing
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {

						// After a failed load suggest stays null and the row stays at index 0; the
						// fail panel's retry button reloads the whole list.
						loading.setVisibility(View.GONE);
						fail.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						// The face may land after the user has left the screen.
						if (getActivity() == null) {
							return;
						}

						// Fields come from user, captured before the load began, because suggest
						// is still null at this point.
						sex.setImageResource(user.getSex() == User.Sex.Female ? R.drawable.icn_recomend_female_05
								: R.drawable.icn_recomend_male_05);
						name.setText(user.getName());
						age.setText(getActivity().getString(R.string.age_text,
								user.getAge()));
						city.setText(user.getCity());
						job.setText(user.getJob());
						company.setText(user.getCompany());
						likeHim.setText(getActivity().getString(
								R.string.like_him, user.getLikeCount()));

						loading.setVisibility(View.GONE);
						fail.setVisibility(View.GONE);

						person.setVisibility(View.VISIBLE);
						// From here like, dislike and the face tap act on this suggestion.
						suggest = shown;
						try {
							// The shown suggestion is removed only after a successful load; after a
							// failed or cancelled load it stays at index 0. It is found by id, as a
							// reload since it was shown holds other copies of the same rows.
							for (int i = 0; i < suggestList.size(); i++) {
								if (suggestList.get(i).getObjectId().equals(shown.getObjectId())) {
									suggestList.remove(i);
									break;
								}
							}
						} catch (Exception e) {
							// do nothing
						}

					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						// After a cancel suggest stays null and neither panel is shown, so clicks
						// keep showing the wait toast until another load.
						loading.setVisibility(View.GONE);
						fail.setVisibility(View.GONE);
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();

		// Every return to this screen refetches the list and drops the card on screen.
		restartLoad();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		// Null while the first or next face is still loading.
		if (suggest == null) {
			UI.makeToast(getActivity(), R.string.crop__wait);
		} else {

			// The loading panel stays up until the image listener in nextSuggest or the error
			// branch below hides it.
			loading.setVisibility(View.VISIBLE);

			if (v.getId() == R.id.like) {
				Like iLike = new Like(User.getCurrentUser(),
						suggest.getSuggestUser());
				iLike.saveInBackground(new SaveCallback() {
					@Override
					public void done(AVException e) {
						// A duplicate-value error means a like row for this pair already exists,
						// so it counts as success and the card advances.
						if (e != null && e.getCode() == AVException.DUPLICATE_VALUE) {
							nextSuggest();
						} else {
							// When UI.error reports an error the card stays put and only the
							// loading panel is hidden.
							if (!UI.error(getActivity(), e)) {
								nextSuggest();
							} else {
								loading.setVisibility(View.GONE);
							}
						}

					}
				});
			}
			if (v.getId() == R.id.dislike) {
				Map<String, String> params = new HashMap<>();
				// The dislike cloud function receives the suggested user's objectId, not the id of
				// the suggestion row.
				params.put("objectId", suggest.getSuggestUser().getObjectId());
				AVCloud.callFunctionInBackground("dislike", params,
						new FunctionCallback<Object>() {
							@Override
							public void done(Object o, AVException e) {
								if (!UI.error(getActivity(), e)) {
									nextSuggest();
								} else {
									loading.setVisibility(View.GONE);
								}

							}
						});
			}

		}
	}

	public class SuggestAsyncTask extends
			AsyncTask<Void, Void, List<Suggest>> {

		/**
		 * Set on the background thread when the query throws, and read in onPostExecute on the UI
		 * thread.
		 */
		private AVException avException;

		@Override
		protected void onPreExecute() {
			loading.setVisibility(View.VISIBLE);
			fail.setVisibility(View.GONE);
		}

		@Override
		protected List<Suggest> doInBackground(Void... params) {

			try {
				AVQuery<Suggest> query = AVObject.getQuery(Suggest.class);
				query.whereEqualTo("user", User.getCurrentUser());
				// include makes the query return each row's suggested user object as well, so
				// getSuggestUser has its fields without another fetch.
				query.orderByAscending("suggest_user");
				query.include("suggest_user");
				List<Suggest> suggestList = query.find();

				// A null result becomes an empty list, which onPostExecute shows as the empty
				// view.
				if (suggestList == null) {
					suggestList = new ArrayList<>();
				}
				return suggestList;
			} catch (AVException e) {
				avException = e;
			}

			// Null is returned only after a caught AVException, in which case avException is set.
			return null;
		}

		@Override
		protected void onPostExecute(List<Suggest> result) {
			if (!UI.error(getActivity(), avException)) {
				if (result.size() == 0) {
					switcher.setDisplayedChild(1);
				} else {
					// The list is replaced, not appended to, so repeated loads don't pile up
					// copies of the same rows.
					suggestList.clear();
					suggestList.addAll(result);
					switcher.setDisplayedChild(0);
					nextSuggest();
				}
			} else {
				// On error the card side is shown with the fail panel, whose retry button calls
				// restartLoad.
				switcher.setDisplayedChild(0);
				loading.setVisibility(View.GONE);
				fail.setVisibility(View.VISIBLE);
			}
		}
	}

}
