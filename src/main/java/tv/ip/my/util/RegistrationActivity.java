package tv.ip.my.util;

import android.content.Intent;
import android.os.Bundle;

import tv.ip.my.activities.MyBaseActivity;
import tv.ip.my.controller.RegistrationController;
import tv.ip.my.controller.ResponseError;

/**
 * The base of the screens that register the user or change the account's details
 * (MyRegistrationActivity, ProfileActivity). onCreate builds the screen through setupActivity.
 * getRegistration() sends the registration requests, and each reply comes back to the
 * RegistrationListener callback of the same name: they do nothing here, and each screen overrides
 * the ones it waits for.
 */
public abstract class RegistrationActivity extends MyBaseActivity implements RegistrationController.RegistrationListener {
    private RegistrationController mRegistration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These screens are where a user without a registration goes.
        needRegisteredUser = false;
        super.onCreate(savedInstanceState);

        setupActivity();

        if (handleIntent() && !isRegistered())
            searchLoginInformation(false);
    }

    /** Builds the screen: its layout and listeners. */
    protected abstract void setupActivity();

    /** Takes what the starting intent brings; true once it is taken. */
    protected abstract boolean handleIntent();

    /** True when the device holds a registered, active account. */
    protected abstract boolean isRegistered();

    /** Goes on to the screen a registered user sees next. */
    protected abstract void showRegisteredScreen();

    /** The registration client, whose replies reach this screen's callbacks on the main thread. */
    public RegistrationController getRegistration() {
        if (mRegistration == null)
            mRegistration = new RegistrationController(mAppController.getAppSettings(), this);
        return mRegistration;
    }

    /**
     * Looks for a login that another app of the family keeps on this device, to sign in with it;
     * true when one was found and is being checked (its reply comes to
     * onPlatformRegistrationComplete). That sign-in service is not part of this build, so there is
     * none to find.
     */
    protected boolean searchLoginInformation(boolean forceCheck) {
        return false;
    }

    /** Opens a screen of another app of the family, whose result brings its login. */
    public void startFamilyActivityForResult(Intent intent, int flag) {
        startActivityForResult(intent, flag);
    }

    @Override
    public void onRegistrationIdentify(NotificationParams params, ResponseError error) {
    }

    @Override
    public void onPhoneRegistrationCompleted(String deviceId, String devicePassword, String phoneNumber,
                                             NotificationParams params, ResponseError error) {
    }

    @Override
    public void onActivationRegistrationCompleted(String deviceId, String devicePassword, String nick,
                                                  NotificationParams params, ResponseError error) {
    }

    @Override
    public void onGuestRegistrationCompleted(String deviceId, String devicePassword, String nick,
                                             NotificationParams params, ResponseError error) {
    }

    @Override
    public void onGetUserInfo(String userName, String avatarId, String email, String phone, String sipServer,
                              String sipPassword, String verifyUrl, boolean isTemporary, NotificationParams params,
                              ResponseError error) {
    }

    @Override
    public void onPlatformRegistrationComplete(String deviceId, String devicePassword, String token, Object userObject,
                                               NotificationParams params, ResponseError error) {
    }

    @Override
    public void onPlatformAccountNotFound() {
    }

    @Override
    public void onPlatformCreateNewAccount() {
    }

    @Override
    public void onNickSet(NotificationParams params, ResponseError error) {
    }
}
