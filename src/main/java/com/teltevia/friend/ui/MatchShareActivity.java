/*
 * Shows a match card with the two matched friends' faces and names plus the current user's face,
 * and shares an image of that card through SNS. initData reads the UserMatch from the intent
 * extras through getExtraObj1 and fills the card. clickShare reuses that same userMatch for its
 * link and for the server update. A successful share fetches the match again, raises its is_share
 * counter in the background and returns home at once; back also goes home.
 */
package com.teltevia.friend.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.GetCallback;
import com.teltevia.friend.R;
import com.teltevia.friend.model.User;
import com.teltevia.friend.model.UserMatch;
import com.teltevia.friend.utils.UI;
import com.makeramen.RoundedImageView;

import net.evrivio.annotation.OnClick;
import net.evrivio.annotation.ViewById;
import net.evrivio.sns.SNS;
import net.evrivio.sns.SNSCallback;
import net.evrivio.sns.SNSException;
import net.evrivio.sns.SNSFeed;
import net.evrivio.sns.SNSResponse;

/**
 * 1. 显示匹配的用户头像、名字
 * 2. 分享功能
 */
public class MatchShareActivity extends BaseActivity {
	@ViewById(R.id.couple_bg) private LinearLayout couple_bg;
	@ViewById(R.id.left_face) private RoundedImageView leftFace;
	@ViewById(R.id.right_face) private RoundedImageView rightFace;
	@ViewById(R.id.me_face) private RoundedImageView meFace;
	@ViewById(R.id.left_name) private TextView leftName;
	@ViewById(R.id.right_name) private TextView rightName;
	@ViewById(R.id.me_name) private TextView meName;
	@ViewById(R.id.view) private LinearLayout view;

	/**
	 * Set once in initData from the intent; clickShare needs its object id, so sharing only works
	 * after onCreate has run.
	 */
	private UserMatch userMatch;

	private final String TAG = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_match_share);

		initView();
		initData();
	}

	private void initView() {

	}

	private void initData() {
		userMatch = getExtraObj1(UserMatch.class);

		User.displayFace(userMatch.getFriend(), leftFace);
		User.displayFace(userMatch.getToFriend(), rightFace);
		User.displayFace(User.getCurrentUser(), meFace);
		
		
		// Each of the four checks covers one sex pair, so at most one applies; for example, friend
		// Female and toFriend Male picks couple_2_bg. If either sex is neither Male nor Female,
		// none match and the layout's own background stays.
		if(userMatch.getFriend().getSex() == User.Sex.Male && userMatch.getToFriend().getSex() == User.Sex.Female)
			couple_bg.setBackgroundResource(R.drawable.couple_bg);
		if(userMatch.getFriend().getSex() == User.Sex.Female && userMatch.getToFriend().getSex() == User.Sex.Male)
			couple_bg.setBackgroundResource(R.drawable.couple_2_bg);
		if(userMatch.getFriend().getSex() == User.Sex.Female && userMatch.getToFriend().getSex() == User.Sex.Female)
			couple_bg.setBackgroundResource(R.drawable.couple_3_bg);
		if(userMatch.getFriend().getSex() == User.Sex.Male && userMatch.getToFriend().getSex() == User.Sex.Male)
			couple_bg.setBackgroundResource(R.drawable.couple_4_bg);

		meName.setText(userMatch.getUser().getName());
		leftName.setText(userMatch.getFriend().getName());
		rightName.setText(userMatch.getToFriend().getName());
	}

	@OnClick(R.id.share)
	public void clickShare() {
		SNSFeed feed = new SNSFeed(SNSFeed.FeedType.Image);
		feed.setTitle("他们不管是在逼格或是兴趣爱好上都是绝配，求起哄求祝福！");
		
		feed.setDescription(getString(R.string.app_description));
		feed.setImage(screenShot());
		feed.setLink(String.format("http://share.example/match/%s", userMatch.getObjectId()));

		SNS.openQuick(this, feed, new SNSCallback() {
			@Override
			public void done(int resultCode, SNSResponse response, SNSException e) {
				// Only RESULT_OK is handled; any other result code leaves the user on this screen
				// with nothing recorded.
				switch (resultCode) {
				case Activity.RESULT_OK:
					// The match is fetched again by id rather than incrementing the held copy, so
					// the counter is raised on the server's current object; home starts right away
					// without waiting for the fetch or the save.
					AVQuery<UserMatch> userMatchQuery = AVObject.getQuery(UserMatch.class);
					userMatchQuery.getInBackground(userMatch.getObjectId(), new GetCallback<UserMatch>() {
						@Override
						public void done(UserMatch userMatch, AVException e) {
							if (e == null && userMatch != null) {
								userMatch.increment("is_share");
								userMatch.saveInBackground();
							}
						}
					});
					UI.startHome(MatchShareActivity.this);
					break;
				}
			}
		});
	}

	@OnClick(R.id.back)
	public void clickBack() {
		UI.startHome(this);
	}

	public Bitmap screenShot() {
		// The drawing cache is switched on and rebuilt so getDrawingCache returns a bitmap of what
		// the view shows now; it stays enabled after the call.
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		return view.getDrawingCache();
	}
}
