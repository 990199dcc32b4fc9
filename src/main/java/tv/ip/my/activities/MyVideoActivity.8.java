package tv.ip.my.activities;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import java.util.List;

import tv.ip.my.R;
import tv.ip.my.cloudStream.CloudStreamController;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.IClsEvents;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.fragments.AVSettingsFragment;
import tv.ip.my.fragments.ChangeBannerFragment;
import tv.ip.my.fragments.ChangeWelcomeMessageFragment;
import tv.ip.my.fragments.ChannelBanUserListFragment;
import tv.ip.my.fragments.ChannelEventSetupFragment;
import tv.ip.my.fragments.PhoneStatePermissionFragment;
import tv.ip.my.fragments.PrivateMessageFragment;
import tv.ip.my.fragments.ProfileFragment;
import tv.ip.my.fragments.SelectChannelActivityPeriodFragment;
import tv.ip.my.fragments.TimePickerFragment;
import tv.ip.my.fragments.VideoFragment;
import tv.ip.my.model.ChannelUser;
import tv.ip.my.model.MyUser;
import tv.ip.my.quiz.PollController;
import tv.ip.my.quiz.QuizController;

public class MyVideoActivity extends MyBaseActivity
		implements SensorEventListener, IClsEvents, CloudStreamController.ClsPlayerEvents, VideoActivityInterface, QuizController.QuizListener,  PollController.PollListener, PhoneStatePermissionFragment.PhoneStatePermissionListener {

	private CloudStreamController mClsCtrl;
	private List<ChannelUser> mUserList, mMediaUserList, mMediaRequestList;
	private VideoFragment videoFragment;
	private ChannelConferenceInterface conferenceFragment;
	private ChannelAudienceInterface channelBanUserList;
	private PrivateMessageFragment privateMessageFragment;
	private ChannelChatInterface chatFragment;
	private ChannelUser currentMediaUser;
	private int mCurrentMediaId;

	private boolean notificationStarted;
	private NotificationCompat.Builder mNotificationBuilder;
	@Nullable private NotificationManager mNotificationManager;
	private String mLastProfileViewedNick;

	private String mChannelTopic;
	private ImageButton btnFollow;

	private boolean isDisplayingQuizView;

	@Override
	public void showExpiredMatch() {
		// Checked here and again inside the Runnable, because the activity can start finishing
		// before the posted Runnable runs.
		if(isFinishing())
			return;

		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if(isFinishing())
					return;

				AlertDialog.Builder builder = new AlertDialog.Builder(MyVideoActivity.this, R.style.DialogTransparent);
				View view = getLayoutInflater().inflate(R.layout.fragment_poll_expired_matches, null);
				final Button button = (Button) view.findViewById(R.id.btn_close);

				builder.setView(view);
				builder.setCancelable(false);

				// If showing the dialog throws, no close listener is attached and
				// isDisplayingQuizView stays false. The portrait lock and keyboard closing below
				// still run.
				try {
					final AlertDialog dialog = builder.show();

					isDisplayingQuizView = true;

					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							isDisplayingQuizView = false;
							// This undoes the portrait lock set below. TV devices are never
							// reoriented, neither here nor there.
							if(!mAppController.getAppSettings().isTv())
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
							dialog.dismiss();
						}
					});
				}catch (Exception e) {}

				// The screen is held in portrait while the dialog is up and released only by its
				// close button.
				if(!mAppController.getAppSettings().isTv())
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

				if (chatFragment != null) chatFragment.closeKeyboard();
				if (privateMessageFragment != null) privateMessageFragment.closeKeyboard();
			}
		});
	}

	@Override
	public void onProfileClose() {
		super.onProfileClose();

		// The profile is reread from the database so that edits made in the profile screen reach
		// the lists. This needs showProfile to have set mLastProfileViewedNick, and the database
		// must return a user for it, since getNick is called on the result without a check.
		MyUser user = MyDatabaseHelper.getInstance().getUser(mLastProfileViewedNick);

		ChannelUser u = findUserByNick(user.getNick(), mUserList);
		if (u != null) {
			u.setAvatarId(user.getAvatarId());
			u.setName(user.getName());
			if (conferenceFragment != null) {
				conferenceFragment.updateUserView(mMediaUserList,mMediaRequestList,mUserList);
			}
		}

		// A nick can be in both the audience list and the media list. Each match is updated, and
		// the view is refreshed once per match.
		u = findUserByNick(user.getNick(), mMediaUserList);
		if (u != null) {
			u.setAvatarId(user.getAvatarId());
			u.setName(user.getName());
			if (conferenceFragment != null) {
				conferenceFragment.updateUserView(mMediaUserList,mMediaRequestList,mUserList);
			}
		}


		// The follow button's tint is refreshed only when the closed profile belongs to the
		// channel owner.
		if(mAppController.getChannelOwnerNick() != null && mLastProfileViewedNick.equalsIgnoreCase(mAppController.getChannelOwnerNick())) {
			final MyUser myUser = MyDatabaseHelper.getInstance().getUser(mAppController.getChannelOwnerNick());

			if(myUser != null && myUser.isFollowing())
				btnFollow.setColorFilter(AppController.getColor(MyVideoActivity.this,R.color.accentColor));
			else
				btnFollow.setColorFilter(AppController.getColor(MyVideoActivity.this,R.color.white));
		}
	}

	/**
	 * Copies the IRM flag and avatar onto the first media user whose nick matches, ignoring case.
	 * A null user, or one with a null or empty nickname, changes nothing. The channel owner
	 * becomes currentMediaUser only when no media user is set yet.
	 */
	private void updateMediaUserDetails(ChannelUser user) {

		if (user == null || user.getNickname() == null || user.getNickname().isEmpty())
			return;

		for (ChannelUser j : mMediaUserList) {
			if (user.getNickname().equalsIgnoreCase(j.getNickname())) {
				j.setIrmUser(user.isIrmUser());
				j.setAvatarId(user.getAvatarId());

				if (conferenceFragment != null) {
					conferenceFragment.updateUserView(mMediaUserList,mMediaRequestList,mUserList);
				}
				break;
			}
		}

		String ownerNick = mAppController.getChannelOwnerNick();
		if (ownerNick != null && user.getNickname().equalsIgnoreCase(ownerNick) && currentMediaUser == null) {
			currentMediaUser = user;
		}
	}

	@Override
	public void setMediaIdRx(int mediaId) {

		if (AppController.DEBUG) Log.d("MyVideoActivity", "onMessageMediaIdRx - mediaId: " + mediaId);

		// The second argument is true only when mediaId is 0.
		videoFragment.selectMedia((long) mediaId, (mediaId == 0));

		updateMediaUsersView(mediaId);
	}

	/**
	 * Stores the new id and marks the local preview as selected only for -1. When no user owns the
	 * id, currentMediaUser keeps its previous value.
	 */
	private void updateMediaUsersView(int newMediaId) {
		mCurrentMediaId = newMediaId;

		// -1 marks the local camera preview
		if (mCurrentMediaId == -1)
			setSelectedMyCamPreview(true);
		else
			setSelectedMyCamPreview(false);

		if (conferenceFragment != null)
			conferenceFragment.updateUserView(mMediaUserList,mMediaRequestList,mUserList);

		/*
			Update currentMediaUser with ChannelUser.
			It will hold media owner details like avatarID and irmUser status
		 */
		ChannelUser u = findUserByMediaId(newMediaId);
		if (u != null) {
			if (AppController.DEBUG) Log.d("MyVideoActivity", "onMessageMediaIdRx - u.getNickname: " + u.getNickname());
			if (AppController.DEBUG) Log.d("MyVideoActivity", "onMessageMediaIdRx - u.getMediaId: " + u.getMediaId());

			currentMediaUser = u;

			// Personal channels show the media owner's avatar
			if(mAppController.isPersonal())
				changeBitmap(Uri.parse(AppController.getInstance().getAppSettings().getUserAvatarThumbUri(u.getNickname())));
		}
	}




	/**
	 * Registers the notification channel on Android O and later. Its id must match the one passed
	 * to the builder in showNotification. Registering an existing channel again with the same
	 * values does nothing, so repeat calls are harmless.
	 */
	private void setupNotifications() {
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			String name = getString(R.string.inside_channel_notification_channel);

			NotificationChannel mChannel = new NotificationChannel("inside_channel_notification_channel", name, NotificationManager.IMPORTANCE_LOW);

			if (mNotificationManager != null) {
				mNotificationManager.createNotificationChannel(mChannel);
			}
		}
	}

	private void showNotification() {

		try {

			notificationStarted = true;

			// Both PendingIntents use request code 10 and the same target. They stay separate only
			// because the close intent carries the "close" action, which makes the two intents
			// differ.
			PendingIntent pendingIntent = PendingIntent.getActivity(
					this, 10, new Intent(this, MyVideoActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
					, 0);

			PendingIntent pIntentClose = PendingIntent.getActivity(
					this, 10,
					new Intent(this, MyVideoActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).setAction("close"),
					0);


			// Uses the channel name when the topic is null or empty.
			String s = String.format("%s",mChannelTopic == null || mChannelTopic.isEmpty() ? mAppController.getChannel() : mChannelTopic);

			mNotificationBuilder = new NotificationCompat.Builder(this, "inside_channel_notification_channel");
			mNotificationBuilder
					.setSmallIcon(R.drawable.ic_logo_white_36dp)
					.setColor(AppController.getColor(this, R.color.mainColor))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
					.setPriority(NotificationCompat.PRIORITY_LOW)
					.setWhen(AppController.getInstance().getCurrentTimeMillis())
					.setContentIntent(pendingIntent)
					.setTicker(s)
					.setContentText(s)
					.setOngoing(true);

			mNotificationBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.menu_exit_live_stream), pIntentClose);

			// The second word of the title depends on the bot-stopped state only for the user's
			// own channel or a call. Everyone else always gets the first text.
			if (mAppController.isMyChannelOrCall()) {

				String text = !mClsCtrl.isCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_STOPPED) ? "Assistindo" : "Transmitindo";

				mNotificationBuilder.setContentTitle(String.format("%s - %s", getText(R.string.app_name), text));
			} else {
				String text = "Assistindo";
				mNotificationBuilder.setContentTitle(String.format("%s - %s", getText(R.string.app_name), text));
			}

			if (mNotificationManager != null) {
				// The id is the enum ordinal, so reordering NotificationId changes it.
				// hideNotification must use the same id to replace or cancel this notification.
				mNotificationManager.notify(AppController.NotificationId.TRANSMISSION.ordinal(), mNotificationBuilder.build());
			}

		}catch (Exception e) {}
	}

	private void hideNotification() {

		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}

		try {
			// On O and later the notification is swapped for the main one under the same id
			// instead of being cancelled.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				mNotificationManager.notify(AppController.NotificationId.TRANSMISSION.ordinal(), AppController.getMainNotification(this));
			} else {
				mNotificationManager.cancel(AppController.NotificationId.TRANSMISSION.ordinal());
			}
		} catch (Exception ignored){}
	}


	@Override
	public void requestKick(String nick, String actionReason) {

		// The local list changes only when the kick request succeeds. It is re-sorted before the
		// view is refreshed.
		if(mAppController.requestKick(nick, actionReason)) {
			removeUserFromList(nick, mUserList);
			sortUserList();

			if (conferenceFragment != null) {
				conferenceFragment.updateUserView(mMediaUserList,mMediaRequestList,mUserList);
			}
		}
	}

	@Override
	public void showProfile(String userNick) {
		showProfile(userNick, false);
	}

	public void showProfile(String userNick, boolean isReadOnly) {

		// The top back-stack entry is popped only when channelBanUserList is null. Otherwise the
		// profile opens above whatever is already shown.
		if(channelBanUserList == null)
			if(getSupportFragmentManager().getBackStackEntryCount() > 0)
				getSupportFragmentManager().popBackStack();

		mLastProfileViewedNick = userNick;

		// Forced to read-only when mobile is disabled for the channel and the user is not an
		// operator, whatever the caller asked for.
		if(!mAppController.getChannelData().isMobileEnabled() && !mAppController.isIAmOperator())
			isReadOnly = true;

		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.root, ProfileFragment.newInstance(userNick.toLowerCase(), isReadOnly))
				.addToBackStack("profile_fragment")
				.commit();

		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromInputMethod(getWindow().getDecorView().getRootView().getWindowToken(), 0);

	}


	@Override
	public void showSelectActivityPeriodFragment() {
		if(isFinishing())
			return;

		// popBackStack removes only the top entry, so opening one of these panels replaces at most
		// one open panel instead of stacking it.
		if(getSupportFragmentManager().getBackStackEntryCount() > 0)
			getSupportFragmentManager().popBackStack();

		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.root, SelectChannelActivityPeriodFragment.newInstance())
				.addToBackStack("select_activity_period_fragment")
				.commit();

		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromInputMethod(getWindow().getDecorView().getRootView().getWindowToken(), 0);
	}

	@Override
	public void showWelcomeMessageSetupFragment() {
		if(isFinishing())
			return;

		if(getSupportFragmentManager().getBackStackEntryCount() > 0)
			getSupportFragmentManager().popBackStack();

		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.root, ChangeWelcomeMessageFragment.newInstance())
				.addToBackStack("change_welcome_message_fragment")
				.commit();

		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromInputMethod(getWindow().getDecorView().getRootView().getWindowToken(), 0);

	}

	@Override
	public void showBannerSetupFragment() {
		if(isFinishing())
			return;

		if(getSupportFragmentManager().getBackStackEntryCount() > 0)
			getSupportFragmentManager().popBackStack();

		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.root, ChangeBannerFragment.newInstance())
				.addToBackStack("change_banner_fragment")
				.commit();

		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromInputMethod(getWindow().getDecorView().getRootView().getWindowToken(), 0);

	}

	@Override
	public void showBanListFragment() {
		if(isFinishing())
			return;

		if(getSupportFragmentManager().getBackStackEntryCount() > 0)
			getSupportFragmentManager().popBackStack();

		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.root, ChannelBanUserListFragment.newInstance())
				.addToBackStack("channel_ban_list_fragment")
				.commit();

		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromInputMethod(getWindow().getDecorView().getRootView().getWindowToken(), 0);

	}




	@Override
	public void showChannelEventSetupFragment() {
		if(isFinishing())
			return;

		if(getSupportFragmentManager().getBackStackEntryCount() > 0)
			getSupportFragmentManager().popBackStack();

		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.root, ChannelEventSetupFragment.newInstance())
				.addToBackStack("channel_event_setup_fragment")
				.commit();

		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromInputMethod(getWindow().getDecorView().getRootView().getWindowToken(), 0);

	}
@Override
	public void showAVSettings() {

		// Unlike the panels above, this method and showDatePicker skip the isFinishing check and
		// catch transaction failures instead. The keyboard is hidden either way.
		try {
			if(getSupportFragmentManager().getBackStackEntryCount() > 0)
				getSupportFragmentManager().popBackStack();

			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.root, AVSettingsFragment.newInstance())
					.addToBackStack("av_settings_fragment")
					.commit();

		}catch (Exception e) {
			e.printStackTrace();
		}

		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromInputMethod(getWindow().getDecorView().getRootView().getWindowToken(), 0);

	}
@Override
	public void showDatePicker() {
		try {
			if(getSupportFragmentManager().getBackStackEntryCount() > 0)
				getSupportFragmentManager().popBackStack();

			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.root, TimePickerFragment.newInstance())
					.addToBackStack("time_picker_fragment")
					.commit();

		}catch (Exception e) {
			e.printStackTrace();
		}

		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromInputMethod(getWindow().getDecorView().getRootView().getWindowToken(), 0);

	}

}
