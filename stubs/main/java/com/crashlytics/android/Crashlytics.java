// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), which no registry serves: only
// the members the app calls. It reports nothing.
package com.crashlytics.android;

public class Crashlytics {
    public static void logException(Throwable throwable) {
    }

    public static void log(int priority, String tag, String msg) {
    }
}
