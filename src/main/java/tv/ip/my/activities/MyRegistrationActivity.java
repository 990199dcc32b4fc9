/*
 * Runs sign-in and sign-up on one ViewAnimator, whose children changeView selects by ViewIndex
 * position. On phones the path is country code and number, then an SMS or call code, then nick and
 * name, then birth date and gender, before MyMainActivity starts. TV builds show a nick, password
 * and server form, or a list of stored accounts. Each form submit opens one progress dialog and
 * sends through getRegistration() or the services controller. The reply returns in a callback that
 * stores the user, swaps the per-user database and controller state, and calls
 * showRegisteredScreen to pick the next screen.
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
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppControllerEvents;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.controller.UserInfo;
import tv.ip.my.database.LoginDatabaseHelper;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.util.DialogInfo;
import tv.ip.my.util.NotificationParams;
import tv.ip.my.util.RegistrationActivity;
import tv.ip.my.util.TextWatcherPlus;
import tv.ip.permission.PermissionListener;

/**
 * Implements DialogInfoListener so that a progress dialog which closes with errors can re-enable
 * the login form on screen (see onDlgInfoEventDismiss).
 */
public class MyRegistrationActivity extends RegistrationActivity implements DialogInfo.DialogInfoListener
{
   private final static String       TAG = "Registration";
   /**
    * Timeout handed to DialogInfo for every server request dialog; 15000 ms is fifteen seconds.
    */
   private final static int MAS_SERVER_TIMEOUT_MS  = 15000;
   /**
    * Length of the resend countdown started after a code is sent: 60000 ms ticking every 1000 ms,
    * so the resend text counts down from 59 before the resend options unlock.
    */
   private final static int WAIT_SMS_TIMEOUT_MS  = 60000;

   /**
    * Request codes for startActivityForResult, told apart in onActivityResult. RESULT_QUIT_APP is
    * a result code instead: it is set by this activity on a TV quit, and when the terms screen
    * returns it this activity finishes and exits the process.
    */
   private final int SELECT_COUNTRY_ACTIVITY = 1;
   private final int PROFILE_REGISTER_ACTIVITY = 2;
   private final int ACCEPT_TERMS_ACTIVITY = 3;
   private final int RESULT_QUIT_APP = 999;
   /**
    * Fallback bounds for the local number when phone_code.json has no entry, or no
    * min_digits/max_digits, for the entered country code.
    */
   private final int DEFAULT_PHONE_MIN_DIGITS = 4;
   private final int DEFAULT_PHONE_MAX_DIGITS = 16;
   /**
    * Positions in the gender spinner; setupActivity inserts the labels at exactly these indexes,
    * so a selected position compares straight against them.
    */
   private final int GENDER_NONE = 0;
   private final int GENDER_MALE = 1;
   private final int GENDER_FEMALE = 2;
   private final int GENDER_CUSTOM = 3;

   /**
    * Per-country rules read from phone_code.json and keyed by e164 code in mPhoneNumbersDigits:
    * the digit bounds that validate the local number, and whether the resend dialog offers a voice
    * call.
    */
   private class PhoneNumber{
      public int minDigits = 0;
      public int maxDigits = 0;
      public boolean callEnabled = false;
   }

   /**
    * Screens of the registration ViewAnimator. Each value is the child position passed to
    * setDisplayedChild, so the order of children in activity_registration must match this order.
    */
   public enum ViewIndex
   {
      PHONE_REGISTER(0),
      SMS_CONFIRM(1),
      CREATE_ACCOUNT(2),
      CREATE_PROFILE(3),
      INVITATION_CODE(4),
      LOGIN(5),
      TV_LOGIN(6),
      TV_MULTI_LOGIN(7);

      int _value;
      ViewIndex(int value)
      {
         _value = value;
      }
      public int getValue()
      {
         return _value;
      }
   };

   /**
    * Holds at most one progress dialog; showDialog dismisses the previous one before creating the
    * next, and every result callback dismisses it.
    */
   private DialogInfo  mProgressDialog;

   private ViewAnimator mViewAnimator;
   private Button mPhoneRegisterBtn;
   private EditText mPhoneRegisterInput;
   private EditText mPhoneDDIInput;
   private EditText mCountryInput;
   /**
    * Kept in a field so onActivityResult can detach it while writing a picked code into the DDI
    * box, and attach it again afterwards.
    */
   TextWatcherPlus mDDITextWatcher;
   private Button mSmsConfirmBtn;
   private EditText mSmsConfirmInput;
   private TextView mSmsConfirmResentTxt;
   /**
    * Replaced by a new timer each time a code is sent or a backoff arrives; its onFinish clears
    * mWaitingSMS and unlocks resending.
    */
   private MyCountDownTimer mSmsConfirmCountDown;
   private ViewIndex mCurrentView;
   private EditText mLoginTvNickInput;
   private EditText mLoginTvPasswordInput;
   private EditText mLoginTvServerInput;
   private Button mLoginTvBtn;

   private SwitchCompat btnLocation;

   private ProgressBar mProgressVerifyInvitationCode;
   private EditText mInvitationCodeInput;
   private View mInvitationCodeView;
   private TextView mErrorInvitationCode;
   /**
    * Posted with a one-second delay after each edit, so the server lookup runs only once typing
    * pauses.
    */
   private Runnable invitationCodeStopTypingRunnable;

   private AppControllerEvents mAppEvents;
   private Button           mCreateAccBtn;
   private boolean          mCreateNewAccount = false;
   private ProgressBar mCreateAccNickVerifyProgress;
   private EditText mCreateAccNickInput;
   private EditText mCreateAccNameInput;
   private EditText mCreateAccPasswordInput;
   private TextWatcher mCreateAccNickInputWatcher;
   private Runnable mCreateAccNickStopTypingRunnable;
   private TextView mCreateAccNickError;

   /**
    * Country data from phone_code.json. mCountryList holds the raw entries and mCountryCodeList
    * their e164 codes in the same order, so an index found in one addresses the other;
    * mPhoneNumbersDigits maps each non-zero code to its digit rules.
    */
   private List<Integer>    mCountryCodeList;
   private Map<Integer, PhoneNumber>     mPhoneNumbersDigits;
   private JSONArray        mCountryList;

   /**
    * True when the device language is Portuguese; it selects the name_pt field rather than name_en
    * for the country name shown beside the code.
    */
   private boolean          mIsPortuguese = false;

   private Runnable         mLoadMainActivityRunnable;
   /**
    * Screen shown before the current one, set by changeView; back handling uses it to return to
    * SMS_CONFIRM after a detour to LOGIN.
    */
   private ViewIndex        mLastView;

   /**
    * The one alert shown at a time; each new alert dismisses whatever is stored here before
    * replacing it.
    */
   private AlertDialog      mAlertDialog;
   private boolean          mRegisteringThisPhone = false;
   /**
    * True from a successful send, or a backoff reply, until the countdown finishes. While it is
    * set, the phone screen's send actions jump to SMS_CONFIRM instead of sending again, and
    * onSMSCode accepts incoming codes.
    */
   private boolean          mWaitingSMS = false;
   /**
    * After phoneRegisterSend this holds the formatted number, such as "+55 11987654321", which the
    * SMS screen shows. ddi holds the parsed country code that the resend dialog looks up.
    */
   private String           phoneNumber;
   private int              ddi;

   private Button           mLoginBtn;
   private EditText         mLoginNickInput;
   private EditText         mLoginPasswordInput;
   /**
    * Created while fields initialise on the activity's thread, so delayed posts run on that
    * thread; used only to debounce the availability lookups.
    */
   private Handler          mCreateAccountNickTypingTimerHandler = new Handler();
   private Handler          invitationCodeTypingTimerHandler = new Handler();

   /**
    * Stops showTermScreen from opening the terms activity twice; cleared when that activity
    * returns.
    */
   boolean showingTermsScreen = false;

   private TextView mLabelPhoneNumber;
   private SwitchCompat mDataEconomy;
   /**
    * Runs once location permission is answered. On grant, the switch handling continues with the
    * switch still on. On denial, sharing is stored as off and the switch is unchecked to match.
    */
   private PermissionListener mLocationPermissionListener =  new PermissionListener()
   {
      @Override
      public void onPermissionGranted()
      {
         onLocationClicked();
      }

      @Override
      public void onPermissionDenied(ArrayList<String> deniedPermissions)
      {
         mAppController.getAppSettings().getUserInfo().setIsSharingLocation(false, true);
         btnLocation.setChecked(false);
      }
   };

   private AppCompatSpinner genderSpinner;
   private EditText txtGender;

   private TextView txtBirthDate;
   /**
    * Birth date in epoch milliseconds, trimmed to whole seconds; 0 means no date has been picked,
    * and registerProfile refuses to send.
    */
   long birthDateTs = 0;
   /**
    * Gender code sent with the profile: "M", "F" or the custom text; empty until a choice is made.
    */
   private String gender = "";

   // DatePicker
   int mYear, mMonth, mDay;

   /**
    * After the base class setup, a user who is already registered and active skips the forms and
    * is routed straight on.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      if (isRegistered())
         showRegisteredScreen();
   }

   /**
    * Registered means a UserInfo exists and reports registered and active; a missing UserInfo
    * counts as not registered.
    */
   @Override
   protected boolean isRegistered()
   {
      if (mAppController.getAppSettings().getUserInfo() == null)
         return false;
      else if (mAppController.getAppSettings().getUserInfo().isRegisteredAndActive())
         return true;
      else
         return false;
   }

   /**
    * Each resume on a phone build re-checks the stored accepted_terms_version and opens the terms
    * screen while none is stored; the showingTermsScreen flag keeps repeated resumes from stacking
    * copies.
    */
   @Override
   public void onResume()
   {
      super.onResume();
      if (!AppSettings.IsTv() && MyDatabaseHelper.getInstance().getConfigStringValue("accepted_terms_version") == null)
         showTermScreen(null, null);
   }

