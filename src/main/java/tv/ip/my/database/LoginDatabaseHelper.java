/*
 * Keeps one SQLite database per device, opened through a static singleton that createInstance must
 * set before getInstance returns anything. Its users table holds every account stored on the
 * device, and saving an active account through saveUserInfo makes every other stored account
 * inactive; UserInfo.save reaches it through getInstance. Its config table is a key-value store
 * that only classes of this package can read or write, which MyDatabaseHelper does for its callers
 * so the values outlive any account switch.
 */
package tv.ip.my.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import tv.ip.my.controller.UserInfo;

/**
 * The device's own database, shared by every account: the accounts stored on this device (the
 * multi-login list) and the config values, which are chosen before an account exists (servers,
 * accepted terms) and kept per device.
 */
public class LoginDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "login.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Null until createInstance runs; UserInfo.save skips storing while it is null.
     */
    private static LoginDatabaseHelper instance;
    private final Context mContext;

    private LoginDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /** Opens the device database of this application; does nothing when it is already open. */
    public static synchronized void createInstance(Context context) {
        // The application context is kept rather than the caller's, so the helper holds the
        // long-lived context and not a screen's; a new helper is built only when none exists or
        // the existing one was made for a different application context.
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.mContext != appContext)
            instance = new LoginDatabaseHelper(appContext);
    }

    public static LoginDatabaseHelper getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // nick compares case-insensitively through COLLATE NOCASE, so the nick lookup in
        // saveUserInfo matches "Alice" to a stored "alice". Booleans are stored as INTEGER 1 or 0,
        // which the "active = 1" selection and getBoolean rely on.
        db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id TEXT, device_password TEXT, "
                + "nick TEXT COLLATE NOCASE, user_name TEXT, email TEXT, ddi TEXT, phone TEXT, avatar_id TEXT, birth_date INTEGER, "
                + "gender TEXT, active INTEGER, registered INTEGER, guest INTEGER, temporary_nick INTEGER, sharing_location INTEGER)");
        // key is the primary key, so the CONFLICT_REPLACE in setConfigValue keeps one row per key.
        db.execSQL("CREATE TABLE config (key TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    //
    // Accounts
    //

    /** Every account stored on this device, oldest first. */
    public List<UserInfo> getAllUserInfo() {
        List<UserInfo> list = new ArrayList<>();
        // Ordering by the autoincrement _id gives insertion order, hence oldest first.
        Cursor cursor = getReadableDatabase().query("users", null, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext())
                list.add(readUserInfo(cursor));
        } finally {
            cursor.close();
        }
        return list;
    }

    /** The signed-in account, or null when none is active. */
    public UserInfo getActiveUserInfo() {
        // If more than one row were active, the newest one (highest _id) would be returned; the
        // limit of 1 returns at most one row.
        Cursor cursor = getReadableDatabase().query("users", null, "active = 1", null, null, null, "_id DESC", "1");
        try {
            return cursor.moveToFirst() ? readUserInfo(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Stores the account (a new UserInfo of a nick already stored takes that nick's row); an
     * active account makes every other one inactive.
     */
    public synchronized void saveUserInfo(UserInfo user) {
        ContentValues values = new ContentValues();
        values.put("device_id", user.getDeviceId());
        values.put("device_password", user.getDevicePassword());
        values.put("nick", user.getNick());
        values.put("user_name", user.getUserName());
        values.put("email", user.getEmail());
        values.put("ddi", user.getDDI());
        values.put("phone", user.getPhoneNumber());
        values.put("avatar_id", user.getAvatarId());
        values.put("birth_date", user.getBirthDate());
        values.put("gender", user.getGender());
        values.put("active", user.isActive());
        values.put("registered", user.isRegistered());
        values.put("guest", user.isGuest());
        values.put("temporary_nick", user.isTemporaryNick());
        values.put("sharing_location", user.isSharingLocation());

        SQLiteDatabase db = getWritableDatabase();
        // A UserInfo that has never been stored (id -1) first looks for a row with the same nick,
        // so adding an account again on this device reuses its row instead of making a second one.
        if (user.getId() < 0) {
            Cursor cursor = db.query("users", new String[]{"_id"}, "nick = ?", new String[]{user.getNick()}, null, null, null);
            try {
                if (cursor.moveToFirst())
                    user.setId(cursor.getLong(0));
            } finally {
                cursor.close();
            }
        }
        // insert returns the new row id, which is written back into the UserInfo so its later
        // saves update that row.
        if (user.getId() < 0)
            user.setId(db.insert("users", null, values));
        else
            db.update("users", values, "_id = ?", new String[]{String.valueOf(user.getId())});

        // Clearing active on every other row runs after the write so the id is known; e.g. with
        // row 1 active and row 2 inactive, saving row 2 as active leaves only row 2 active, while
        // saving an inactive account touches no other row.
        if (user.isActive()) {
            ContentValues inactive = new ContentValues();
            inactive.put("active", false);
            db.update("users", inactive, "_id != ?", new String[]{String.valueOf(user.getId())});
        }
    }

    private UserInfo readUserInfo(Cursor cursor) {
        UserInfo user = new UserInfo(getString(cursor, "device_id"), getString(cursor, "nick"), getString(cursor, "device_password"),
                getString(cursor, "user_name"), getString(cursor, "email"), getBoolean(cursor, "active"), getBoolean(cursor, "registered"));
        // The setters below are called with save false so reading a row never writes it back.
        user.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        user.setDDI(getString(cursor, "ddi"), false);
        user.setPhoneNumber(getString(cursor, "phone"), false);
        user.setAvatarId(getString(cursor, "avatar_id"), false);
        user.setBirthDate(cursor.getLong(cursor.getColumnIndex("birth_date")), false);
        user.setGender(getString(cursor, "gender"), false);
        user.setGuest(getBoolean(cursor, "guest"), false);
        user.setTemporaryNick(getBoolean(cursor, "temporary_nick"), false);
        user.setIsSharingLocation(getBoolean(cursor, "sharing_location"), false);
        return user;
    }

    /**
     * getColumnIndex finds the column by name, so these helpers do not depend on the column order
     * of the table.
     */
    private static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndex(column));
    }

    private static boolean getBoolean(Cursor cursor, String column) {
        // Any non-zero stored value reads as true, matching the 1 or 0 that ContentValues booleans
        // are stored as.
        return cursor.getInt(cursor.getColumnIndex(column)) != 0;
    }

    //
    // Config values (read and written through MyDatabaseHelper)
    //

    String getConfigValue(String key) {
        // Package-private like its two siblings, so only code of this package, such as
        // MyDatabaseHelper, reaches the config table. Returns null both for a missing key and for
        // a key stored with a null value.
        Cursor cursor = getReadableDatabase().query("config", new String[]{"value"}, "key = ?", new String[]{key}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    void setConfigValue(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // CONFLICT_REPLACE overwrites the row of an existing key instead of failing on the primary
        // key.
        getWritableDatabase().insertWithOnConflict("config", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void removeConfigValue(String key) {
        // Removing an absent key deletes nothing and is not an error.
        getWritableDatabase().delete("config", "key = ?", new String[]{key});
    }
}
