/*
 * Static helpers that open the app's screens, turn backend errors into short toasts, move text
 * focus, hide the soft keyboard, and start contact and photo pickers. Most screen launchers pass
 * through one private startActivity. It stores up to two values under EXTRA_OBJ1 and EXTRA_OBJ2
 * and can set intent flags, so the receiving screen must read those same keys. The picker and map
 * launchers use startActivityForResult with a RequestCode value, so the calling activity has to
 * match that code in onActivityResult. error returns whether an exception was present, so callers
 * can branch on its result.
 */
package com.teltevia.friend.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.teltevia.friend.R;
import com.teltevia.friend.model.Card;
import com.teltevia.friend.model.ChatHistory;
import com.teltevia.friend.model.Post;
import com.teltevia.friend.model.PostComment;
import com.teltevia.friend.model.Topic;
import com.teltevia.friend.model.User;
import com.teltevia.friend.model.UserFriend;
import com.teltevia.friend.model.UserMatch;
import com.teltevia.friend.ui.AboutActivity;
import com.teltevia.friend.ui.AnonymousNightChatActivity;
import com.teltevia.friend.ui.AuthorizeSNSActivity;
import com.teltevia.friend.ui.CardFriendActivity;
import com.teltevia.friend.ui.ChatActivity;
import com.teltevia.friend.ui.ChatGroupInfoActivity;
import com.teltevia.friend.ui.ChooseReferencesActivity;
import com.teltevia.friend.ui.ChooseSexActivity;
import com.teltevia.friend.ui.ChooseSingleActivity;
import com.teltevia.friend.ui.EditPasswordActivity;
import com.teltevia.friend.ui.EditProfileActivity;
import com.teltevia.friend.ui.EditTagActivity;
import com.teltevia.friend.ui.FateCardsActivity;
import com.teltevia.friend.ui.FeedbackActivity;
import com.teltevia.friend.ui.FriendEvaluateActivity;
import com.teltevia.friend.ui.GalleryActivity;
import com.teltevia.friend.ui.HomeActivity;
import com.teltevia.friend.ui.InviteActivity;
import com.teltevia.friend.ui.MapActivity;
import com.teltevia.friend.ui.MatchActivity;
import com.teltevia.friend.ui.MatchShareActivity;
import com.teltevia.friend.ui.MessageCenterActivity;
import com.teltevia.friend.ui.MySuggestPageActivity;
import com.teltevia.friend.ui.MyTopicsActivity;
import com.teltevia.friend.ui.NewPostActivity;
import com.teltevia.friend.ui.NightChatActivity;
import com.teltevia.friend.ui.NotificationSettingActivity;
import com.teltevia.friend.ui.PopularActivity;
import com.teltevia.friend.ui.ProfileCardActivity;
import com.teltevia.friend.ui.SettingActivity;
import com.teltevia.friend.ui.ShareFriendActivity;
import com.teltevia.friend.ui.SigninActivity;
import com.teltevia.friend.ui.SignupActivity;
import com.teltevia.friend.ui.SignupSuccessActivity;
import com.teltevia.friend.ui.StartActivity;
import com.teltevia.friend.ui.TopicDescActivity;
import com.teltevia.friend.ui.TopicListActivity;
import com.teltevia.friend.ui.TopicMessageActivity;
import com.teltevia.friend.ui.TopicPostDetailActivity;
import com.teltevia.friend.ui.TopicPostListActivity;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.HttpException;

public class UI {

	/**
	 * Request codes passed to startActivityForResult and handed back in the caller's
	 * onActivityResult, where they tell which launcher returned. They must stay distinct from each
	 * other and from any other codes the calling activity uses.
	 */
	public static class RequestCode {
		public static final int PICK_CONTACT = 601;
		public static final int PICK_IMAGE_ALBUM = 603;
		public static final int PICK_IMAGE_CAMERA = 602;
		public static final int CROP_IMAGE = 604;
		public static final int LOC = 605;
	}

	/**
	 * Keys for the first and second argument of every launcher that goes through the private
	 * startActivity. The extra's type follows the argument's runtime type, so a receiver must read
	 * it with the matching getter.
	 */
	public static final String EXTRA_OBJ1 = "extra_obj1";
	public static final String EXTRA_OBJ2 = "extra_obj2";
	private static final String TAG = UI.class.getSimpleName();

