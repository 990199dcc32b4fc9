/*
 * Edit-profile screen that loads the stored user's nick, name, email, phone, avatar, birth date
 * and gender into its fields, then lets the user change them and send them to the server.
 * setupActivity builds the views and fills them from UserInfo. registerNickSend validates the
 * input, shows a timed progress dialog and hands the details to the registration object. The
 * answer comes back through onNickSet, which closes that dialog and then either saves the fields
 * locally and finishes with RESULT_OK or shows an alert for the error. The screen also handles a
 * location-sharing switch with a permission and system-settings flow, an avatar chooser and a
 * birth-date picker; birthDateTs, gender and the single mAlertDialog reference are shared across
 * these paths.
 */
package tv.ip.my.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.UserInfo;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.fragments.PhoneStatePermissionFragment;
import tv.ip.my.fragments.ProfileFragment;
import tv.ip.my.util.DialogInfo;
import tv.ip.my.util.NotificationParams;
import tv.ip.my.util.RegistrationActivity;
import tv.ip.my.util.TextWatcherPlus;
import tv.ip.permission.PermissionListener;

/**
 * Relies on members it does not declare here, inherited through RegistrationActivity:
 * mAppController, mAlertDialog, mProgressDialog, getRegistration() and requestPermission(). It
 * implements DialogInfoListener so progress dialogs can report their dismissal, and
 * PhoneStatePermissionListener so the phone-state fragment can report when it closes.
 */
public class ProfileActivity extends RegistrationActivity implements DialogInfo.DialogInfoListener, PhoneStatePermissionFragment.PhoneStatePermissionListener {
	private static final String TAG = "ProfileActivity";
	/**
	 * Passed to DialogInfo as the lifetime of the progress dialog for the save request, in
	 * milliseconds (10 seconds).
	 */
	private static final int MAS_SERVER_TIMEOUT_MS = 10000;
	/**
	 * Request code that onActivityResult matches to accept a new avatar file id.
	 */
	private static final int ACTION_SET_AVATAR = 1;
	/**
	 * The GENDER_* values serve both as spinner positions and as list indexes in setupActivity, so
	 * the order in which items are added must match these numbers.
	 */
	private final int GENDER_NONE = 0;
	private final int GENDER_MALE = 1;
	private final int GENDER_FEMALE = 2;
	private final int GENDER_CUSTOM = 3;
	private Toolbar mAppBar;
	private TextView mNickInput;
	private EditText mNameInput;
	private EditText mEmailInput;
	private TextView mPhoneInput;
	private SimpleDraweeView mAvatar;
	/**
	 * Holds the file id from the last avatar result, used only to build the preview URL in
	 * onActivityResult.
	 */
	private String mAvatarId = null;
	private Button btnSave;
	/**
	 * Remembers whether the password is currently shown, so the text watcher brings back the
	 * matching toggle button after typing.
	 */
	private boolean viewPassword = false;
	private AppCompatSpinner genderSpinner;
	private EditText txtGender;
	private EditText mPasswordInput;
	private ImageButton btnViewPassword, btnHidePassword;
	private SwitchCompat btnLocation;
	private Handler invitationCodeTypingTimerHandler = new Handler();
	private Runnable invitationCodeStopTypingRunnable;
	/**
	 * Gender code sent to the server: "M", "F" or the custom text. With the spinner at position 0,
	 * registerNickSend leaves it unchanged, so it keeps its previous value, which starts as empty.
	 */
	private String gender="";
	private TextView txtBirthDate;
	/**
	 * Date-picker state: 0-based month as Calendar and DatePicker use it, refreshed each time the
	 * picker opens.
	 */
	int mYear, mMonth, mDay;

