package tv.ip.my.controller;

import tv.ip.my.database.LoginDatabaseHelper;

/**
 * The account of one user on this device: its registration and login state, its identity and
 * profile. Setters whose last argument is {@code save} store the account in
 * {@link LoginDatabaseHelper} when it is true.
 */
public class UserInfo {
    private long id = -1;
    private String deviceId;
    private String devicePassword;
    private String nick;
    private String userName;
    private String email;
    private String ddi = "";
    private String phoneNumber = "";
    private String avatarId = "";
    private long birthDate = 0;
    private String gender = "";
    private boolean active;
    private boolean registered;
    private boolean guest = false;
    private boolean temporaryNick = false;
    private boolean sharingLocation = false;

    public UserInfo(String deviceId, String nick, String devicePassword, String userName, String email, boolean active, boolean registered) {
        this.deviceId = deviceId;
        this.nick = nick;
        this.devicePassword = devicePassword;
        this.userName = userName;
        this.email = email;
        this.active = active;
        this.registered = registered;
    }

    /**
     * Stores the account: a new row the first time, that row afterwards.
     */
    public void save() {
        if (LoginDatabaseHelper.getInstance() != null)
            LoginDatabaseHelper.getInstance().saveUserInfo(this);
    }

    /**
     * Forgets the login (device id and password) after the server refused it: the account is no
     * longer registered nor active, so the registration screens show again.
     */
    public void clearLogin() {
        deviceId = "";
        devicePassword = "";
        registered = false;
        active = false;
        save();
    }

    /** The row of this account in LoginDatabaseHelper, -1 before it is first stored. */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isRegisteredAndActive() {
        return registered && active;
    }

    public boolean isRegistered() {
        return registered;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active, boolean save) {
        this.active = active;
        if (save) save();
    }

    public boolean isGuest() {
        return guest;
    }

    public void setGuest(boolean guest, boolean save) {
        this.guest = guest;
        if (save) save();
    }

    /** True while the nick is one the server gave (a phone number or token), not one the user chose. */
    public boolean isTemporaryNick() {
        return temporaryNick;
    }

    public void setTemporaryNick(boolean temporaryNick, boolean save) {
        this.temporaryNick = temporaryNick;
        if (save) save();
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDevicePassword() {
        return devicePassword;
    }

    public String getNick() {
        return nick;
    }

    /** Sets the nick the user chose, which is no longer temporary. */
    public void updateNick(String nick, boolean save) {
        this.nick = nick;
        this.temporaryNick = false;
        if (save) save();
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName, boolean save) {
        this.userName = userName;
        if (save) save();
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email, boolean save) {
        this.email = email;
        if (save) save();
    }

    public String getDDI() {
        return ddi;
    }

    public void setDDI(String ddi, boolean save) {
        this.ddi = ddi;
        if (save) save();
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber, boolean save) {
        this.phoneNumber = phoneNumber;
        if (save) save();
    }

    /**
     * The phone number with its country code, "+55 11987654321"; empty without a number. A
     * number that already starts with "+" is given as it is.
     */
    public String getQualifiedNumber() {
        if (phoneNumber == null || phoneNumber.isEmpty())
            return "";
        if (phoneNumber.startsWith("+") || ddi == null || ddi.isEmpty())
            return phoneNumber;
        return "+" + ddi + " " + phoneNumber;
    }

    public String getAvatarId() {
        return avatarId;
    }

    public void setAvatarId(String avatarId, boolean save) {
        this.avatarId = avatarId;
        if (save) save();
    }

    /** Birth date in ms, 0 when unset. */
    public long getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(long birthDate, boolean save) {
        this.birthDate = birthDate;
        if (save) save();
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender, boolean save) {
        this.gender = gender;
        if (save) save();
    }

    public boolean isSharingLocation() {
        return sharingLocation;
    }

    public void setIsSharingLocation(boolean sharingLocation, boolean save) {
        this.sharingLocation = sharingLocation;
        if (save) save();
    }
}
