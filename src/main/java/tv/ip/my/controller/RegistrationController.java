package tv.ip.my.controller;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import tv.ip.my.util.NotificationParams;
import tv.ip.my.util.NotificationParams.NotificationType;

/**
 * The client of the MAS API's registration: phone number and SMS code, nick and password login,
 * and the account's details. Each reply reaches the RegistrationListener on the main thread.
 */
public class RegistrationController {

    /**
     * The registration screen's callbacks. Each gets the reply's NotificationParams (its body in
     * getData(), the account's name in getUserName()) and a ResponseError, null on success.
     */
    public interface RegistrationListener {
        void onRegistrationIdentify(NotificationParams params, ResponseError error);

        void onPhoneRegistrationCompleted(String deviceId, String devicePassword, String phoneNumber,
                                          NotificationParams params, ResponseError error);

        void onActivationRegistrationCompleted(String deviceId, String devicePassword, String nick,
                                               NotificationParams params, ResponseError error);

        void onGuestRegistrationCompleted(String deviceId, String devicePassword, String nick,
                                          NotificationParams params, ResponseError error);

        void onGetUserInfo(String userName, String avatarId, String email, String phone, String sipServer,
                           String sipPassword, String verifyUrl, boolean isTemporary, NotificationParams params,
                           ResponseError error);

        void onPlatformRegistrationComplete(String deviceId, String devicePassword, String token, Object userObject,
                                            NotificationParams params, ResponseError error);

        void onPlatformAccountNotFound();

        void onPlatformCreateNewAccount();

        void onNickSet(NotificationParams params, ResponseError error);
    }

    private final MyServicesController mServices;
    private final RegistrationListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** The number the last code was asked for, which confirmRegister confirms. */
    private String mPhoneNumber;

    public RegistrationController(AppSettings appSettings, RegistrationListener listener) {
        mServices = new MyServicesController(appSettings);
        mListener = listener;
    }

    /**
     * Asks the server to send a code to phoneNumber ("+55 11987654321") by "sms" or "call".
     * → onRegistrationIdentify; a code asked for too soon gives the error [{"field":"backoff","value":ms}].
     */
    public void registerPhone(String phoneNumber, String method) {
        mPhoneNumber = phoneNumber;
        send("POST", "register/phone", MyServicesController.object("phone", phoneNumber, "method", method), null, null,
                NotificationType.NOTIFICATION_REGISTER_PHONE, new Reply() {
                    @Override
                    void done(NotificationParams params, JSONObject body, ResponseError error) {
                        mListener.onRegistrationIdentify(params, error);
                    }
                });
    }

    /**
     * Confirms the last number with the code it received. → onPhoneRegistrationCompleted with the
     * new device's id and password and the account's nick (its phone digits until the user picks
     * one).
     */
    public void confirmRegister(String code) {
        send("POST", "register/confirm", MyServicesController.object("phone", mPhoneNumber, "code", code), null, null,
                NotificationType.NOTIFICATION_CONFIRM_REGISTER, new Reply() {
                    @Override
                    void done(NotificationParams params, JSONObject body, ResponseError error) {
                        mListener.onPhoneRegistrationCompleted(body.optString("device_id", null),
                                body.optString("device_password", null), body.optString("nick", null), params, error);
                    }
                });
    }

    /**
     * Logs in with nick and password. → onActivationRegistrationCompleted with a new device.
     */
    public void activateUser(String nick, String password) {
        send("POST", "login", MyServicesController.object("nick", nick, "password", password), null, null,
                NotificationType.NOTIFICATION_ACTIVATE_USER, new Reply() {
                    @Override
                    void done(NotificationParams params, JSONObject body, ResponseError error) {
                        mListener.onActivationRegistrationCompleted(body.optString("device_id", null),
                                body.optString("device_password", null), body.optString("nick", null), params, error);
                    }
                });
    }

    public void setUserDetailsComplete(String nick, String name, String email, String password, String deviceId,
                                       String devicePassword) {
        setUserDetailsComplete(nick, name, email, password, 0, null, deviceId, devicePassword);
    }

    /**
     * Sets the account's nick, name and details; a null or empty value (0 for birthDate) leaves
     * that one unchanged. → onNickSet; a taken nick gives [{"field":"nick","cause":"duplicate"}].
     */
    public void setUserDetailsComplete(String nick, String name, String email, String password, long birthDate,
                                       String gender, String deviceId, String devicePassword) {
        JSONObject details = MyServicesController.object("nick", nick, "name", name, "email", email, "gender", gender,
                "password", password == null || password.isEmpty() ? null : password, "birth", birthDate != 0 ? birthDate : null);
        send("PUT", "me", details, deviceId, devicePassword, NotificationType.NOTIFICATION_SET_USER_DETAILS, new Reply() {
            @Override
            void done(NotificationParams params, JSONObject body, ResponseError error) {
                mListener.onNickSet(params, error);
            }
        });
    }

    /**
     * → onGetUserInfo with the account's name, avatar id, email, phone and whether its nick is
     * still temporary.
     */
    public void getUserDetails(String deviceId, String devicePassword) {
        send("GET", "me", null, deviceId, devicePassword, NotificationType.NOTIFICATION_GET_USER_INFO, new Reply() {
            @Override
            void done(NotificationParams params, JSONObject body, ResponseError error) {
                mListener.onGetUserInfo(body.optString("name", null), body.optString("avatar", null),
                        body.optString("email", null), body.optString("phone", null), body.optString("sip_server", null),
                        body.optString("sip_password", null), body.optString("verify_url", null),
                        body.optBoolean("temporary"), params, error);
            }
        });
    }

    private void send(String method, String path, JSONObject body, String deviceId, String devicePassword,
                      NotificationType type, Reply reply) {
        mServices.send(method, path, body, deviceId, devicePassword, type, reply);
    }

    /**
     * Hands a reply's body (empty on error) to done() on the main thread.
     */
    private abstract class Reply extends ResponseListener<Object> {
        abstract void done(NotificationParams params, JSONObject body, ResponseError error);

        @Override
        public void onSuccess(Object response, NotificationType type) {
            JSONObject body = ((JSONObject) response).optJSONObject("body");
            post(type, body != null ? body : new JSONObject(), null);
        }

        @Override
        public void onError(ResponseError error, Object response, NotificationType type) {
            post(type, new JSONObject(), error);
        }

        private void post(NotificationType type, final JSONObject body, final ResponseError error) {
            final NotificationParams params = new NotificationParams(type);
            params.setData(body);
            params.setNick(body.optString("nick", null));
            params.setUserName(body.optString("name", null));
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    done(params, body, error);
                }
            });
        }
    }
}
