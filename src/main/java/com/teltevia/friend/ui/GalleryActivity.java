/*
 * Shows a swipeable full-screen gallery of image URLs passed in the intent, starting at a given
 * index. The activity reads the URL array, the start position and a secret from the extras, hands
 * them to a fragment pager adapter, and links a line indicator to the pager. Each page is a
 * fragment that receives its URL and the secret through its arguments. It sets up the image loader
 * with a downloader built from that secret, then shows the image in a zoomable view, with a
 * progress bar during loading.
 */
package com.teltevia.friend.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.teltevia.friend.R;
import com.teltevia.friend.ui.view.ViewPagerFixed;
import com.teltevia.friend.utils.EMImageDownloader;
import com.teltevia.friend.utils.UI;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.viewpagerindicator.LinePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class GalleryActivity extends BaseActivity {
	private final static String TAG = GalleryActivity.class.getSimpleName();
	private ViewPagerFixed pager;
	private PageIndicator indicator;
	private GalleryAdapter adapter;
	private List<String> photos = new ArrayList<String>();
	private int position = 0;
	private String secret;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			// Translucent status and navigation bars exist from KitKat on; any exception while
			// setting them is caught, and the activity goes on with normal bars.
			if ( android.os.Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.KITKAT) {
					getWindow().setFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS , 
											 WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS );
					getWindow().setFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION  , 
											 WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION  );
			} 
		}
		catch ( Exception e){}

		setContentView(R.layout.activity_gallery);

		initView();
		initData();
	}

	private void initView() {
		// If the extras are missing or malformed, the exception is caught and the gallery keeps
		// whatever was read before it. That can mean no photos, position 0 and a null secret.
		try {
			photos.addAll(Arrays.asList(getIntent().getExtras().getStringArray(
					UI.EXTRA_OBJ1)));
			position = getExtraObj2(Integer.class);
			secret = getIntent().getExtras().getString("secret");
		} catch (Exception e) {
		}
		pager = (ViewPagerFixed) findViewById(R.id.pager);
		adapter = new GalleryAdapter(getSupportFragmentManager(), photos,
				secret);
		pager.setAdapter(adapter);

		indicator = (LinePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		// Set after the adapter and indicator are attached, so the pager opens on the requested
		// page.
		pager.setCurrentItem(position);
	}

	private void initData() {

	}

	/**
	 * Every page shares one secret, and the page at each index is built from the photo at that
	 * index in the list.
	 */
	public static class GalleryAdapter extends FragmentPagerAdapter {
		private List<String> photos;
		private String secret;

		public GalleryAdapter(FragmentManager fm) {
			super(fm);
		}

		public GalleryAdapter(FragmentManager fm, List<String> photos,
				String secret) {
			super(fm);
			this.photos = photos;
			this.secret = secret;
		}

		@Override
		public Fragment getItem(int position) {
			return GalleryFragment.newInstance(photos.get(position), secret);
		}

		@Override
		public int getCount() {
			return photos.size();
		}
	}

	public static class GalleryFragment extends Fragment {

		private String imageUrl;
		private String secret;

		public static GalleryFragment newInstance(String imageUrl, String secret) {
			GalleryFragment f = new GalleryFragment();
			// Kept in the arguments, which a fragment recreated after a rotation or a restore gets
			// back.
			Bundle args = new Bundle();
			args.putString("image_url", imageUrl);
			args.putString("secret", secret);
			f.setArguments(args);
			return f;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			imageUrl = getArguments().getString("image_url");
			secret = getArguments().getString("secret");
			// Inflated without a parent because the pager adds the returned view to its container
			// itself.
			View view = LayoutInflater.from(container.getContext()).inflate(
					R.layout.activity_gallery_item, null);
			PhotoView image = (PhotoView) view.findViewById(R.id.photo_view);

			final ProgressBar progress = (ProgressBar) view
					.findViewById(R.id.progress);

			// Placeholders cover loading, failure and an empty URI, and disk caching lets a
			// revisited page load from the cache.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.image_download_empty)
					.showImageOnFail(R.drawable.image_download_failure)
					.showImageForEmptyUri(R.drawable.image_download_failure)
					// The loader is set up once for the app, so the secret goes with each load.
					.extraForDownloader(secret)
					.cacheOnDisk(true).build();

			// EMImageDownloader is built from the same secret, and these options become the
			// loader's defaults.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					getActivity())
					.imageDownloader(
							new EMImageDownloader(getActivity(), secret))
					.defaultDisplayImageOptions(options).build();
			ImageLoader.getInstance().init(config);
			ImageLoader.getInstance().displayImage(imageUrl, image, options,
					new ImageLoadingListener() {

						// The bar shows when a load starts and hides when the load fails,
						// completes or is cancelled.
						@Override
						public void onLoadingStarted(String imageUri, View loadingView) {
							progress.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View loadingView,
								FailReason failReason) {
							progress.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View loadingView,
								Bitmap loadedImage) {
							progress.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View loadingView) {
							progress.setVisibility(View.GONE);
						}
					}, new ImageLoadingProgressListener() {

						@Override
						public void onProgressUpdate(String imageUri, View loadingView,
								int current, int total) {
							// Max is reset on each update to the reported total; e.g. current 512
							// of total 2048 fills a quarter of the bar.
							progress.setMax(total);
							progress.setProgress(current);
						}

					});
			return view;
		}
	}
}