   /**
    * Back never leaves the account, profile or invitation steps, and the base handler is never
    * called, so back alone never closes this activity. On TV with multi-login and account change,
    * back from TV_LOGIN opens the account list only if some stored user is registered, back from
    * any other screen opens the list, and back on the list asks whether to quit. On TV otherwise,
    * back returns to TV_LOGIN. On phones, back returns to SMS_CONFIRM if that was the previous
    * screen, else to PHONE_REGISTER.
    */
   @Override
   public void onBackPressed()
   {
      if ((mCurrentView == ViewIndex.CREATE_ACCOUNT) ||
            (mCurrentView == ViewIndex.CREATE_PROFILE) ||
            (mCurrentView == ViewIndex.INVITATION_CODE))
         return;

      if (AppSettings.IsTv())
      {
         if (AppSettings.IsMultiLoginEnabled() && AppSettings.IsChangeAccountEnabled())
         {
            if (mCurrentView == ViewIndex.TV_LOGIN)
            {
               // Same registered-user scan as setupActivity: one registered entry is enough to
               // offer the list.
               List<UserInfo> registeredList = LoginDatabaseHelper.getInstance().getAllUserInfo();
               boolean hasRegistration = false;
               for (UserInfo user : registeredList)
               {
                  if (user.isRegistered())
                  {
                     hasRegistration = true;
                     break;
                  }
               }

               if (hasRegistration)
                  changeView(ViewIndex.TV_MULTI_LOGIN);
            }
            else if (mCurrentView != ViewIndex.TV_MULTI_LOGIN)
            {
               changeView(ViewIndex.TV_MULTI_LOGIN);
            }
            else
            {
               dismissDialogs();
               mAlertDialog = new AlertDialog.Builder(MyRegistrationActivity.this).setTitle(R.string.app_name)
                     .setMessage("Deseja encerrar?")
                     .setNegativeButton("Cancelar", new DialogInterface.OnClickListener()
                     {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                           mAlertDialog.cancel();
                        }
                     })
                     .setPositiveButton("Sim, encerrar", new DialogInterface.OnClickListener()
                     {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                           mAlertDialog.cancel();
                           Intent returnIntent = new Intent();
                           // The quit result lets the caller tell this exit apart from an ordinary
                           // finish.
                           setResult(RESULT_QUIT_APP, returnIntent);
                           finish();
                        }
                     })
                     .create();
               mAlertDialog.show();
            }
         }
         else if (mCurrentView != ViewIndex.TV_LOGIN)
            changeView(ViewIndex.TV_LOGIN);
      }
      else
      {
         // Checked before the current screen, so a user who came from SMS_CONFIRM always goes back
         // there, even from LOGIN.
         if (mLastView != null && mLastView == ViewIndex.SMS_CONFIRM)
            changeView(mLastView);
         else if (mCurrentView != ViewIndex.PHONE_REGISTER && mCurrentView != ViewIndex.SMS_CONFIRM)
            changeView(ViewIndex.PHONE_REGISTER);
      }
   }

   /**
    * Records the previous screen before moving, so calling this twice with the same index leaves
    * mLastView equal to the current screen.
    */
   private void changeView(ViewIndex newIndex)
   {
      mLastView = mCurrentView;
      mCurrentView = newIndex;
      mViewAnimator.setDisplayedChild(newIndex.getValue());
   }

   /**
    * The order of checks matters. setCredentials runs first; a temporary nick or a guest account
    * goes to CREATE_ACCOUNT; TV goes straight to the main activity. A phone user with
    * need_complete_profile_key set goes to CREATE_PROFILE, one without a user name fetches details
    * (answered in onGetUserInfo), and anyone else goes to the main activity.
    */
   @Override
   protected void showRegisteredScreen()
   {
      mAppController.setCredentials();

      if (mAppController.isCurrentNickTemporary())
      {
         changeView(ViewIndex.CREATE_ACCOUNT);
         return;
      }
      if (mAppController.isGuest()) {
         changeView(ViewIndex.CREATE_ACCOUNT);
         return;
      }

      if (AppSettings.IsTv())
         loadMainActivity();
      else
      {
         // Set in onNickSet and removed when a profile or invitation save succeeds, so a restart
         // partway through resumes at the profile step.
         Boolean needCompleteProfile = MyDatabaseHelper.getInstance().getConfigBooleanValue("need_complete_profile_key");
         if (needCompleteProfile != null && needCompleteProfile)
         {
            changeView(ViewIndex.CREATE_PROFILE);
            return;
         }
         else if(mAppController.getAppSettings().getUserInfo().getUserName() == null || mAppController.getAppSettings().getUserInfo().getUserName().isEmpty())
         {
            // The dialog stays open until onGetUserInfo dismisses it or its timeout ends it.
            showDialog(DialogInfo.DialogType.DIALOG_TYPE_MAS_REQUEST, MAS_SERVER_TIMEOUT_MS);
            getRegistration().getUserDetails(mAppController.getAppSettings().getUserInfo().getDeviceId(), mAppController.getAppSettings().getUserInfo().getDevicePassword());
         }
         else
         {
            loadMainActivity();
         }
      }
   }

   private void loadMainActivity()
   {
      // The terms gate is repeated here because several paths reach this method without passing
      // onResume; onAcceptedTerms calls back into this method once terms are accepted.
      if (!AppSettings.IsTv() && MyDatabaseHelper.getInstance().getConfigStringValue("accepted_terms_version") == null)
         showTermScreen(null, null);
      else
      {
         final String channel = getChannelIntent();
         // The literal text "null" is treated like a missing channel, so a stringified null extra
         // does not become a channel name.
         if (channel != null && !channel.equalsIgnoreCase("null"))
            mAppController.setChannel(channel);

         Intent intent = new Intent(MyRegistrationActivity.this, MyMainActivity.class);
         // NEW_TASK with CLEAR_TASK starts the main activity alone in a fresh task, so back from
         // it cannot return to registration.
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
         startActivity(intent);
         finish();
      }
   }

   /**
    * The url and revision extras are null when this is called from onResume or loadMainActivity.
    */
   private void showTermScreen(String termsUrl, String revision)
   {
      if (showingTermsScreen)
         return;

      Intent intent = new Intent(this, MyAcceptTerms.class);
      intent.putExtra("revision", revision);
      intent.putExtra("url", termsUrl);
      startActivityForResult(intent, ACCEPT_TERMS_ACTIVITY);
      showingTermsScreen = true;
   }

   private void onAcceptedTerms()
   {
      if (AppController.DEBUG)
         Log.d("http", "onAcceptedTerms: ");

      loadMainActivity();
   }

   //################################################################################
   // Registration
   //################################################################################
   public void loginProjectSend()
   {
      // Both fields are trimmed and need at least three characters. The inputs stay disabled until
      // onActivationRegistrationCompleted, or a progress dialog that closes with errors, enables
      // them again.
      String nick = mLoginNickInput.getText().toString().trim();
      String password = mLoginPasswordInput.getText().toString().trim();

      if (nick.length() < 3)
      {
         showAlertDialog("", getResources().getString(R.string.dialog_nick_short));
         return;
      }
      else if (password.length() < 3)
      {
         showAlertDialog("", getResources().getString(R.string.dialog_password_short));
         return;
      }

      mLoginNickInput.setEnabled(false);
      mLoginPasswordInput.setEnabled(false);
      mLoginBtn.setEnabled(false);

      // Dialog
      showDialog(DialogInfo.DialogType.DIALOG_TYPE_MAS_REQUEST, MAS_SERVER_TIMEOUT_MS);

      // The result arrives in onActivationRegistrationCompleted.
      getRegistration().activateUser(nick,password);

      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(mLoginNickInput.getWindowToken(), 0);
   }

   public void loginTvSend()
   {
      // Validates like loginProjectSend, plus a server field that must match a host without
      // colons, optionally followed by a colon and up to five digits. It then applies the server
      // and activates with the same call as the phone login.
      String nick = mLoginTvNickInput.getText().toString().trim();
      String password = mLoginTvPasswordInput.getText().toString().trim();
      String server = mLoginTvServerInput.getText().toString().trim();

      if (nick.length() < 3)
      {
         showAlertDialog("", getResources().getString(R.string.dialog_nick_short));
         return;
      }
      else if (password.length() < 3)
      {
         showAlertDialog("", getResources().getString(R.string.dialog_password_short));
         return;
      }
      else if (server.length() < 3 || !server.matches("[^:]*(:\\d{0,5})?"))
      {
         showAlertDialog("", getResources().getString(R.string.dialog_server_short));
         return;
      }

      // Also disables the data-economy switch while the request is pending; the same two paths as
      // for the phone login enable all of these again.
      mLoginTvNickInput.setEnabled(false);
      mLoginTvPasswordInput.setEnabled(false);
      mLoginTvServerInput.setEnabled(false);
      mLoginTvBtn.setEnabled(false);
      mDataEconomy.setEnabled(false);

      // The data-economy switch is applied only when hasValidMultiLogin returns false.
      if (!hasValidMultiLogin())
         mAppController.getAppSettings().optimizeForSatelliteNetwork(mDataEconomy.isChecked());

      // Server
      String[] parts = server.split(":");
      // Worked cases: "myhost:5060" splits into host "myhost" and port 5060. "myhost" and
      // "myhost:" both give one part, because split drops trailing empty strings, so the port
      // stays 0.
      String serverHost = parts[0];
      int serverPort = 0;
      if (parts.length > 1)
         serverPort = Integer.parseInt(parts[1]);

      mAppController.changeIrmServer(serverHost, serverPort, AppController.ServerType.USER_DEFINED);

      // Dialog
      showDialog(DialogInfo.DialogType.DIALOG_TYPE_MAS_REQUEST, MAS_SERVER_TIMEOUT_MS);

      // Answered in onActivationRegistrationCompleted, as for the phone login.
      getRegistration().activateUser(nick,password);

      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(mLoginNickInput.getWindowToken(), 0);
   }

   /**
    * sendCall chooses a voice call instead of SMS as the delivery method. The resend dialog calls
    * this again with either choice, reusing whatever is still in the inputs rather than the saved
    * number.
    */
   public void phoneRegisterSend(boolean sendCall)
   {
      String phoneDDI = mPhoneDDIInput.getText().toString().trim();
      phoneNumber = mPhoneRegisterInput.getText().toString().trim();

      // Only digits and square brackets survive, so "(11) 98765-4321" becomes "11987654321". One
      // leading zero is then dropped from each part, so "055" becomes "55".
      phoneNumber = phoneNumber.replaceAll("[^0-9\\[\\]]","");
      phoneDDI = phoneDDI.replaceAll("[^0-9\\[\\]]", "");

      if (phoneDDI.length() > 0 && phoneDDI.charAt(0) == '0')
      {
         phoneDDI = phoneDDI.substring(1);
      }

      // After stripping, the country code must have one to three characters.
      if(phoneDDI.length() < 1 || phoneDDI.length() > 3)
      {
         showAlertDialog("", getResources().getString(R.string.dialog_invalid_phone_ddi));
         return;
      }

      int maxDigits = DEFAULT_PHONE_MAX_DIGITS;
      int minDigits = DEFAULT_PHONE_MIN_DIGITS;
      // The lookup sits in a try, so a code that is not a plain integer keeps the default bounds
      // instead of failing here.
      try
      {
         int ddi = Integer.parseInt(phoneDDI);
         if(mPhoneNumbersDigits.containsKey(ddi))
         {
            minDigits = mPhoneNumbersDigits.get(ddi).minDigits;
            maxDigits = mPhoneNumbersDigits.get(ddi).maxDigits;
         }
      }
      catch (Exception ignored)
      {
      }

      if (phoneNumber.length() > 0 && phoneNumber.charAt(0) == '0')
      {
         phoneNumber = phoneNumber.substring(1);
      }

      // Bounds are inclusive; with the defaults, numbers of 4 to 16 digits pass.
      if(phoneNumber.length() < minDigits || phoneNumber.length() > maxDigits)
      {
         showAlertDialog("", getResources().getString(R.string.dialog_invalid_phone));
         return;
      }

      mPhoneRegisterBtn.setEnabled(false);
      mPhoneRegisterInput.setEnabled(false);
      mPhoneDDIInput.setEnabled(false);

      mRegisteringThisPhone = false;

      // The area code and the rest are joined again without a separator, so the result is "+", the
      // DDI, a space and the whole number: DDI "55" with "11987654321" gives "+55 11987654321".
      // This split needs at least two digits left after the bounds check.
      String areaCode = phoneNumber.substring(0, 2);
      String number = phoneNumber.substring(2);

      // The DDI and the bare number are persisted before the request, while the field takes the
      // formatted form used for the SMS screen label.
      mAppController.getAppSettings().getUserInfo().setDDI(phoneDDI, true);
      mAppController.getAppSettings().getUserInfo().setPhoneNumber(phoneNumber, true);
      phoneNumber = String.format("+%s %s%s", phoneDDI, areaCode, number);
      ddi = Integer.parseInt(phoneDDI);

      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(mPhoneRegisterInput.getWindowToken(), 0);

      // Dialog
      showDialog(DialogInfo.DialogType.DIALOG_TYPE_MAS_REQUEST, MAS_SERVER_TIMEOUT_MS);

      String verificationMethod = "sms";
      if (sendCall)
         verificationMethod = "call";

      // Answered in onRegistrationIdentify, which dismisses the dialog and enables these inputs
      // again whatever the outcome.
      getRegistration().registerPhone(phoneNumber, verificationMethod);
   }

   /**
    * Validation order: the nick and the name go through the controller's rules, then the trimmed
    * password must have at least four characters. Only after all three pass is the progress dialog
    * shown.
    */
   public void registerNickSend()
   {
      String nick = mCreateAccNickInput.getText().toString().trim();
      String name = mCreateAccNameInput.getText().toString().trim();
      String password = mCreateAccPasswordInput.getText().toString().trim();

      if (!mAppController.checkUserNickValid(nick))
      {
         showAlertDialog(getResources().getString(R.string.invalid_nick), getResources().getString(R.string.invalid_nick_message));
         return;
      }

      if (!mAppController.checkUserNameValid(name))
      {
         showAlertDialog(getResources().getString(R.string.invalid_name), getResources().getString(R.string.invalid_name_message));
         return;
      }

      if (password.length() < 4)
      {
         showAlertDialog("", getString(R.string.invalid_password_message));
         return;
      }

      // Dialog
      showDialog(DialogInfo.DialogType.DIALOG_TYPE_MAS_REQUEST, MAS_SERVER_TIMEOUT_MS);

      UserInfo userInfo = mAppController.getAppSettings().getUserInfo();

      // Answered in onNickSet; the third argument is passed as null.
      getRegistration().setUserDetailsComplete(nick, name, null, password, userInfo.getDeviceId(), userInfo.getDevicePassword());

      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(mCreateAccNameInput.getWindowToken(), 0);
   }

   /**
    * Spinner position NONE assigns nothing, so gender keeps whatever an earlier call stored. A
    * birth date must be picked, and the gender text must be non-empty, before anything is sent.
    */
   public void registerProfile()
   {
      if (genderSpinner.getSelectedItemPosition() == GENDER_MALE)
         gender = "M";
      else if (genderSpinner.getSelectedItemPosition() == GENDER_FEMALE)
         gender = "F";
      else if (genderSpinner.getSelectedItemPosition() == GENDER_CUSTOM)
         gender = txtGender.getText().toString();

      if (birthDateTs == 0)
      {
         showAlertDialog("", getString(R.string.invalid_birth_date_message));
         return;
      }

      if (gender == null || gender.isEmpty())
      {
         showAlertDialog("", getString(R.string.invalid_gender_message));
         return;
      }

      try {

         JSONObject profileObject = new JSONObject();
         // Birth is sent as epoch milliseconds, already trimmed to whole seconds by datePicker.
         profileObject.put("birth", birthDateTs);
         profileObject.put("gender", gender);

         // Dialog
         showDialog(DialogInfo.DialogType.DIALOG_TYPE_MAS_REQUEST, MAS_SERVER_TIMEOUT_MS);

         UserInfo userInfo = mAppController.getAppSettings().getUserInfo();

         mAppController.getMyServicesController().setUserDetails(profileObject.toString(), userInfo.getDeviceId(), userInfo.getDevicePassword(),
                 new ResponseListener() {
                    @Override
                    public void onSuccess(Object result, NotificationParams.NotificationType notificationType) throws JSONException {
                       // Removing the flag before routing is what lets showRegisteredScreen move
                       // past CREATE_PROFILE.
                       MyDatabaseHelper.getInstance().removeConfigValue("need_complete_profile_key");

                       // Dialog and navigation work is posted to the UI thread rather than run
                       // directly inside the listener.
                       runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                             dismissProgressDialogs();

                             showRegisteredScreen();
                          }
                       });

                    }

                    @Override
                    public void onError(@Nullable ResponseError error, @Nullable Object errorData, NotificationParams.NotificationType notificationType) {
                       JSONArray errorArray;

                       try {
                          if (error != null && error.getResponse() != null) {
                             // The error body is expected to be a JSON array of objects with field
                             // and cause. A body that does not parse is only logged, and the
                             // dialog is still dismissed below.
                             errorArray = new JSONArray((String) error.getResponse());

                             parseErrorMessage(errorArray, notificationType);
                          }

                       } catch (JSONException e) {
                          e.printStackTrace();
                       }

                       runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                             dismissProgressDialogs();
                          }
                       });
                    }
                 });
      }catch(JSONException e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Sends the typed code, even an empty one, as the inviter field. Success and failure are
    * handled exactly as in registerProfile, including clearing the profile flag.
    */
   public void registerInvitation()
   {
      String code = mInvitationCodeInput.getText().toString().trim();

      try {

         JSONObject profileObject = new JSONObject();
         profileObject.put("inviter", code);

         // Dialog
         showDialog(DialogInfo.DialogType.DIALOG_TYPE_MAS_REQUEST, MAS_SERVER_TIMEOUT_MS);

         UserInfo userInfo = mAppController.getAppSettings().getUserInfo();

         mAppController.getMyServicesController().setUserDetails(profileObject.toString(), userInfo.getDeviceId(), userInfo.getDevicePassword(),
                 new ResponseListener() {
                    @Override
                    public void onSuccess(Object result, NotificationParams.NotificationType notificationType) throws JSONException {
                       MyDatabaseHelper.getInstance().removeConfigValue("need_complete_profile_key");

                       runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                             dismissProgressDialogs();

                             showRegisteredScreen();
                          }
                       });

                    }

                    @Override
                    public void onError(@Nullable ResponseError error, @Nullable Object errorData, NotificationParams.NotificationType notificationType) {
                       JSONArray errorArray;

                       try {
                          if (error != null && error.getResponse() != null) {
                             errorArray = new JSONArray((String) error.getResponse());

                             parseErrorMessage(errorArray, notificationType);
                          }

                       } catch (JSONException e) {
                          e.printStackTrace();
                       }

                       runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                             dismissProgressDialogs();
                          }
                       });
                    }
                 });
      }catch(JSONException e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Accepts codes of four or five characters, without trimming. onSMSCode also calls this with an
    * auto-read code.
    */
   public void smsConfirmSend()
   {
      String smsCode = mSmsConfirmInput.getText().toString();

      if(smsCode.length() < 4 || smsCode.length() > 5)
      {
         showAlertDialog("", getResources().getString(R.string.dialog_invalid_sms));
         return;
      }

      // EditText
      mSmsConfirmInput.setEnabled(false);
      mSmsConfirmBtn.setEnabled(false);

      // Dialog
      showDialog(DialogInfo.DialogType.DIALOG_TYPE_MAS_REQUEST, MAS_SERVER_TIMEOUT_MS);

      // Answered in onPhoneRegistrationCompleted, which enables the input and button again.
      getRegistration().confirmRegister(smsCode);

      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(mSmsConfirmInput.getWindowToken(), 0);
   }

   //################################################################################
   // DIALOG
   //################################################################################
   private void dismissProgressDialogs()
   {
      // Nulling the field after dismissing makes a later call a no-op.
      if (mProgressDialog != null)
      {
         DialogInfo.dismiss(mProgressDialog);
         mProgressDialog = null;
      }
   }

   /**
    * A dialog closing with errors shows a server-error toast and enables again only the login form
    * currently on screen. Other screens' inputs are enabled again by their own result callbacks.
    */
   @Override
   public void onDlgInfoEventDismiss(DialogInfo dlgInfo, boolean withErrors)
   {
      if (withErrors)
      {
         Toast.makeText(this, R.string.dialog_server_error, Toast.LENGTH_LONG).show();

         if (mCurrentView == ViewIndex.LOGIN)
         {
            mLoginNickInput.setEnabled(true);
            mLoginPasswordInput.setEnabled(true);
            mLoginBtn.setEnabled(true);
         }
         else if (mCurrentView == ViewIndex.TV_LOGIN)
         {
            mLoginTvNickInput.setEnabled(true);
            mLoginTvPasswordInput.setEnabled(true);
            mLoginTvServerInput.setEnabled(true);
            mLoginTvBtn.setEnabled(true);
            mDataEconomy.setEnabled(true);
         }
      }
   }

   /**
    * Replacing rather than stacking keeps mProgressDialog pointing at the only open progress
    * dialog.
    */
   private void showDialog(DialogInfo.DialogType dlgType, int tmoutMs)
   {
      dismissProgressDialogs();
      mProgressDialog = DialogInfo.getDialog(this, dlgType, tmoutMs);
      DialogInfo.show(mProgressDialog, this);
   }

   //################################################################################
   // Util
   //################################################################################
   private void showAlertDialog(String title, String message)
   {
      // Do not show popup if activity is being finished
      if (isFinishing())
         return;

      // A null or empty title falls back to the app name; the single OK button only cancels the
      // dialog.
      if(mAlertDialog != null)
         mAlertDialog.dismiss();

      AlertDialog.Builder builder = new AlertDialog.Builder(MyRegistrationActivity.this);

      if(title == null || title.isEmpty())
         builder.setTitle(getResources().getString(R.string.app_name));
      else
         builder.setTitle(title);

      builder.setMessage(message);
      builder.setNegativeButton("OK", new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            dialog.cancel();
         }
      });

      mAlertDialog = builder.show();
   }

   //################################################################################
   // Registration
   //################################################################################
   @Override
   protected boolean searchLoginInformation(boolean forceCheck)
   {
      // Shows the checking dialog only when the base class reports that stored login information
      // is being recovered.
      boolean recoverInfo = super.searchLoginInformation(forceCheck);

      if (recoverInfo)
         showDialog(DialogInfo.DialogType.DIALOG_TYPE_CHECKING_REGISTRATION, MAS_SERVER_TIMEOUT_MS);

      return recoverInfo;
   }

   private String getChannelIntent()
   {
      // The channel extra is read only when the single-auth marker extra is present; otherwise the
      // result is null.
      Intent intent = getIntent();
      if (intent.hasExtra("SINGLE_AUTH_EXTRA"))
         return intent.getStringExtra("SIP_CHANNEL");

      return null;
   }

   //################################################################################
   // Setup Activity
   //################################################################################
   @Override
   protected void setupActivity()
   {
      // The event handler is created before the layout is set. The first screen is chosen before
      // any widget is wired: TV picks the account list or TV_LOGIN by whether any stored user is
      // registered, and phones start at PHONE_REGISTER.
      mAppEvents = createAppEventsHandler();
      setContentView(R.layout.activity_registration);

      mViewAnimator = findViewById(R.id.loginViewAnimator);

      // Setup screen
      if (AppSettings.IsTv())
      {
         if (AppSettings.IsMultiLoginEnabled() && AppSettings.IsChangeAccountEnabled())
         {
            List<UserInfo> registeredList = LoginDatabaseHelper.getInstance().getAllUserInfo();
            boolean hasRegistration = false;
            for (UserInfo user : registeredList)
            {
               if (user.isRegistered())
               {
                  hasRegistration = true;
                  break;
               }
            }

            if (hasRegistration)
               changeView(ViewIndex.TV_MULTI_LOGIN);
            else
               changeView(ViewIndex.TV_LOGIN);
         }
         else
         {
            changeView(ViewIndex.TV_LOGIN);
         }
      }
      else
      {
         changeView(ViewIndex.PHONE_REGISTER);
      }

      if (Locale.getDefault().getLanguage().equalsIgnoreCase("pt"))
         mIsPortuguese = true;

      // Must run before the DDI watcher can fire, because the watcher reads mCountryCodeList and
      // mCountryList.
      loadCountryCodes();

      ImageButton btnSelectCountry = findViewById(R.id.btn_select_country);
      btnSelectCountry.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            showCountryList();
         }
      });

      mCountryInput = findViewById(R.id.phoneCountrySelector);
      mPhoneDDIInput = findViewById(R.id.phoneDDIInput);

      // Empty input clears the country name. Otherwise the text is parsed, which the digit filter
      // and three-character limit keep to a number, and the code's index gives the localized name,
      // or the invalid-code text when the code is unknown.
      mDDITextWatcher = new TextWatcherPlus(){
         @Override
         public void afterTextChanged(Editable editable) {
            super.afterTextChanged(editable);
            Log.d(TAG, "afterTextChanged: " + editable.toString());
            if(editable.length() <= 0){
               mCountryInput.setText("");
            }
            else {
               int ddiIndex = getCountryCodeIndex(Integer.parseInt(editable.toString()));
               if (ddiIndex >= 0) {
                  try {
                     JSONObject country = mCountryList.getJSONObject(ddiIndex);
                     String language = mIsPortuguese ? "pt" : "en";
                     mCountryInput.setText(country.getString("name_" + language));
                  } catch (JSONException e) {
                     e.printStackTrace();
                  }
               } else
                  mCountryInput.setText(getResources().getText(R.string.dialog_invalid_ddi));
            }
         }
      };
      mPhoneDDIInput.addTextChangedListener(mDDITextWatcher);

      // Rejects the whole insertion if any inserted character is not a digit; returning null keeps
      // the input as typed.
      InputFilter fi = new InputFilter() {
         @Override
         public CharSequence filter(CharSequence charSequence,int pos, int end, Spanned spanned,int dstart, int dend) {
            for (int index = pos; index < end; index++) {
               char c = charSequence.charAt(index);
               if (!Character.isDigit(c)) {
                  return "";
               }
            }
            return null;
         }
      };
      mPhoneDDIInput.setFilters(new InputFilter[] { fi, new InputFilter.LengthFilter(3) });

      mPhoneRegisterInput = findViewById(R.id.phoneRegisterInput);
      mPhoneRegisterInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
      {
         @Override
         public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
         {
            // While a code is pending, the keyboard's send action only returns to the SMS screen
            // instead of requesting another code.
            if (actionId == EditorInfo.IME_ACTION_SEND)
            {
               if (mWaitingSMS)
               {
                  changeView(ViewIndex.SMS_CONFIRM);
               }
               else
                  phoneRegisterSend(false);

               return true;
            }
            return false;
         }
      });

      mPhoneRegisterBtn = findViewById(R.id.phoneRegisterBtn);
      mPhoneRegisterBtn.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            if (mWaitingSMS)
            {
               changeView(ViewIndex.SMS_CONFIRM);
            }
            else
               phoneRegisterSend(false);
         }
      });

      TextView switchLoginTxt = findViewById(R.id.loginSwitchProjectTxt);
      switchLoginTxt.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            changeView(ViewIndex.LOGIN);
         }
      });

      mSmsConfirmInput = findViewById(R.id.smsConfirmInput);
      mSmsConfirmInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
         @Override
         public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
               smsConfirmSend();
               return true;
            }
            return false;
         }
      });

      mSmsConfirmResentTxt = findViewById(R.id.smsConfirmResentTxt);
      mSmsConfirmResentTxt.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Log.i(TAG, "Try again");
            showRetrySendCodeDialog();
         }
      });
      // Created here so the cancel in onPhoneRegistrationCompleted finds a timer even before any
      // code has been sent.
      mSmsConfirmCountDown = new MyCountDownTimer(WAIT_SMS_TIMEOUT_MS, 1000);

      mSmsConfirmBtn = findViewById(R.id.smsConfirmBtn);
      mSmsConfirmBtn.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            smsConfirmSend();
         }
      });

      mLabelPhoneNumber = findViewById(R.id.label_phone_number);

      TextView switchLoginTxt2 = findViewById(R.id.loginSwitchProjectTxt2);
      switchLoginTxt2.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v) {
            changeView(ViewIndex.LOGIN);
         }
      });

      mCreateAccNickInput = findViewById(R.id.registerNick);
      mCreateAccNameInput = findViewById(R.id.registerName);
      mCreateAccPasswordInput = findViewById(R.id.registerPassword);
      mCreateAccBtn = findViewById(R.id.registerNext);
      mCreateAccNickError = findViewById(R.id.error_profile_nickname);
      mCreateAccNickVerifyProgress = findViewById(R.id.progress_profile_nickname);

      // Letters, digits and underscores only. Returning "" drops the entire inserted chunk, so
      // pasting "ab-c" inserts nothing.
      fi = new InputFilter() {
         @Override
         public CharSequence filter(CharSequence charSequence,int pos, int end, Spanned spanned,int dstart, int dend) {
            for (int index = pos; index < end; index++) {
               char c = charSequence.charAt(index);
               // The nick must start with a letter or underscore
               if (dstart == 0 && index == 0 && !Character.isLetter(c) && c != '_') {
                  return "";
               }
               if (!Character.isLetterOrDigit(c) && c != '_') {
                  return "";
               }
            }
            return null;
         }
      };
      // 24-character cap on the new nick.
      mCreateAccNickInput.setFilters(new InputFilter[]{ fi, new InputFilter.LengthFilter(24)});

      // Server lookup of the nick: success means the nick already exists and is shown as
      // unavailable, a 404 error means it is free, and other errors only hide the spinner.
      mCreateAccNickStopTypingRunnable = new Runnable() {
         @Override
         public void run() {
            mAppController.getMyServicesController().verifyNick(mCreateAccNickInput.getText().toString(), new ResponseListener() {
               @Override
               public void onSuccess(Object result, NotificationParams.NotificationType notificationType) throws JSONException {
                  runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                        showNickHint(R.color.nick_hint_error, R.string.nick_hint_unavailable);
                        mCreateAccNickVerifyProgress.setVisibility(View.GONE);
                     }
                  });
               }

               @Override
               public void onError(@Nullable ResponseError error, @Nullable Object errorData, NotificationParams.NotificationType notificationType) {
                  runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                        if (error != null && error.getCode() == 404) {
                           showNickHint(R.color.nick_hint_success, R.string.nick_hint_available);
                        }
                        mCreateAccNickVerifyProgress.setVisibility(View.GONE);
                     }
                  });
               }
            });
         }
      };
      mCreateAccNickInputWatcher = new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {

         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Five or more characters restart the one-second debounce; an empty field cancels any
            // pending lookup; one to four characters cancel it and show the too-short hint. Typing
            // "alice" posts a lookup, and typing "alicex" within a second cancels it and posts a
            // new one.
            if(s.length() >= 5){
               mCreateAccNickError.setVisibility(View.GONE);
               mCreateAccNickVerifyProgress.setVisibility(View.VISIBLE);
               mCreateAccountNickTypingTimerHandler.removeCallbacks(mCreateAccNickStopTypingRunnable);
               mCreateAccountNickTypingTimerHandler.postDelayed(mCreateAccNickStopTypingRunnable, 1000);
               mCreateAccNickError.setVisibility(View.GONE);
            }
            else if(s.length() == 0){
               mCreateAccountNickTypingTimerHandler.removeCallbacks(mCreateAccNickStopTypingRunnable);
               mCreateAccNickError.setVisibility(View.GONE);
               mCreateAccNickVerifyProgress.setVisibility(View.GONE);
            }
            else{
               mCreateAccountNickTypingTimerHandler.removeCallbacks(mCreateAccNickStopTypingRunnable);
               showNickHint(R.color.nick_hint_error, R.string.nick_hint_too_short);
               mCreateAccNickVerifyProgress.setVisibility(View.GONE);
            }
         }

         @Override
         public void afterTextChanged(Editable s) {
         }
      };
      mCreateAccNickInput.addTextChangedListener(mCreateAccNickInputWatcher);

      mCreateAccBtn.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            registerNickSend();
         }
      });

      txtBirthDate = findViewById(R.id.txt_profile_birth_date);
      txtBirthDate.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            datePicker();
         }
      });

      // Labels are added at the GENDER_* indexes in ascending order, so spinner positions equal
      // those constants.
      List<String> list = new ArrayList<>();
      list.add(GENDER_NONE, getString(R.string.select));
      list.add(GENDER_MALE, getString(R.string.male));
      list.add(GENDER_FEMALE, getString(R.string.female));
      list.add(GENDER_CUSTOM, getString(R.string.custom));

      genderSpinner = findViewById(R.id.spinner_profile_gender);
      txtGender = findViewById(R.id.txt_profile_gender);

      ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(MyRegistrationActivity.this,
                                                            R.layout.spinner_item, list);
      dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      if (genderSpinner != null) {
         genderSpinner.setAdapter(dataAdapter);
         genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
               // Only the custom choice shows the free-text gender box, and it moves focus there.
               switch (position)
               {
                  case GENDER_MALE:
                  case GENDER_FEMALE:
                     txtGender.setVisibility(View.GONE);
                     break;
                  case GENDER_CUSTOM:
                     txtGender.setVisibility(View.VISIBLE);
                     txtGender.requestFocus();
                     break;
                  default:
                     txtGender.setVisibility(View.GONE);
               }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
         });
      }

      btnLocation = findViewById(R.id.btn_switch_location);

      if (btnLocation != null) {
         btnLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Turning sharing on asks for coarse and fine location first and continues through
               // mLocationPermissionListener; turning it off goes straight to onLocationClicked.
               if (btnLocation.isChecked() == true) {
                  requestPermission(mLocationPermissionListener,
                          Manifest.permission.ACCESS_COARSE_LOCATION,
                          Manifest.permission.ACCESS_FINE_LOCATION);
               } else {
                  onLocationClicked();
               }
            }
         });
      }

      Button btnProfileNext = findViewById(R.id.registerNext2);
      btnProfileNext.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            registerProfile();
         }
      });

      TextView invitationMsg = findViewById(R.id.invitation_code_message);
      String htmlText = getString(R.string.registration_extra_life_html_msg);
      // The color int is formatted as hex and its first two characters, the alpha byte, are
      // dropped. For example 0xFF1E88E5 gives "ff1e88e5" and then "#1e88e5", which replaces every
      // #COLOR# in the message.
      htmlText = htmlText.replaceAll("#COLOR#", "#".concat(String.format("%x",AppController.getColor(MyRegistrationActivity.this,R.color.mainColor)).substring(2)));
      Log.d("REGISTRATIONLOG", htmlText);
      invitationMsg.setText(Html.fromHtml(htmlText));

      mInvitationCodeInput = findViewById(R.id.txt_invitation_code);
      mInvitationCodeView = findViewById(R.id.invitation_code_view);
      mErrorInvitationCode = findViewById(R.id.error_profile_invitation);
      mProgressVerifyInvitationCode = findViewById(R.id.progress_profile_invitation);

      // Reuses the nick lookup: an invitation code is accepted when a matching nick exists.
      // Success therefore shows available and 404 shows unavailable, the reverse of the
      // create-account check.
      invitationCodeStopTypingRunnable = new Runnable() {
         @Override
         public void run() {
            mAppController.getMyServicesController().verifyNick(mInvitationCodeInput.getText().toString(), new ResponseListener() {
               @Override
               public void onSuccess(Object result, NotificationParams.NotificationType notificationType) throws JSONException {
                  runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                        showInvitationCodeHint(R.color.nick_hint_success, R.string.invitation_hint_available);
                        mProgressVerifyInvitationCode.setVisibility(View.GONE);
                     }
                  });
               }

               @Override
               public void onError(@Nullable ResponseError error, @Nullable Object errorData, NotificationParams.NotificationType notificationType) {
                  runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                        if (error != null && error.getCode() == 404) {
                           showInvitationCodeHint(R.color.nick_hint_error, R.string.invitation_hint_unavailable);
                        }
                        mProgressVerifyInvitationCode.setVisibility(View.GONE);
                     }
                  });
               }
            });
         }
      };
      mInvitationCodeInput.addTextChangedListener(new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {

         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any non-empty text restarts the one-second debounce; clearing the field cancels it
            // and hides both the spinner and the hint.
            if(s.length() >= 1){
               mErrorInvitationCode.setVisibility(View.GONE);
               mProgressVerifyInvitationCode.setVisibility(View.VISIBLE);
               invitationCodeTypingTimerHandler.removeCallbacks(invitationCodeStopTypingRunnable);
               invitationCodeTypingTimerHandler.postDelayed(invitationCodeStopTypingRunnable, 1000);
               mErrorInvitationCode.setVisibility(View.GONE);
            }
            else{
               invitationCodeTypingTimerHandler.removeCallbacks(invitationCodeStopTypingRunnable);
               mErrorInvitationCode.setVisibility(View.GONE);
               mProgressVerifyInvitationCode.setVisibility(View.GONE);
            }
         }

         @Override
         public void afterTextChanged(Editable s) {
         }
      });


      Button btnInvitationFinish = findViewById(R.id.registerFinish);
      btnInvitationFinish.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            registerInvitation();
         }
      });

      // Acts only on the LOGIN screen, returning to SMS_CONFIRM if that came before, else to
      // PHONE_REGISTER.
      ImageButton backBtn = findViewById(R.id.btn_back_PROJECT);
      backBtn.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (mCurrentView != ViewIndex.LOGIN)
               return;

            if (mLastView != null && mLastView == ViewIndex.SMS_CONFIRM)
               changeView(ViewIndex.SMS_CONFIRM);
            else
               changeView(ViewIndex.PHONE_REGISTER);
         }
      });

      mLoginNickInput = findViewById(R.id.loginProjectInput);

      // The login nick allows letters, digits and - [ ] \ ^ { } | ` _ < >. Any other character
      // rejects the whole insertion.
      fi = new InputFilter() {
         @Override
         public CharSequence filter(CharSequence charSequence,int pos, int end, Spanned spanned,int dstart, int dend)
         {
            for (int index = pos; index < end; ++index)
            {
               char c = charSequence.charAt(index);
               if (!Character.isLetterOrDigit(c))
               {
                  switch (c)
                  {
                     case '-':
                     case '[':
                     case ']':
                     case '\\':
                     case '^':
                     case '{':
                     case '}':
                     case '|':
                     case '`':
                     case '_':
                     case '<':
                     case '>':
                        break;
                     default:return "";
                  }
               }
            }
            return null;
         }
      };
      mLoginNickInput.setFilters(new InputFilter[]{fi, new InputFilter.LengthFilter(24)});

      mLoginPasswordInput = findViewById(R.id.loginProjectPassword);
      mLoginPasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
      {
         @Override
         public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
         {
            if (actionId == EditorInfo.IME_ACTION_SEND)
            {
               loginProjectSend();
               return true;
            }
            return false;
         }
      });

      mLoginBtn = findViewById(R.id.loginProjectSubmit);
      mLoginBtn.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            loginProjectSend();
         }
      });

      mLoginTvNickInput = findViewById(R.id.loginTvUser);

      // The TV nick is only limited to 30 characters, with no character filter.
      mLoginTvNickInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(30)});

      mLoginTvPasswordInput = findViewById(R.id.loginTvPassword);
      mLoginTvServerInput = findViewById(R.id.loginTvServer);

      // The server box accepts letters, digits, '-', '_', '.' and ':', enough for host:port input
      // before loginTvSend checks the pattern.
      InputFilter serverFilter = new InputFilter() {
         @Override
         public CharSequence filter(CharSequence charSequence,int pos, int end, Spanned spanned,int dstart, int dend) {
            for (int index = pos; index < end; index++) {
               char c = charSequence.charAt(index);
               if (!Character.isLetterOrDigit(c)) {

                  switch(c)
                  {
                     case '-':
                     case '_':
                     case '.':
                     case ':':
                        break;
                     default:return "";
                  }
               }
            }
            return null;
         }
      };
      mLoginTvServerInput.setFilters(new InputFilter[]{serverFilter});
      mLoginTvServerInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
         @Override
         public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
               loginTvSend();
               return true;
            }
            return false;
         }
      });

      mDataEconomy = findViewById(R.id.switch_data_economy);

      // A missing optimize_for_sat_key setting shows the switch off.
      Boolean dataEconomy = MyDatabaseHelper.getInstance().getConfigBooleanValue("optimize_for_sat_key");
      if (dataEconomy != null)
         mDataEconomy.setChecked(dataEconomy);
      else
         mDataEconomy.setChecked(false);

      // Prefills the server box from saved settings, appending ":port" only when a non-zero port
      // is stored: host "myhost" with port 5060 shows "myhost:5060", and with no port just
      // "myhost".
      String host = MyDatabaseHelper.getInstance().getConfigStringValue("sip_server");
      Integer port = MyDatabaseHelper.getInstance().getConfigIntValue("irm_server_port_key");

      if (host != null)
         mLoginTvServerInput.setText(String.format("%s%s", host, (port == null || port == 0) ? "" : ":"+port));

      mLoginTvBtn = findViewById(R.id.loginTvSubmit);
      mLoginTvBtn.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            loginTvSend();
         }
      });

      ImageButton multiLoginAdd = findViewById(R.id.multi_login_add);
      multiLoginAdd.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Adding an account opens the form for this build type: TV_LOGIN on TV, PHONE_REGISTER
            // on phones.
            if (AppSettings.IsTv())
               changeView(ViewIndex.TV_LOGIN);
            else
               changeView(ViewIndex.PHONE_REGISTER);
         }
      });


      // Add Layout
      LinearLayout multiLoginContainer = findViewById(R.id.multi_login_container);

      // One row per stored registered user. The row shows the user name over the nick when a name
      // exists, and the nick alone otherwise, with an avatar from the nick's thumbnail URI.
      List<UserInfo> registeredList = LoginDatabaseHelper.getInstance().getAllUserInfo();
      for (final UserInfo user : registeredList)
      {
         if (!user.isRegistered())
            continue;

         LayoutInflater inflater = getLayoutInflater();
         View projectRow = inflater.inflate(R.layout.person_list_row, null);

         TextView listTextViewToChange = projectRow.findViewById(R.id.listText);
         TextView listSubTextViewToChange = projectRow.findViewById(R.id.listSubText);

         if (user.getUserName() != null && !user.getUserName().isEmpty())
         {
            listTextViewToChange.setText(user.getUserName());
            listSubTextViewToChange.setText(user.getNick());
            listSubTextViewToChange.setVisibility(View.VISIBLE);
         }
         else
         {
            listTextViewToChange.setText(user.getNick());
         }

         SimpleDraweeView avatarImage = projectRow.findViewById(R.id.listIcon);
         Uri imageUri = Uri.parse(AppController.getInstance().getAppSettings().getUserAvatarThumbUri(user.getNick()));

         avatarImage.setImageURI(imageUri);

         // Selecting a row makes that user active, then unloads and recreates the database helper
         // and reloads the controller, in that order, before routing from the chosen user's state.
         projectRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               user.setActive(true, true);
               mAppController.getAppSettings().setUserInfo(user);
               if (MyDatabaseHelper.getInstance() != null)
                  MyDatabaseHelper.getInstance().unload();

               MyDatabaseHelper.createInstance(mAppController.getAppCtx());
               mAppController.reload();

               showRegisteredScreen();
            }
         });

         multiLoginContainer.addView(projectRow);
      }

   }

   /**
    * Builds a fresh UserInfo for the new credentials, marks it active, then swaps the per-user
    * database helper and reloads the controller. Callers store further fields only after this
    * call, so those fields land on the new UserInfo.
    */
   private void registerUser(String deviceId, String devicePassword, String nick)
   {
      UserInfo userInfo = new UserInfo(deviceId, nick, devicePassword, "","", false, true);

      mAppController.getAppSettings().setUserInfo(userInfo);
      mAppController.getAppSettings().getUserInfo().setActive(true, true);

      if (MyDatabaseHelper.getInstance() != null)
         MyDatabaseHelper.getInstance().unload();
      MyDatabaseHelper.createInstance(AppController.getInstance().getAppCtx());
      mAppController.reload();
   }

   /**
    * The guest flag is set after the swap so it lands on the new user; showRegisteredScreen then
    * sends a guest to CREATE_ACCOUNT.
    */
   private void registerGuestUser(String deviceId, String devicePassword, String nick)
   {
      registerUser(deviceId, devicePassword, nick);
      mAppController.getAppSettings().getUserInfo().setGuest(true,true);
   }

   /**
    * Result of registerPhone. Success moves to SMS_CONFIRM with a fresh 60-second countdown and
    * the number on screen. On error, a failed host lookup gives a network toast and HTTP 500 or
    * above a server toast. Otherwise each JSON entry is checked: a backoff entry acts like success
    * with its value as the countdown length, phone entries give invalid-number or
    * country-restriction alerts, and anything else gives a server toast. The phone inputs are
    * enabled again in every case.
    */
   @Override
   public void onRegistrationIdentify(NotificationParams params, ResponseError error)
   {

      dismissProgressDialogs();

      if (error == null)
      {
         mWaitingSMS = true;
         // Wait next SMS.

         changeView(ViewIndex.SMS_CONFIRM);
         mSmsConfirmCountDown = new MyCountDownTimer(WAIT_SMS_TIMEOUT_MS, 1000);
         mLabelPhoneNumber.setText(phoneNumber);
         mSmsConfirmCountDown.start();

         if (mRegisteringThisPhone)
         {
            showDialog(DialogInfo.DialogType.DIALOG_TYPE_WAIT_SMS, 0);
         }
      }
      else
      {
         // Matched case-insensitively on the text of a failed host lookup.
         if(error.getMessage() != null && !error.getMessage().isEmpty() &&
            error.getMessage().toLowerCase().contains("Unable to resolve host".toLowerCase()))
            Toast.makeText(this, R.string.networkError, Toast.LENGTH_LONG).show();
         else
         {
            if (error.getResponse() != null)
            {
               String responseError = error.getResponse().toString();

               Log.e("ERRORLOG", responseError);
               // 500 and above are reported as server errors without reading the body.
               if (error.getCode() >= 500)
                  Toast.makeText(this, R.string.server_error, Toast.LENGTH_LONG).show();
               else
               {
                  JSONArray errorArray = null;
                  try
                  {
                     errorArray = new JSONArray(responseError);
                     for (int i = 0; i < errorArray.length(); ++i)
                     {
                        JSONObject errObject = errorArray.getJSONObject(i);
                        if (errObject.has("field") && errObject.getString("field").equalsIgnoreCase("backoff"))
                        {
                           long backoff = errObject.getLong("value");
                           mWaitingSMS = true;
                           // Wait next SMS.

                           changeView(ViewIndex.SMS_CONFIRM);
                           // The backoff value is used directly as the CountDownTimer length, so
                           // it is taken as milliseconds; 30000 counts down from 29.
                           mSmsConfirmCountDown = new MyCountDownTimer(backoff, 1000);
                           mSmsConfirmCountDown.start();

                           if (mRegisteringThisPhone)
                           {
                              showDialog(DialogInfo.DialogType.DIALOG_TYPE_WAIT_SMS, 0);
                           }
                        }
                        else if (errObject.has("field") && errObject.getString("field").equalsIgnoreCase("phone"))
                        {
                           if (errObject.has("cause") && errObject.getString("cause").equalsIgnoreCase("invalid"))
                              showAlertDialog("", getResources().getString(R.string.dialog_invalid_phone));
                           else if (errObject.has("cause") && errObject.getString("cause").equalsIgnoreCase("opted out"))
                              showAlertDialog("", getResources().getString(R.string.sms_country_restriction));
                           else
                              Toast.makeText(this, R.string.server_error, Toast.LENGTH_LONG).show();
                        }
                        else
                           Toast.makeText(this, R.string.server_error, Toast.LENGTH_LONG).show();
                     }

                     // An empty array raises nothing inside the loop, so it gets the generic toast
                     // here.
                     if (errorArray.length() == 0)
                        Toast.makeText(this, R.string.server_error, Toast.LENGTH_LONG).show();
                  }
                  catch (JSONException e)
                  {
                     e.printStackTrace();
                     Toast.makeText(this, R.string.server_error, Toast.LENGTH_LONG).show();
                  }
               }
            }
            else
               Toast.makeText(this, R.string.server_error, Toast.LENGTH_LONG).show();
         }
      }

      mPhoneDDIInput.setEnabled(true);
      mPhoneRegisterInput.setEnabled(true);
      mPhoneRegisterBtn.setEnabled(true);
   }

   /**
    * Result of confirmRegister. On success the returned phone number becomes the new user's nick
    * through registerUser, and any user name in params is stored before routing. Missing values
    * give a server toast and an error gives the invalid-code alert; the SMS inputs are enabled
    * again either way.
    */
   @Override
   public void onPhoneRegistrationCompleted(String deviceId, String devicePassword, String phoneNumber, NotificationParams params, ResponseError error)
   {
      dismissProgressDialogs();

      if (error == null)
      {
         if (deviceId != null && devicePassword != null && phoneNumber != null)
         {
            registerUser(deviceId, devicePassword, phoneNumber);

            String userName = params.getUserName();

            if (userName != null && !userName.isEmpty())
            {
               mAppController.getAppSettings().getUserInfo().setUserName(userName, true);
            }

            showRegisteredScreen();
            // Cancelled after routing so the countdown's onFinish cannot later clear mWaitingSMS
            // or dismiss a progress dialog that showRegisteredScreen opened.
            mSmsConfirmCountDown.cancel();
         }
         else
            Toast.makeText(this, R.string.server_error, Toast.LENGTH_SHORT).show();
      }
      else
      {
         showAlertDialog("", getResources().getString(R.string.dialog_invalid_code));
      }

      mSmsConfirmInput.setEnabled(true);
      mSmsConfirmBtn.setEnabled(true);
   }

   /**
    * Result of activateUser for both phone and TV login. Success runs the same store-and-route
    * steps as the phone path, and both login forms are enabled again afterwards, whatever the
    * outcome.
    */
   @Override
   public void onActivationRegistrationCompleted(String deviceId, String devicePassword, String nick, NotificationParams params, ResponseError error)
   {
      dismissProgressDialogs();

      if (error == null)
      {
         if (deviceId != null && devicePassword != null && nick != null)
         {
            registerUser(deviceId, devicePassword, nick);

            String userName = params.getUserName();

            if (userName != null && !userName.isEmpty())
            {
               mAppController.getAppSettings().getUserInfo().setUserName(userName, true);
            }

            showRegisteredScreen();
         }
         else
            Toast.makeText(this, R.string.server_error, Toast.LENGTH_SHORT).show();
      }
      else
      {
         showAlertDialog("", getResources().getString(R.string.dialog_invalid_user));
      }

      mLoginNickInput.setEnabled(true);
      mLoginPasswordInput.setEnabled(true);
      mLoginBtn.setEnabled(true);

      mLoginTvNickInput.setEnabled(true);
      mLoginTvPasswordInput.setEnabled(true);
      mLoginTvServerInput.setEnabled(true);
      mLoginTvBtn.setEnabled(true);
      mDataEconomy.setEnabled(true);

   }

   /**
    * Result of a guest registration: credentials are stored as a guest and routed, which leads to
    * CREATE_ACCOUNT.
    */
   @Override
   public void onGuestRegistrationCompleted(String deviceId, String devicePassword, String nick, NotificationParams params, ResponseError error)
   {
      dismissProgressDialogs();

      if (error == null)
      {
         if (deviceId != null && devicePassword != null && nick != null)
         {
            registerGuestUser(deviceId, devicePassword, nick);

            showRegisteredScreen();
         }
         else
            Toast.makeText(this, R.string.server_error, Toast.LENGTH_SHORT).show();
      }
      else
      {
         showAlertDialog("", getResources().getString(R.string.dialog_invalid_user));
      }
   }

   /**
    * Reply to getUserDetails. With no user name, the user goes to CREATE_ACCOUNT, with the nick
    * field prefilled and locked when the stored nick is not temporary. With a name, the name and
    * any avatar, email and phone are stored, the phone without its leading "+", and the main
    * activity loads. On error the body goes through parseErrorMessage, which may restart
    * registration, and a retry dialog repeats the same request.
    */
   @Override
   public void onGetUserInfo(String userName, String avatarId,
                             String email, String phone,
                             String sipServer, String sipPassword, String verifyUrl,
                             boolean isTemporary, NotificationParams params, final ResponseError error)
   {
      dismissProgressDialogs();

      if (error == null) {
         if (userName == null || userName.isEmpty()) {
            String nick = mAppController.getAppSettings().getUserInfo().getNick();
            // A temporary nick (the phone's digits the server gave) is not the user's own: the
            // user picks one.
            if (nick != null && !nick.isEmpty() && !isTemporary) {
               // The availability watcher is detached before setText, so prefilling the user's own
               // nick does not start a lookup that would report it as unavailable.
               mCreateAccNickInput.removeTextChangedListener(mCreateAccNickInputWatcher);

               // Disabled, deactivated and made unfocusable so the prefilled nick cannot be
               // edited.
               mCreateAccNickInput.setEnabled(false);
               mCreateAccNickInput.setActivated(false);
               mCreateAccNickInput.setFocusable(false);

               mCreateAccNickInput.setText(nick);

               mCreateAccNameInput.requestFocus();
            }

            changeView(ViewIndex.CREATE_ACCOUNT);
         } else {
            mAppController.getAppSettings().getUserInfo().setUserName(userName, true);

            if (avatarId != null)
               mAppController.getAppSettings().getUserInfo().setAvatarId(avatarId, true);

            if (email != null)
               mAppController.getAppSettings().getUserInfo().setEmail(email, true);

            if (phone != null) {
               // "+5511987654321" is stored as "5511987654321".
               if (phone.startsWith("+"))
                  phone = phone.substring(1);
               mAppController.getAppSettings().getUserInfo().setPhoneNumber(phone, true);
            }

            loadMainActivity();
         }
      } else {
         try {
            // A null response throws inside this try and is swallowed by the catch, so the retry
            // dialog still appears.
            JSONArray errorArray = new JSONArray(error.getResponse().toString());
            parseErrorMessage(errorArray, NotificationParams.NotificationType.NOTIFICATION_GET_USER_INFO);
         } catch (Exception e) {
            e.printStackTrace();
         }

         if (mAlertDialog != null)
            mAlertDialog.dismiss();

         AlertDialog.Builder builder = new AlertDialog.Builder(MyRegistrationActivity.this);
         builder.setTitle(getResources().getString(R.string.app_name));
         builder.setMessage(getResources().getString(R.string.dialog_server_error));
         // The retry repeats getUserDetails with the stored device credentials under a fresh
         // progress dialog.
         builder.setNegativeButton("Tentar novamente", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               dialog.cancel();

               showDialog(DialogInfo.DialogType.DIALOG_TYPE_MAS_REQUEST, MAS_SERVER_TIMEOUT_MS);
               getRegistration().getUserDetails(mAppController.getAppSettings().getUserInfo().getDeviceId(), mAppController.getAppSettings().getUserInfo().getDevicePassword());
            }
         });

         mAlertDialog = builder.show();
      }
   }

   /**
    * A successful platform login is registered directly, and the phone number is stored as empty;
    * a failed one is reported and registers nothing.
    */
   @Override
   public void onPlatformRegistrationComplete(String deviceId, String devicePassword, String token, Object userObject, NotificationParams params, ResponseError error)
   {
      dismissProgressDialogs();

      if (error != null)
      {
         showAlertDialog("", getResources().getString(R.string.dialog_server_error));
         return;
      }

      // The token is passed in the nick position of registerUser.
      registerUser(deviceId, devicePassword, token);
      mAppController.getAppSettings().getUserInfo().setPhoneNumber("", true);

      showRegisteredScreen();
   }

   @Override
   public void onPlatformAccountNotFound()
   {
      dismissProgressDialogs();

      mCreateNewAccount = true;
   }

   @Override
   public void onPlatformCreateNewAccount()
   {
      dismissProgressDialogs();

      mCreateNewAccount = true;
      changeView(ViewIndex.LOGIN);
   }

   /**
    * Reply to setUserDetailsComplete. An error whose message is exactly the JSON parser's
    * end-of-input text, which an empty response body produces, counts as success. Other errors
    * give a network alert for an unknown host, go through parseErrorMessage when there is a body,
    * or show unknown error 103. On success the form's nick and name are stored, the profile flag
    * is set so a restart resumes there, and CREATE_PROFILE is shown.
    */
   @Override
   public void onNickSet(NotificationParams params, ResponseError error)
   {
      dismissProgressDialogs();

      if (error != null && (error.getMessage() == null ||
            !error.getMessage().equals("org.json.JSONException: End of input at character 0 of "))) {

         if (error.getMessage() != null && error.getMessage().contains("UnknownHostException"))
            showAlertDialog("", getString(R.string.networkError));
         else if (error.getResponse() != null) {
            JSONArray errorArray = null;
            try {
               errorArray = new JSONArray(error.getResponse().toString());
               parseErrorMessage(errorArray, NotificationParams.NotificationType.NOTIFICATION_GET_USER_INFO);
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
         } else
            showAlertDialog("", getString(R.string.unknow_error_103));
      }
      else
      {
         final UserInfo userInfo = mAppController.getAppSettings().getUserInfo();

         userInfo.updateNick(mCreateAccNickInput.getText().toString(), true);
         userInfo.setUserName(mCreateAccNameInput.getText().toString(), true);
         MyDatabaseHelper.getInstance().setConfigValue("need_complete_profile_key", Boolean.valueOf(true));
         changeView(ViewIndex.CREATE_PROFILE);
      }
   }

   @Override
   public void startFamilyActivityForResult(Intent intent, int flag)
   {
      mCreateNewAccount = false;

      super.startFamilyActivityForResult(intent, flag);
   }

   //################################################################################
   // App Events
   //################################################################################
   @Override
   public AppControllerEvents createAppEventsHandler()
   {
      // Server-side events: a request start opens the progress dialog, missing authentication
      // shows an alert, and an SMS code fills the code box and submits it.
      return new AppControllerEvents(this)
      {
         @Override
         public void onMASRequestStarted(NotificationParams params)
         {
            showDialog(DialogInfo.DialogType.DIALOG_TYPE_MAS_REQUEST, MAS_SERVER_TIMEOUT_MS);
         }

         @Override
         public void onMASMissingAuthentication()
         {
            showAlertDialog(getString(R.string.app_name), "Falha na autenticação");
         }

         @Override
         public void onSMSCode(String code)
         {
            // Codes that arrive when no send is pending are ignored.
            if (!mWaitingSMS)
               return;

            dismissProgressDialogs();

            mSmsConfirmInput.setText(code);
            smsConfirmSend();
         }
      };
   }

   //################################################################################
   // Util
   //################################################################################

   // ------------------------------------- COUNTRY CODE -----------------------------
   private void loadCountryCodes()
   {
      String json = null;

      mCountryCodeList = new ArrayList<>();

      mPhoneNumbersDigits = new TreeMap<>();

      // The whole asset is read into one buffer sized by available() and decoded as UTF-8. On an
      // IO failure the method returns with an empty code list and map and a null mCountryList, so
      // every DDI lookup reports not found.
      try (InputStream is = getAssets().open("phone_code.json"))
      {

         int size = is.available();

         byte[] buffer = new byte[size];

         is.read(buffer);

         json = new String(buffer, "UTF-8");
      }
      catch (IOException ex)
      {
         ex.printStackTrace();
         return;
      }

      try
      {
         mCountryList = new JSONArray(json);

         for (int i = 0; i < mCountryList.length(); ++i)
         {
            JSONObject country = mCountryList.getJSONObject(i);

            // getInt throws for an entry without e164, which ends the loop there. Nothing is added
            // for that entry, so the code list stays index-aligned with mCountryList for every
            // entry already read.
            mCountryCodeList.add(country.getInt("e164"));

            PhoneNumber phoneNumber = new PhoneNumber();
            phoneNumber.maxDigits = country.optInt("max_digits", DEFAULT_PHONE_MAX_DIGITS);
            phoneNumber.minDigits = country.optInt("min_digits", DEFAULT_PHONE_MIN_DIGITS);
            phoneNumber.callEnabled = country.optBoolean("enable_call", false);

            // A code of 0 never enters the map, so numbers entered under it get the default
            // bounds.
            int ddi = country.optInt("e164", 0);
            if(ddi != 0)
               mPhoneNumbersDigits.put(ddi, phoneNumber);
         }
      }
      catch (JSONException e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Linear search that returns the first position of the code, or -1; that position indexes
    * mCountryList.
    */
   private int getCountryCodeIndex(int countryCode)
   {
      for (int i = 0; i < mCountryCodeList.size(); ++i)
      {
         // The stored Integer is unboxed, so this compares values rather than references.
         if (mCountryCodeList.get(i) == countryCode)
            return i;
      }

      return -1;
   }

   private void showCountryList()
   {
      Intent intent = new Intent(this, MyCountryListActivity.class);
      startActivityForResult(intent, SELECT_COUNTRY_ACTIVITY);
   }

   /**
    * A country pick with code 0 is ignored. A profile-register result always reroutes. For terms,
    * the flag is cleared first; OK continues to the main activity, RESULT_QUIT_APP finishes and
    * exits the process, and any other result reroutes only a registered user.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // data is read only for an OK result, so a cancelled picker is ignored.
      if (requestCode == SELECT_COUNTRY_ACTIVITY && resultCode == RESULT_OK)
      {
         int ddi = data.getIntExtra("code", 0);
         String name = data.getStringExtra("name");

         if (ddi == 0)
            return;

         // The watcher is detached so the picked code does not start a lookup; the picker's own
         // name is written directly instead.
         mPhoneDDIInput.removeTextChangedListener(mDDITextWatcher);
         mPhoneDDIInput.setText(String.valueOf(ddi));
         mPhoneDDIInput.addTextChangedListener(mDDITextWatcher);
         mCountryInput.setText(name);
      }
      else if (requestCode == PROFILE_REGISTER_ACTIVITY)
      {
        showRegisteredScreen();
      }
      else if (requestCode == ACCEPT_TERMS_ACTIVITY)
      {
         showingTermsScreen = false;
         if (resultCode == RESULT_OK) {
            onAcceptedTerms();
         }
         else if (resultCode == RESULT_QUIT_APP)
         {
            finish();
            System.exit(0);
         }
         else
         {
            if (isRegistered())
               showRegisteredScreen();
         }
      }
   }

   /**
    * Drives the resend line. Each tick shows the remaining seconds and keeps the line unclickable.
    * Finishing makes it clickable, enables the code box again, ends the waiting state and closes
    * any progress dialog.
    */
   private class MyCountDownTimer extends CountDownTimer {
      public MyCountDownTimer(long millisInFuture, long countDownInterval) {
         super(millisInFuture, countDownInterval);
      }

      @Override
      public void onTick(long milisUntilFinished) {
         // Whole seconds come from integer division: 59999 ms left shows 59.
         String text = String.format(getString(R.string.loginSmsConfirmResendTxt), milisUntilFinished / 1000);
         mSmsConfirmResentTxt.setText(Html.fromHtml(text));
         mSmsConfirmResentTxt.setClickable(false);
      }

      @Override
      public void onFinish() {
         String text = getString(R.string.loginSmsConfirmResendTxt2);
         mSmsConfirmResentTxt.setText(Html.fromHtml(text));
         mSmsConfirmResentTxt.setClickable(true);
         mSmsConfirmInput.setEnabled(true);

         mWaitingSMS = false;

         dismissProgressDialogs();
      }
   }

   //---------------------------------------------------------------------------------------------------
   // RESEND CODE OPTIONS
   //---------------------------------------------------------------------------------------------------
   private void showRetrySendCodeDialog()
   {
      // Offers an SMS resend, a call, or editing the number. The call button's visibility follows
      // the country's enable_call flag, and a code missing from the map leaves the layout's own
      // visibility.
      if(mAlertDialog != null)
         mAlertDialog.dismiss();

      AlertDialog.Builder builder = new AlertDialog.Builder(this);

      LayoutInflater inflater =getLayoutInflater();
      View view = inflater.inflate(R.layout.fragment_resend_code, null);
      Button sms = view.findViewById(R.id.btn_sms);
      Button call = view.findViewById(R.id.btn_call);
      Button edit = view.findViewById(R.id.btn_edit_number);

      if(mPhoneNumbersDigits.containsKey(ddi)){
         if(mPhoneNumbersDigits.get(ddi).callEnabled)
            call.setVisibility(View.VISIBLE);
         else
            call.setVisibility(View.GONE);
      }

      sms.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            if(mAlertDialog != null)
               mAlertDialog.dismiss();
            // Resend runs phoneRegisterSend again with the current input values.
            phoneRegisterSend(false);
         }
      });
      call.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            if(mAlertDialog != null)
               mAlertDialog.dismiss();
            phoneRegisterSend(true);
         }
      });
      edit.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            if(mAlertDialog != null)
               mAlertDialog.dismiss();
            changeView(ViewIndex.PHONE_REGISTER);
         }
      });
      builder.setView(view);
      builder.setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
         }
      });

      mAlertDialog = builder.show();
   }

   private void showNickHint(int color, int message)
   {
      mCreateAccNickError.setText(getString(message));
      mCreateAccNickError.setTextColor(AppController.getColor(MyRegistrationActivity.this, color));
      mCreateAccNickError.setVisibility(View.VISIBLE);
   }

   private void showInvitationCodeHint(int color, int message)
   {
      mErrorInvitationCode.setText(getString(message));
      mErrorInvitationCode.setTextColor(AppController.getColor(MyRegistrationActivity.this, color));
      mErrorInvitationCode.setVisibility(View.VISIBLE);
   }

   private void datePicker() {
      // Start from the stored birth date, or today
      final Calendar c = Calendar.getInstance();
      // Opens on the stored birth date when one exists, otherwise on the current date.
      if (birthDateTs != 0)
         c.setTimeInMillis(birthDateTs);
      mYear = c.get(Calendar.YEAR);
      mMonth = c.get(Calendar.MONTH);
      mDay = c.get(Calendar.DAY_OF_MONTH);


      DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                                                               new DatePickerDialog.OnDateSetListener() {

                                                                  @Override
                                                                  public void onDateSet(DatePicker view, int year,
                                                                                        int monthOfYear, int dayOfMonth) {
                                                                     mYear = year;
                                                                     mMonth = monthOfYear;
                                                                     mDay = dayOfMonth;

                                                                     final Calendar c = Calendar.getInstance();
                                                                     // The month is zero-based, as the picker delivers
                                                                     // it, and the time is set to midnight in the default
                                                                     // time zone.
                                                                     c.set(mYear, mMonth, mDay, 0, 0, 0);

                                                                     // set() leaves the current millisecond field
                                                                     // untouched, so dividing and then multiplying by
                                                                     // 1000 trims it: 1234567890123 becomes
                                                                     // 1234567890000.
                                                                     birthDateTs = c.getTimeInMillis()/1000*1000;

                                                                     setBirthDateText(birthDateTs);
                                                                  }
                                                               }, mYear, mMonth, mDay);
      datePickerDialog.show();
   }

   /**
    * 0 clears the label; any other value is shown in the locale's long date format.
    */
   private void setBirthDateText(long ts)
   {
      String text = "";
      if (ts == 0)
      {
         txtBirthDate.setText(text);
         return;
      }

      text = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(ts);

      txtBirthDate.setText(text);
   }

   /**
    * Stores the switch state and resets the location timer first. When the switch is on but system
    * location is off, a dialog offers the location settings screen, and its cancel turns sharing
    * off and syncs the switch again. When the switch is off, a SET_LOCATION local broadcast with
    * zero latitude and longitude clears the position.
    */
   private void onLocationClicked()
   {
      boolean isChecked = btnLocation.isChecked();
      mAppController.getAppSettings().resetLocationTime();
      mAppController.getAppSettings().getUserInfo().setIsSharingLocation(isChecked,true);

      if (isChecked)
      {
         // Check if location manager is enabled
         if (!mAppController.hasSystemLocationEnabled())
         {
            Log.v(TAG, "getLocation: NO LOCATION PROVIDER ENABLED");
            // A RuntimeException while building or showing the dialog is only logged.
            try {
               mAlertDialog = new AlertDialog.Builder(MyRegistrationActivity.this).setTitle(R.string.app_name)
                       .setMessage("Localização desabilitada, deseja habilitar?")
                       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                             Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                             startActivity(i);
                          }
                       })
                       .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                             mAppController.getAppSettings().getUserInfo().setIsSharingLocation(false, true);
                             btnLocation.setChecked(mAppController.getAppSettings().getUserInfo().isSharingLocation());
                          }
                       }).show();
            } catch (RuntimeException ex)
            {
               ex.printStackTrace();
            }
         }
      }
      else
      {
         Log.v(TAG, "clearLocation");
         Intent clearIntent = new Intent("SET_LOCATION");
         clearIntent.putExtra("EXTRA_LONGITUDE",  0.0d);
         clearIntent.putExtra("EXTRA_LATITUDE",  0.0d);
         LocalBroadcastManager.getInstance(MyRegistrationActivity.this).sendBroadcast(clearIntent);
      }
   }

   /**
    * Walks the error entries, skipping any without both field and cause. device_id not found, or a
    * wrong credentials cause on any field, clears the login and restarts this activity in a fresh
    * task, ending the walk. Nick entries give duplicate, invalid or unknown-101 alerts, and an
    * expired token gives the invitation-not-found alert. Alerts are posted to the UI thread
    * because some callers run inside response listeners, and any exception shows unknown error
    * 102.
    */
   private void parseErrorMessage(JSONArray errorArray, NotificationParams.NotificationType notificationType)
   {
      try
      {
         for (int i = 0; i < errorArray.length(); ++i)
         {
            JSONObject errObject = errorArray.getJSONObject(i);

            if (!errObject.has("field") || !errObject.has("cause"))
               continue;

            if (errObject.getString("field").equalsIgnoreCase("device_id") && errObject.getString("cause").equalsIgnoreCase("not found"))
            {
               mAppController.getAppSettings().getUserInfo().clearLogin();
               Intent intent = new Intent(MyRegistrationActivity.this, MyRegistrationActivity.class);

               intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
               startActivity(intent);
               finish();
               return;
            }
            else if (errObject.getString("cause").equals("wrong credentials"))
            {
               mAppController.getAppSettings().getUserInfo().clearLogin();
               Intent intent = new Intent(MyRegistrationActivity.this, MyRegistrationActivity.class);

               intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
               startActivity(intent);
               finish();
               return;
            }
            else if (errObject.getString("field").equals("nick"))
            {
               if (errObject.getString("cause").equals("duplicate"))
               {
                  runOnUiThread(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        showAlertDialog(getString(R.string.nick_duplicate), getString(R.string.nick_duplicate_message));
                     }
                  });
               }
               else if (errObject.getString("cause").equals("invalid"))
               {
                  runOnUiThread(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        showAlertDialog(getString(R.string.invalid_nick), getString(R.string.invalid_nick_message));
                     }
                  });
               } else
                  runOnUiThread(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        showAlertDialog("", getString(R.string.unknow_error_101));
                     }
                  });
            }
            else if (errObject.getString("field").equals("token"))
            {
               if (errObject.getString("cause").equals("expired"))
               {
                  runOnUiThread(new Runnable() {
                     @Override
                     public void run() {

                        try {
                           showAlertDialog(getString(R.string.invitation_code_not_exist_title), getString(R.string.invitation_code_not_exist_message));
                        }catch (Exception e){
                        }
                     }
                  });
               }
            }
         }
      }
      catch (final Exception e)
      {
         e.printStackTrace();

         runOnUiThread(new Runnable()
         {
            @Override
            public void run()
            {
               showAlertDialog("", getString(R.string.unknow_error_102));
            }
         });
      }
   }

   /**
    * True only when multi-login is off and at least one stored user is registered; with
    * multi-login on it returns false without reading the store.
    */
   private boolean hasValidMultiLogin()
   {
      if (AppSettings.IsMultiLoginEnabled())
         return false;

      List<UserInfo> registeredList = LoginDatabaseHelper.getInstance().getAllUserInfo();
      for (UserInfo user : registeredList)
      {
         if (user.isRegistered())
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Always reports the intent as handled.
    */
   @Override
   protected boolean handleIntent()
   {
      return true;
   }

}