	@Override
	protected boolean handleIntent() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "User Name: " + mAppController.getAppSettings().getUserInfo().getUserName());
		// Keeps the keyboard hidden when the screen opens and resizes the window when the keyboard
		// does appear.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	@Override
	public void onResume() {
		super.onResume();
		boolean hasSystemLocation;
		String userNick;
		UserInfo userInfo = mAppController.getAppSettings().getUserInfo();

		userNick = userInfo.getNick();
		// The avatar cache is cleared before the URI is set, so coming back from the crop screen
		// loads the newly uploaded image instead of the cached one.
		AppController.invalidateUserAvatarCache(userNick);
		mAvatar.setImageURI(Uri.parse(AppController.getInstance().getAppSettings().getUserAvatarFullUri(userNick)));

		// check system location enabled
		hasSystemLocation = mAppController.hasSystemLocationEnabled();
		// When location is off at the system level, the sharing flag is forced off and the switch
		// is synced from the stored value, so the screen never shows sharing as on without a
		// location provider.
		if (!hasSystemLocation) {
			mAppController.getAppSettings().getUserInfo().setIsSharingLocation(false, true);
			btnLocation.setChecked(mAppController.getAppSettings().getUserInfo().isSharingLocation());
		}
		Log.d("CALLLOG", "ProfileActivity: onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
			{
				finish();
				return true;
			}
			case R.id.btn_send:
			{
				registerNickSend();
				return true;
			}
			default:
			{
				// If we got here, the user's action was not recognized.
				// Invoke the superclass to handle it.
				return super.onOptionsItemSelected(item);
			}
		}
	}

	/**
	 * Collects the form, checks it in a fixed order and stops at the first failure with an alert,
	 * so nothing is sent. Only when every check passes does it show the progress dialog and send
	 * the request; the answer arrives later in onNickSet.
	 */
	public void registerNickSend() {
		String nick = mNickInput.getText().toString();
		String name = mNameInput.getText().toString();

		// Maps the spinner position to a gender code; for position 3 the free text is sent exactly
		// as typed.
		if(genderSpinner.getSelectedItemPosition() == GENDER_MALE){
			gender = "M";
		}else if(genderSpinner.getSelectedItemPosition() == GENDER_FEMALE){
			gender = "F";
		}else if(genderSpinner.getSelectedItemPosition() == GENDER_CUSTOM){
			gender = txtGender.getText().toString();
		}

		// validate inputs
		if (!mAppController.checkUserNameValid(name)) {
			showAlertDialog(getResources().getString(R.string.invalid_name),
					getResources().getString(R.string.invalid_name_message));
			return;
		}
		if (!mAppController.checkUserNickValid(nick)) {
			showAlertDialog(getResources().getString(R.string.invalid_nick),
					getResources().getString(R.string.invalid_nick_message));
			return;
		}
		// An empty password passes the check; a non-empty one must have at least 4 characters. For
		// example, 3 characters are rejected and 4 are accepted.
		if (mPasswordInput.getText().length() > 0){
			if (mPasswordInput.getText().length() < 4){
				showAlertDialog("", "Senha muito curta");
				return;
			}
		}
		// An empty email is allowed; any non-empty text must match the platform email pattern.
		if (mEmailInput.getText().length() > 0 && !isValidEmail(mEmailInput.getText())) {
			showAlertDialog("", "Email inv\u00e1lido");
			return;
		}
		// The dialog is shown before the request so it already exists when onNickSet dismisses it.
		// If no answer comes within 10 seconds, DialogInfo closes it with errors and
		// onDlgInfoEventDismiss shows a toast.
		showDialog(DialogInfo.DialogType.DIALOG_TYPE_MAS_REQUEST, MAS_SERVER_TIMEOUT_MS);
		UserInfo userInfo = mAppController.getAppSettings().getUserInfo();
		// Sends the typed password together with the stored device id and device password;
		// birthDateTs is 0 when no date was picked.
		getRegistration().setUserDetailsComplete(nick, name, mEmailInput.getText().toString(), mPasswordInput.getText().toString(), birthDateTs, gender, userInfo.getDeviceId(), userInfo.getDevicePassword());

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hide the soft keyboard.
		imm.hideSoftInputFromWindow(mNameInput.getWindowToken(), 0);
	}

	/**
	 * Treats the save as successful when there is no error, or when the only error is org.json
	 * failing to parse an empty body. In that case an empty server reply counts as success.
	 */
	@Override
	public void onNickSet(NotificationParams response, ResponseError error) {
		dismissProgressDialogs();

		if (error == null || (error.getMessage() != null && error.getMessage().equals("org.json.JSONException: End of input at character 0 of ")) ) {
			// successful registration
			UserInfo userInfo = mAppController.getAppSettings().getUserInfo();
			// registerUser saves only the name, email, birth date and gender into UserInfo; the
			// other arguments are not stored there.
			registerUser(mNickInput.getText().toString(), mNameInput.getText().toString(), mEmailInput.getText().toString(), userInfo.getDevicePassword(), birthDateTs, gender, userInfo.getDeviceId());
			finishProfileRegistration();
		} else {
			// A network failure is recognised only by the exception name inside the message text,
			// and shows the generic network error.
			if (error.getMessage() != null && error.getMessage().contains("UnknownHostException")) {
				showAlertDialog("", getString(R.string.networkError));
			} else {

				if (error != null && error.getResponse() != null) {
					try {
						// The error body is expected to be a JSON array of objects with "field"
						// and "cause" keys, and only entries whose field is "nick" raise an alert.
						// Each alert replaces the one before it, so the last nick entry wins. For
						// example, [{"field":"nick","cause":"duplicate"}] shows the duplicate-nick
						// dialog, while entries for other fields show nothing.
						JSONArray errors = new JSONArray(error.getResponse().toString());
						for (int i = 0; i < errors.length(); i++) {
							JSONObject e = errors.getJSONObject(i);
							if (e.getString("field").equals("nick")) {
								if (e.getString("cause").equals("duplicate")) {
									showAlertDialog(getString(R.string.nick_duplicate),
											getString(R.string.nick_duplicate_message));
								} else if (e.getString("cause").equals("invalid")) {
									showAlertDialog(getString(R.string.invalid_nick),
											getString(R.string.invalid_nick_message));
								} else {
									showAlertDialog("", getString(R.string.unknow_error_101));
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						showAlertDialog("", getString(R.string.unknow_error_102));
					}
				} else {
					showAlertDialog("", getString(R.string.unknow_error_103));
				}

			}
		}
	}

	@Override
	public void onGetUserInfo(String userName, String avatarId, String email, String nick, String phoneNumber, String birthDate, String gender, boolean isInactive, NotificationParams response, ResponseError error) {
		// Only logs the values; the form is filled from UserInfo in setupActivity, not from this
		// callback.
		Log.d(TAG, "onGetUserInfo: " + "name: " + userName + " - avatarId: " + avatarId);
	}

	@Override
	public void onGuestRegistrationCompleted(String requestId, String token, String expires, NotificationParams response, ResponseError error) {
	}
	
	/**
	 * Persists the confirmed values into UserInfo, passing true to each setter as the other
	 * setters in this class do.
	 */
	private void registerUser(String nick, String name, String email, String password, long birthDate, String gender, String deviceid) {
		mAppController.getAppSettings().getUserInfo().setUserName(name, true);
		mAppController.getAppSettings().getUserInfo().setEmail(email, true);
		mAppController.getAppSettings().getUserInfo().setBirthDate(birthDate, true);
		mAppController.getAppSettings().getUserInfo().setGender(gender, true);
	}
	
	@Override
	protected void showRegisteredScreen() {
	}

	@Override
	protected void setupActivity() {
		// Views must be looked up before the listeners that use them are attached, and before the
		// stored values are written into them further down.
		setContentView(R.layout.activity_profile);
		mAppController = AppController.getInstance();
		mAppBar = findViewById(R.id.app_bar);
		if (mAppBar != null) {
			mAppBar.setTitle(R.string.edit_profile);
			setSupportActionBar(mAppBar);
			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_main_24dp);
			}
		}

		mPhoneInput = findViewById(R.id.txt_profile_phone );

		mNickInput = findViewById(R.id.txt_profile_nickname);
		mNameInput = findViewById(R.id.txt_profile_name);
		mEmailInput = findViewById(R.id.txt_profile_email);
		mPasswordInput = findViewById(R.id.txt_profile_password);
		mAvatar = findViewById(R.id.imgAvatar);

		btnSave = findViewById(R.id.btn_save);
		txtBirthDate = findViewById(R.id.txt_profile_birth_date);

		txtBirthDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				datePicker();
			}
		});


		// Gives the password field the same font as the name field; the toggle handlers set it
		// again after each input-type change.
		mPasswordInput.setTypeface(mNameInput.getTypeface());

		ImageButton btnUpload = findViewById(R.id.btn_upload);
		btnViewPassword = findViewById(R.id.btn_view_password);
		btnHidePassword = findViewById(R.id.btn_hide_password);

		if (btnUpload != null) {
			btnUpload.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Only one alert is kept open at a time: any previous one is dismissed before
					// the chooser takes its place in mAlertDialog.
					if (mAlertDialog != null) {
						mAlertDialog.dismiss();
					}
					try {
						mAlertDialog = new AlertDialog.Builder(ProfileActivity.this)
								.setItems(new String[] {getString(R.string.select_image), getString(R.string.camera), getString(R.string.view_current_image)}, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										Intent i;
										i = new Intent(ProfileActivity.this, CropImageActivity.class);
										// The item index follows the order of the labels above: 0
										// opens the crop screen to pick an image, 1 opens it with
										// EXTRA_TAKE_PHOTO to use the camera, and 2 swaps the
										// intent for the image viewer with the current avatar URL.
										switch (which) {
											case 0:
												// select image
												startActivity(i);
												dialog.dismiss();
												break;
											case 1:
												// camera
												i.putExtra("EXTRA_TAKE_PHOTO", true);
												startActivity(i);
												dialog.dismiss();
												break;
											case 2: // view current image
												// call the image viewer
												i = new Intent(ProfileActivity.this, MyImageViewActivity.class);
												UserInfo userInfo = mAppController.getAppSettings().getUserInfo();
												i.putExtra("IMAGE_FILE_URL", AppController.getInstance().getAppSettings().getUserAvatarFullUri(userInfo.getNick()));
												startActivity(i);
												break;
										}
									}
								}).show();
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
			});
		}
		mPasswordInput.addTextChangedListener(new TextWatcherPlus() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// count is the number of characters inserted by this change. Any deletion hides
				// both toggles until the next insertion shows the one that matches viewPassword.
				if(count > 0) {
					if(viewPassword) {
						btnHidePassword.setVisibility(View.VISIBLE);
					}else {
						btnViewPassword.setVisibility(View.VISIBLE);
					}
				} else {
					btnViewPassword.setVisibility(View.GONE);
					btnHidePassword.setVisibility(View.GONE);
				}
			}
		});
		if (btnViewPassword != null) {
			btnViewPassword.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Switching to the visible-password type shows the text. The caret is moved
					// back to the end and the font is set again because changing the input type
					// resets both.
					mPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					btnViewPassword.setVisibility(View.GONE);
					btnHidePassword.setVisibility(View.VISIBLE);
					mPasswordInput.setSelection(mPasswordInput.getText().length());
					mPasswordInput.setTypeface(mNameInput.getTypeface());
					viewPassword = true;
				}
			});
		}

		if (btnHidePassword != null) {
			btnHidePassword.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Mirror of the show handler: restores the masked password type and again
					// resets the caret and font.
					mPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					btnViewPassword.setVisibility(View.VISIBLE);
					btnHidePassword.setVisibility(View.GONE);
					mPasswordInput.setSelection(mPasswordInput.getText().length());
					mPasswordInput.setTypeface(mNameInput.getTypeface());
					viewPassword = false;
				}
			});
		}

		if (btnSave != null) {
			btnSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					registerNickSend();
				}
			});
		}

		btnLocation = findViewById(R.id.btn_switch_location);
		if (btnLocation != null) {
			// The switch starts from the stored sharing flag.
			btnLocation.setChecked(mAppController.getAppSettings().getUserInfo().isSharingLocation());
			btnLocation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// isChecked already holds the new state when the click arrives. Turning it on
					// first asks for both location permissions and continues in
					// mLocationPermissionListener; turning it off goes straight to
					// onLocationClicked.
					if (btnLocation.isChecked()) {
						requestPermission(mLocationPermissionListener, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
					} else {
						onLocationClicked();
					}
				}
			});
		}

		UserInfo userInfo = mAppController.getAppSettings().getUserInfo();

		// Phone and nick are shown in TextViews, so only name, email and password can be edited
		// here.
		mPhoneInput.setText(userInfo.getQualifiedNumber());
		mAvatar.setImageURI(Uri.parse(AppController.getInstance().getAppSettings().getUserAvatarFullUri(userInfo.getNick())));
		mNickInput.setText(mAppController.getAppSettings().getUserInfo().getNick());
		mNameInput.setText(mAppController.getAppSettings().getUserInfo().getUserName());
		mEmailInput.setText(mAppController.getAppSettings().getUserInfo().getEmail());
		// A missing config value comes back as null and is treated the same as false, which shows
		// the masked placeholder hint instead of the password placeholder text.
		Boolean noAccountPassword = MyDatabaseHelper.getInstance().getConfigBooleanValue("no_account_password");
		if(noAccountPassword != null && noAccountPassword == true){
			mPasswordInput.setHint(getString(R.string.password_placeholder));
		}else {
			mPasswordInput.setHint("\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022");
		}

		// Limits the name to 40 characters while typing; checkUserNameValid still runs on save.
		mNameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});

		// Create an ArrayAdapter using the string array and a default spinner layout
		List<String> list = new ArrayList<String>();
		// list.add(index, item) needs the indexes in order 0 to 3; adding at an index past the
		// current size would throw.
		list.add(GENDER_NONE, getString(R.string.select));
		list.add(GENDER_MALE, getString(R.string.male));
		list.add(GENDER_FEMALE, getString(R.string.female));
		list.add(GENDER_CUSTOM, getString(R.string.custom));
		genderSpinner = findViewById(R.id.spinner_profile_gender);
		txtGender = findViewById(R.id.txt_profile_gender);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, list);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		if (genderSpinner != null) {
			genderSpinner.setAdapter(spinnerArrayAdapter);
			genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Position 0 falls through into the male/female case, so every position except
					// 3 hides the custom text field.
					switch (position) {
						case GENDER_NONE:
							txtGender.setVisibility(View.GONE);
						case GENDER_MALE:
						case GENDER_FEMALE:
							txtGender.setVisibility(View.GONE);
							break;
						case GENDER_CUSTOM:
							txtGender.setVisibility(View.VISIBLE);
							// Choosing "custom" shows the text field and moves focus to it so the
							// user can type at once.
							txtGender.requestFocus();
							break;
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}

		// Loads the stored birth date in epoch milliseconds; 0 means none and leaves the text
		// empty.
		birthDateTs = userInfo.getBirthDate();
		if(birthDateTs != 0) {
			setBirthDateText(birthDateTs);
		}

		// This local variable shadows the gender field, which is left unchanged here. "m" or "M"
		// selects male, "f" or "F" female, and any other non-empty value (for example "X") selects
		// custom and shows that text. setSelection also fires onItemSelected, which sets the
		// field's visibility again.
		String gender = userInfo.getGender();
		if(gender == null || gender.isEmpty()) {
			genderSpinner.setSelection(GENDER_NONE);
			} else if (gender.equalsIgnoreCase("M")) {
				genderSpinner.setSelection(GENDER_MALE);
			} else if (gender.equalsIgnoreCase("F")) {
				genderSpinner.setSelection(GENDER_FEMALE);
			} else{
			genderSpinner.setSelection(GENDER_CUSTOM);
			txtGender.setVisibility(View.VISIBLE);
			txtGender.setText(gender);
		}
	}

	private boolean isValidEmail(CharSequence target) {
		// Rejects empty input; registerNickSend only calls this for non-empty email text.
		return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	private void finishProfileRegistration() {
		// Reports success to the caller with an empty result intent before closing.
		setResult(RESULT_OK, new Intent());
		finish();
	}

	//
	// DialogInfo.DialogInfoListener methods
	//
	private void dismissProgressDialogs() {
		if (mProgressDialog != null) {
			DialogInfo.dismiss(mProgressDialog);
			mProgressDialog = null;
		}
	}

	/**
	 * Receives the progress dialog's dismissal because showDialog passes this activity as its
	 * listener.
	 */
	@Override
	public void onDlgInfoEventDismiss(DialogInfo dlgInfo, boolean withErrors) {
		// A dialog cancelled by the user or timed out, rather than closed by code, shows a server
		// error toast.
		if (withErrors) {
			Toast.makeText(this, R.string.dialog_server_error, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Replaces any progress dialog that is already showing, so at most one is held in
	 * mProgressDialog.
	 */
	private void showDialog(DialogInfo.DialogType dialogType, int timeoutMs) {
		dismissProgressDialogs();
		mProgressDialog = DialogInfo.getDialog(this, dialogType, timeoutMs);
		DialogInfo.show(mProgressDialog, this);
 	}

	private void showAlertDialog (String title, String message) {
		// Keeps at most one alert on screen; a null or empty title falls back to the app name.
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		if (title != null && !title.isEmpty()) {
			dialog.setTitle(title);
		} else {
			dialog.setTitle(getResources().getString(R.string.app_name));
		}
		dialog.setMessage(message);
		dialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				dlg.cancel();
			}
		});
		// If the alert cannot be shown, the error is logged and mAlertDialog keeps its old
		// reference.
		try {
			mAlertDialog = dialog.show();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the top back-stack entry if there is one, then adds a profile fragment for the
	 * user's own nick over R.id.root with its own back-stack entry, and closes the keyboard.
	 */
	public void showProfile() {
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
		}

		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.root,  ProfileFragment.newInstance(mAppController.getAppSettings().getUserInfo().getNick(), true))
				.addToBackStack("profile_fragment")
				.commit();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
	}

	@Override
	protected void onActivityResult(int actionCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
		// Only ACTION_SET_AVATAR is handled. It needs RESULT_OK, a non-null intent and an
		// EXTRA_FILE_ID extra; the id is turned into a full avatar URL and shown at once. Any
		// other request code is only logged.
		switch (actionCode) {
			case ACTION_SET_AVATAR:
				Log.d(TAG, "onActivityResult: ACTION_SET_AVATAR");
				if (resultCode == RESULT_OK && data != null) {
					if (data.hasExtra("EXTRA_FILE_ID")) {
						mAvatarId = data.getStringExtra("EXTRA_FILE_ID");
						String avatarUrl = AppController.getInstance().getAppSettings().getAvatarFullUri(mAvatarId);
						Log.d(TAG, avatarUrl);
						mAvatar.setImageURI(Uri.parse(avatarUrl));
					}
				}
				break;
		}
	}

	//
	// service change
	//
	protected void changeIrmServer() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.change_environment));

		LinearLayout linear = new LinearLayout(this);
		linear.setOrientation(LinearLayout.VERTICAL);

		final EditText inputIrmServer = new EditText(this);
		inputIrmServer.setText(mAppController.getAppSettings().getIrmServerProvider(1));
		inputIrmServer.setInputType(InputType.TYPE_CLASS_TEXT);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins are given in dp and converted to pixels. At a density of 2.0 the field gets 48
		// px on each side and 6 px above and below, and the label gets a bottom margin of -20 px,
		// which pulls the field up toward it.
		float scale = this.getResources().getDisplayMetrics().density;
		int margin1 = (int)(24 * scale);
		int margin2 = (int)(3 * scale);
		params.setMargins(margin1, margin2, margin1, margin2);

		inputIrmServer.setLayoutParams(params);

		LinearLayout.LayoutParams paramsLabel = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int margin1Label = (int)(24 * scale);
		int margin2Label = (int)(6 * scale);
		int margin3Label = (int)(-10 * scale);

		paramsLabel.setMargins(margin1Label, margin2Label, margin1Label, margin3Label);

		final TextView labelIrmServer = new TextView(this);
		labelIrmServer.setText(String.format("%s :", getString(R.string.sip_server)));

		linear.addView(labelIrmServer, paramsLabel);
		linear.addView(inputIrmServer, params);

		inputIrmServer.setEnabled(true);

		builder.setView(linear);

		builder.setPositiveButton(getString(R.string.apply), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				String text = inputIrmServer.getText().toString();
				mAppController.changeIrmServer(text, 0, AppController.ServerType.USER_DEFINED);
			}
		});

		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		builder.show();
	}

	/**
	 * Continues the switch-on flow. If access is granted, onLocationClicked stores the choice and
	 * checks system location; if it is denied, sharing is stored as off and the switch is turned
	 * back off.
	 */
	private PermissionListener mLocationPermissionListener = new PermissionListener() {

		@Override
		public void onPermissionGranted() {
			onLocationClicked();
		}

		@Override
		public void onPermissionDenied(ArrayList<String> deniedPermissions) {
			mAppController.getAppSettings().getUserInfo().setIsSharingLocation(false, true);
			btnLocation.setChecked(false);
		}
	};

	/**
	 * Resets the stored location time and saves the switch state. When sharing is on but no system
	 * provider is enabled, it asks to open the location settings, and Cancel turns sharing off
	 * again. When sharing is off, it sends a local SET_LOCATION broadcast with coordinates 0.0 and
	 * 0.0 to clear the shared position.
	 */
	private void onLocationClicked() {
		boolean hasSystemLocation;

		boolean checked = btnLocation.isChecked();

		mAppController.getAppSettings().resetLocationTime();
		mAppController.getAppSettings().getUserInfo().setIsSharingLocation(checked, true);
		if (checked) {
			hasSystemLocation = mAppController.hasSystemLocationEnabled();
			if (!(hasSystemLocation)) {
				Log.v(TAG, "getLocation: NO LOCATION PROVIDER ENABLED");
				try {
					mAlertDialog = new AlertDialog.Builder(ProfileActivity.this)
							.setTitle(R.string.app_name)
							.setMessage("Localiza\u00e7\u00e3o desabilitada, deseja habilitar?")
							.setPositiveButton("Ok", new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									startActivity(intent);
								}
							})
							.setNegativeButton("Cancelar", new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									mAppController.getAppSettings().getUserInfo().setIsSharingLocation(false, true);
									btnLocation.setChecked(mAppController.getAppSettings().getUserInfo().isSharingLocation());
								}
							}).show();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		} else {
			Log.v(TAG, "clearLocation");
			Intent intent = new Intent("SET_LOCATION");
			intent.putExtra("EXTRA_LONGITUDE", 0.0);
			intent.putExtra("EXTRA_LATITUDE", 0.0);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}

	/**
	 * Removes the top back-stack entry, then shows the explanation fragment over R.id.root.
	 * commitAllowingStateLoss keeps the commit from throwing if the activity state has already
	 * been saved.
	 */
	private void requestPhoneStatePermission() {
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
		}

		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.root, new PhoneStatePermissionFragment())
				.addToBackStack("phone_state_fragment")
				.commitAllowingStateLoss();
	}

	@Override
	public void onPhoneStatePermissionFragmentClose() {
		// After the explanation closes, asks for READ_PHONE_STATE; the sponsor controller is
		// restarted whether access is granted or denied.
		requestPermission(permissionPhoneStateListener, Manifest.permission.READ_PHONE_STATE);
	}

	PermissionListener permissionPhoneStateListener = new PermissionListener() {
		@Override
		public void onPermissionGranted() {
			mAppController.restartSponsorController();
		}

		@Override
		public void onPermissionDenied(ArrayList<String> deniedPermissions) {
			mAppController.restartSponsorController();
		}
	};

	/**
	 * Birth date in epoch milliseconds, whole seconds only; 0 means not set. It is written by
	 * setupActivity and the date picker, and read by registerNickSend and onNickSet.
	 */
	long birthDateTs = 0;
	private void datePicker() {
		// The picker opens on today's date, or on the stored birth date when one is set.
		Calendar c = Calendar.getInstance();
		if(birthDateTs != 0) {
			c.setTimeInMillis(birthDateTs);
		}
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);

		// Launch Date Picker Dialog
		DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				// Display Selected date in textbox
				mYear = year;
				mMonth = month;
				mDay = dayOfMonth;
				Calendar c = Calendar.getInstance();
				// Calendar.set leaves the milliseconds of the current time in place, so the
				// division and multiplication drop them. For example, 1234567 ms becomes 1234000.
				// The month is 0-based, as DatePicker delivers it.
				c.set(mYear, mMonth, mDay, 0, 0, 0);
				birthDateTs = (c.getTimeInMillis()/1000)*1000;
				setBirthDateText(birthDateTs);
			}
		}, mYear, mMonth, mDay);
		dpd.show();
	}

	private void setBirthDateText(long ts) {
		if (ts == 0) {
			txtBirthDate.setText("");
		} else {
			// Formats the date in the device locale's long style; 0 clears the text instead.
			String text = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(ts);
			txtBirthDate.setText(text);
		}
	}

	@Override
	protected boolean isRegistered() {
		return false;
	}

}