	/**
	 * NEW_TASK together with CLEAR_TASK drops every activity in the current task, so Home becomes
	 * the only screen and Back cannot return to the caller.
	 */
	public static void startHome(Activity activity) {
		UI.startActivity(activity, HomeActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	}

	/**
	 * The tab name goes into EXTRA_OBJ1 as a String, and no flags are set, so Home opens on top of
	 * the current stack rather than replacing it.
	 */
	public static void startHome(Activity activity, String tab) {
		UI.startActivity(activity, HomeActivity.class, tab, null);
	}

	public static void startStart(Activity activity) {
		UI.startActivity(activity, StartActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	}

	public static void startSignin(Activity activity) {
		UI.startActivity(activity, SigninActivity.class);
	}

	public static void startChooseSex(Activity activity) {
		UI.startActivity(activity, ChooseSexActivity.class);
	}

	/**
	 * The sex's value() result reaches EXTRA_OBJ1 only if its type is one the dispatcher handles;
	 * any other type is silently left out.
	 */
	public static void startChooseSingle(Activity activity, User.Sex sex) {
		UI.startActivity(activity, ChooseSingleActivity.class, sex.value(), null);
	}

	/**
	 * Sex goes into EXTRA_OBJ1 and single status into EXTRA_OBJ2, in that order, which
	 * SignupActivity must follow when reading them.
	 */
	public static void startSignup(Activity activity, User.Sex sex, User.Single single) {
		UI.startActivity(activity, SignupActivity.class, sex.value(), single.value());
	}

	public static void startSignupSuccess(Activity activity) {
		UI.startActivity(activity, SignupSuccessActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	}

	public static void startShareFriend(Activity activity) {
		UI.startActivity(activity, ShareFriendActivity.class);
	}

	public static void startMessageCenter(Activity activity) {
		UI.startActivity(activity, MessageCenterActivity.class);
	}

	/**
	 * A null which leaves EXTRA_OBJ1 unset. setFlags replaces the intent's flags, so NEW_TASK is
	 * the only flag set.
	 */
	public static void startMessageCenter(Activity activity, Integer which) {
		UI.startActivity(activity, MessageCenterActivity.class, which, null, Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	public static void startSetting(Activity activity) {
		UI.startActivity(activity, SettingActivity.class);
	}

	public static void startEditProfile(Activity activity) {
		UI.startActivity(activity, EditProfileActivity.class);
	}

	public static void startEditPassword(Activity activity) {
		UI.startActivity(activity, EditPasswordActivity.class);
	}

	public static void startFeedback(Activity activity) {
		UI.startActivity(activity, FeedbackActivity.class);
	}

	public static void startProfileCard(Activity activity, User user) {
		startProfileCard(activity, user, null);
	}

	/**
	 * A null friend leaves EXTRA_OBJ2 absent. The user is stored only if it is Parcelable or
	 * another handled type.
	 */
	public static void startProfileCard(Activity activity, User user, UserFriend friend) {
		startActivity(activity, ProfileCardActivity.class, user, friend, -1);
	}

	public static void startEditTag(Activity activity, User user) {
		startActivity(activity, EditTagActivity.class, user, null, -1);
	}

	public static void startAuthorizeSNS(Activity activity) {
		startActivity(activity, AuthorizeSNSActivity.class, null, null);
	}

	public static void startNotificationSetting(Activity activity) {
		startActivity(activity, NotificationSettingActivity.class, null, null);
	}

	public static void startAbout(Activity activity) {
		startActivity(activity, AboutActivity.class, null, null);
	}

	public static void startGallery(Activity activity, String[] urls, int index) {
		Intent intent = new Intent(activity, GalleryActivity.class);
		intent.putExtra(EXTRA_OBJ1, urls);
		intent.putExtra(EXTRA_OBJ2, index);
		activity.startActivity(intent);
	}

	/**
	 * Identical to the three-argument overload, plus a String extra under the literal key "secret"
	 * that GalleryActivity must read by that name.
	 */
	public static void startGallery(Activity activity, String[] urls, int index,String isSecret) {
		Intent intent = new Intent(activity, GalleryActivity.class);
		intent.putExtra(EXTRA_OBJ1, urls);
		intent.putExtra(EXTRA_OBJ2, index);
		intent.putExtra("secret",isSecret);
		activity.startActivity(intent);
	}

	public static void startMatch(Activity activity, User user) {
		startActivity(activity, MatchActivity.class, user, null);
	}

	public static void startChooseReferences(Activity activity, User user) {
		startActivity(activity, ChooseReferencesActivity.class, user, null);
	}

	/**
	 * The assistant always uses the fixed ASSISTANT_USERNAME as its conversation id, while any
	 * other user uses their object id. The chat kind goes into EXTRA_OBJ1 and the id into
	 * EXTRA_OBJ2.
	 */
	public static void startSingleChat(Activity activity, User user) {
		String conversationId = user.isAssistant() ? User.ASSISTANT_USERNAME : user.getObjectId();
		startActivity(activity, ChatActivity.class, ChatHistory.CHAT, conversationId, -1);
	}

	/**
	 * The given id is used as-is, so the assistant check in the User overload does not happen
	 * here.
	 */
	public static void startSingleChat(Activity activity, String userId) {
		startActivity(activity, ChatActivity.class, ChatHistory.CHAT, userId, -1);
	}

	public static void startGroupChat(Activity activity, String groupId) {
		startActivity(activity, ChatActivity.class, ChatHistory.GROUP_CHAT, groupId, -1);
	}

	public static void startInvite(Activity activity) {
		startActivity(activity, InviteActivity.class);
	}

	public static void startFriendEvaluate(Activity activity, User friend) {
		startActivity(activity, FriendEvaluateActivity.class, friend, null, -1);
	}

	public static void startCardFriend(Activity activity, Card.CardType cardType) {
		startActivity(activity, CardFriendActivity.class, cardType.value(), null, -1);
	}
	
	public static void startMatchShare(Activity activity, UserMatch userMatch) {
		startActivity(activity, MatchShareActivity.class, userMatch, null, -1);
	}

	public static void startChatGroupInfoActivity(Activity activity, String conversationId, String groupName) {
		startActivity(activity, ChatGroupInfoActivity.class, conversationId, groupName, -1);
	}

	/**
	 * Started for a result with code LOC, so the caller gets the map's answer in onActivityResult.
	 * lat, lng and address use plain key names rather than EXTRA_OBJ1 and EXTRA_OBJ2.
	 */
	public static void startMap(Activity activity, double lat, double lng, String address) {
		Intent intent = new Intent(activity, MapActivity.class);
		intent.putExtra("lat", lat);
		intent.putExtra("lng", lng);
		intent.putExtra("address", address);
		activity.startActivityForResult(intent, RequestCode.LOC);
	}
	
	/**
	 * Passing -1 for flags means no setFlags call and no extras.
	 */
	public static void startAnonymousNightChat(Activity activity) {
		startActivity(activity, AnonymousNightChatActivity.class, -1);
	}

	/**
	 * Picks the conversation id the same way as startSingleChat but opens NightChatActivity
	 * instead of ChatActivity.
	 */
	public static void startNightChat(Activity activity, User user) {
		String conversationId = user.isAssistant() ? User.ASSISTANT_USERNAME : user.getObjectId();
		startActivity(activity, NightChatActivity.class, ChatHistory.CHAT, conversationId, -1);
	}

	public static void startMySuggestPage(Activity activity) {
		UI.startActivity(activity, MySuggestPageActivity.class);
	}

	public static void startPopular(Activity activity) {
		UI.startActivity(activity, PopularActivity.class);
	}
	
	public static void startFateCards(Activity activity) {
		UI.startActivity(activity, FateCardsActivity.class);
	}
	
	public static void startTopicList(Activity activity) {
		UI.startActivity(activity, TopicListActivity.class);
	}
	
	public static void startTopicDesc(Activity activity, Topic topic) {
		UI.startActivity(activity, TopicDescActivity.class, topic, null);
	}
	
	public static void startPostList(Activity activity, Topic topic) {
		UI.startActivity(activity, TopicPostListActivity.class, topic, null);
	}

	/**
	 * The post goes into EXTRA_OBJ1 and the topic into EXTRA_OBJ2.
	 */
	public static void startPostDetail(Activity activity, Post post, Topic topic) {
		UI.startActivity(activity, TopicPostDetailActivity.class, post, topic);
	}
    
	/**
	 * Copies every entry of the given bundle into the intent unchanged and adds NEW_TASK, so the
	 * bundle's keys must already match what TopicPostDetailActivity reads.
	 */
	public static void startPostDetail(Activity activity, Bundle bundle) {
		Intent intent = new Intent(activity, TopicPostDetailActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
	
	public static void startMyTopics(Activity activity) {
		UI.startActivity(activity, MyTopicsActivity.class);
	}
	
	public static void startPostNew(Activity activity, Topic topic) {
		UI.startActivity(activity, NewPostActivity.class, topic, null);
	}
	
	/**
	 * NewPostActivity gets either a Topic or a PostComment under the same EXTRA_OBJ1 key and has
	 * to tell them apart by type.
	 */
	public static void startPostNew(Activity activity, PostComment comment) {
		UI.startActivity(activity, NewPostActivity.class, comment, null);
	}
	
	public static void startTopicMessage(Activity activity) {
		UI.startActivity(activity, TopicMessageActivity.class);
	}

	/**
	 * Returns false only for a null exception, with no toast; every non-null exception returns
	 * true. The cause is checked before the error code. For example, an AVException caused by a
	 * SocketTimeoutException shows socket_exception_error and returns true, whatever its code.
	 */
	public static boolean error(Activity activity, AVException e) {
		boolean ret;

		if(e == null) {
			ret = false;
		} else {
			ret = true;
			// This test must come before the IOException test, because SocketTimeoutException is
			// itself an IOException and would otherwise get the generic network message.
			if(e.getCause() instanceof SocketTimeoutException) {
				makeToast(activity, R.string.socket_exception_error);
			} else if((e.getCause() instanceof UnknownHostException)
			|| (e.getCause() instanceof ConnectException)
			|| (e.getCause() instanceof IOException)
			|| (e.getCause() instanceof HttpException)
			|| (e.getCause() instanceof SocketException)
			) {
				// UnknownHostException, ConnectException and SocketException are all IOExceptions,
				// so the IOException test alone would already catch them; HttpException is the one
				// case outside that family.
				makeToast(activity, R.string.network_not_connected);
			} else {
				// Reached only when the cause is null or not network-related; the server's error
				// code then picks a string resource.
				switch(e.getCode()) {
				case AVException.CONNECTION_FAILED:
					makeToast(activity, R.string.avex_CONNECTION_FAILED);
					break;
				// CACHE_MISS still makes the method return true, but no toast is shown.
				case AVException.CACHE_MISS:
					// no message for this code
					break;
				case AVException.TIMEOUT:
					makeToast(activity, R.string.avex_TIMEOUT);
					break;
				case AVException.INVALID_EMAIL_ADDRESS:
					makeToast(activity, R.string.avex_INVALID_EMAIL_ADDRESS);
					break;
				case AVException.USERNAME_MISSING:
					makeToast(activity, R.string.avex_USERNAME_MISSING);
					break;
				case AVException.PASSWORD_MISSING:
					makeToast(activity, R.string.avex_PASSWORD_MISSING);
					break;
				case AVException.USERNAME_TAKEN:
					makeToast(activity, R.string.avex_USERNAME_TAKEN);
					break;
				case AVException.EMAIL_TAKEN:
					makeToast(activity, R.string.avex_EMAIL_TAKEN);
					break;
				case AVException.EMAIL_MISSING:
					makeToast(activity, R.string.avex_EMAIL_MISSING);
					break;
				case AVException.EMAIL_NOT_FOUND:
					makeToast(activity, R.string.avex_EMAIL_NOT_FOUND);
					break;
				case AVException.USERNAME_PASSWORD_MISMATCH:
					makeToast(activity, R.string.avex_USERNAME_PASSWORD_MISMATCH);
					break;
				case AVException.USER_DOESNOT_EXIST:
					makeToast(activity, R.string.avex_USER_DOESNOT_EXIST);
					break;
				default:
					// An unlisted code shows the exception's own message text as the toast.
					ret = true;
					makeToast(activity, e.getMessage());
				}
			}
		}

		return ret;
	}

	/**
	 * Tries the types in this order: Parcelable, String, Integer, String[], Boolean. A null
	 * argument leaves its key absent, and a value of any other type, such as Long or a
	 * Serializable that is not Parcelable, is dropped without error. A flags value of -1 means
	 * setFlags is not called, so the activity's default launch behaviour applies.
	 */
	private static <T> void startActivity(Activity activity, Class<T> clazz, Object obj1, Object obj2, int flags){
		Intent intent = new Intent(activity, clazz);

		if(obj1 != null) {
			if(obj1 instanceof Parcelable) {
				intent.putExtra(EXTRA_OBJ1, (Parcelable)obj1);
			} else if(obj1 instanceof String) {
				intent.putExtra(EXTRA_OBJ1, (String)obj1);
			} else if(obj1 instanceof Integer) {
				intent.putExtra(EXTRA_OBJ1, (Integer)obj1);
			} else if(obj1 instanceof String[]) {
				intent.putExtra(EXTRA_OBJ1, (String[])obj1);
			} else if(obj1 instanceof Boolean) {
				intent.putExtra(EXTRA_OBJ1, (Boolean)obj1);
			}
		}

		if(obj2 != null) {
			if(obj2 instanceof Parcelable) {
				intent.putExtra(EXTRA_OBJ2, (Parcelable)obj2);
			} else if(obj2 instanceof String) {
				intent.putExtra(EXTRA_OBJ2, (String)obj2);
			} else if(obj2 instanceof Integer) {
				intent.putExtra(EXTRA_OBJ2, (Integer)obj2);
			} else if(obj2 instanceof String[]) {
				intent.putExtra(EXTRA_OBJ2, (String[])obj2);
			} else if(obj2 instanceof Boolean) {
				intent.putExtra(EXTRA_OBJ2, (Boolean)obj2);
			}
		}

		if(flags != -1) {
			intent.setFlags(flags);
		}

		activity.startActivity(intent);
	}

	/**
	 * Two values, no flags.
	 */
	private static <T> void startActivity(Activity activity, Class<T> clazz, Object obj1, Object obj2){
		startActivity(activity, clazz, obj1, obj2, -1);
	}

	/**
	 * Flags only, no extras.
	 */
	private static <T> void startActivity(Activity activity, Class<T> clazz, int flags){
		startActivity(activity, clazz, null, null, flags);
	}

	/**
	 * No extras and no flags.
	 */
	private static <T> void startActivity(Activity activity, Class<T> clazz){
		startActivity(activity, clazz, null, null, -1);
	}

	/**
	 * A null activity makes this a no-op instead of throwing, which lets async callbacks pass a
	 * reference that may have gone null.
	 */
	public static void makeToast(Activity activity, int resId) {
		if(activity != null) {
			Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
		}
	}

	public static void makeToast(Activity activity, String text) {
		if(activity != null) {
			Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
		}
	}

	public static void focus(EditText editText) {
		focus(editText, false);
	}

	/**
	 * The cursor is first placed at the end of the existing text. If clear is true, the text is
	 * then emptied, which leaves the cursor at position 0.
	 */
	public static void focus(EditText editText, boolean clear) {
		editText.setFocusable(true);
		editText.requestFocus();
		editText.setSelection(editText.getEditableText().length());
		if(clear) {
			editText.getEditableText().clear();
		}
	}

	/**
	 * Skips hiding only when softInputMode equals SOFT_INPUT_STATE_HIDDEN exactly. A mode that
	 * combines it with an adjust flag, such as STATE_HIDDEN|ADJUST_RESIZE, does not match, so
	 * hiding is still attempted. The focused view supplies the window token, so with no focused
	 * view nothing happens.
	 */
	public static void hideSoftInput(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (activity.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (activity.getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	public static void pickContact(Activity activity) {
		// setType narrows the picker to contacts that have phone numbers. The selection comes back
		// under PICK_CONTACT.
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
		activity.startActivityForResult(intent, RequestCode.PICK_CONTACT);
	}

	public static void pickPhotoCamera(final Activity activity, final String fileName) {
		// The photo directory is created if missing; the result of mkdirs is not checked.
		String filesDir = ImageUtils.getFilesDir(activity);
		File photoDir = new File(filesDir);
		if(!photoDir.exists()) {
			photoDir.mkdirs();
		}

		File out = new File(filesDir, fileName);
		Uri outUri = Uri.fromFile(out);

		Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
		// The camera app is told to write the full image to this file URI, so the caller should
		// read the photo from filesDir/fileName after PICK_IMAGE_CAMERA returns.
		getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
		activity.startActivityForResult(getImageByCamera, RequestCode.PICK_IMAGE_CAMERA);

	}

	public static void pickPhotoAlbum(Activity activity, final String fileName) {
		Intent getImage = new Intent(Intent.ACTION_PICK);
		getImage.setType("image/*");
		// Wraps the image pick in a chooser titled with pick_image. The chosen image's URI comes
		// back in the result intent under PICK_IMAGE_ALBUM.
		activity.startActivityForResult(Intent.createChooser(getImage, activity.getString(R.string.pick_image)), RequestCode.PICK_IMAGE_ALBUM);
	}

	/**
	 * Behaves exactly like pickPhoto.
	 */
	public static void pickFace(final Activity activity, final String fileName) {
		pickPhoto(activity, fileName);
	}

	public static void pickPhoto(final Activity activity, final String fileName) {
		// The item order sets the click indices: 0 opens the camera and 1 opens the album.
		// Reordering this array without changing onClick would swap the actions.
		CharSequence[] items = new CharSequence[] { activity.getString(R.string.pick_image_camera), activity.getString(R.string.pick_image_album)};
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.pick_image).setItems(items, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					UI.pickPhotoCamera(activity, fileName);
				} else if (which == 1) {
					UI.pickPhotoAlbum(activity, fileName);
				}
			}

		});
		builder.show();
	}

}
