package tv.ip.my.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import tv.ip.my.controller.UserInfo;

/**
 * The database of the signed-in account: its contacts, groups, conversations and messages,
 * invites and channels. There is one database per account; on an account change the callers
 * unload this one and create the next. The config values are the device's (LoginDatabaseHelper)
 * and stay the same across accounts.
 */
public class MyDatabaseHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;

    private static MyDatabaseHelper instance;
    private final LoginDatabaseHelper loginDatabase;

    private MyDatabaseHelper(Context context, String name) {
        super(context, name, null, DATABASE_VERSION);
        loginDatabase = LoginDatabaseHelper.getInstance();
    }

    /**
     * Opens the database of the active account in LoginDatabaseHelper, or the database of no
     * account when none is active.
     */
    public static synchronized void createInstance(Context context) {
        LoginDatabaseHelper.createInstance(context);
        UserInfo user = LoginDatabaseHelper.getInstance().getActiveUserInfo();
        String name = (user == null) ? "my.db" : "my_" + user.getId() + ".db";
        instance = new MyDatabaseHelper(context.getApplicationContext(), name);
    }

    public static MyDatabaseHelper getInstance() {
        return instance;
    }

    /** Closes this database; getInstance returns null until the next createInstance. */
    public synchronized void unload() {
        close();
        if (instance == this)
            instance = null;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    //
    // Config values
    //

    /** The value stored under key, or null. */
    public String getConfigStringValue(String key) {
        return loginDatabase.getConfigValue(key);
    }

    /** The boolean stored under key, or null. */
    public Boolean getConfigBooleanValue(String key) {
        String value = loginDatabase.getConfigValue(key);
        return (value == null) ? null : Boolean.valueOf(value);
    }

    /** The number stored under key, or null. */
    public Integer getConfigIntValue(String key) {
        String value = loginDatabase.getConfigValue(key);
        return (value == null) ? null : Integer.valueOf(value);
    }

    public void setConfigValue(String key, String value) {
        loginDatabase.setConfigValue(key, value);
    }

    public void setConfigValue(String key, Boolean value) {
        loginDatabase.setConfigValue(key, (value == null) ? null : value.toString());
    }

    public void removeConfigValue(String key) {
        loginDatabase.removeConfigValue(key);
    }
}
