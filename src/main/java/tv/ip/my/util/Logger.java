/*
 * Appends timestamped lines to one file on external storage while echoing each line to logcat, and
 * can read back or delete that file. log, getFileContent and clearLog are static synchronized, so
 * they share the class lock and a read or delete never lands in the middle of a write.
 * logException goes through log, so a stack trace is written the same way as any other line.
 */
package tv.ip.my.util;

import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: each line goes to logcat and to the log file that LogActivity shows and shares
 * (manoBox/log.html on the external storage).
 */
public class Logger {
    private static final String TAG = "Logger";

    /**
     * Built anew on each call from the current external storage root, so every method resolves the
     * same path.
     */
    private static File getLogFile() {
        return new File(Environment.getExternalStorageDirectory() + "/manoBox/log.html");
    }

    public static synchronized void log(String tag, String msg) {
        Log.d(tag, msg);
        File file = getLogFile();
        // Creates the folder on every write, so the first line, and a line written after clearLog,
        // still find it in place.
        file.getParentFile().mkdirs();
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try {
            // The true flag opens the file for appending, so each call adds one line after the
            // earlier ones instead of replacing the file.
            Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            try {
                writer.write(time + " " + tag + ": " + msg + "\n");
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            // A failure is reported to logcat only, because calling log here would try the same
            // file again.
            Log.e(TAG, "log: " + e);
        }
    }

    public static void logException(Exception exception) {
        StringWriter trace = new StringWriter();
        // The whole trace, with its causes, becomes one multi-line entry under this class's tag.
        exception.printStackTrace(new PrintWriter(trace));
        log(TAG, trace.toString());
    }

    /** The log file's text; empty when there is none. */
    public static synchronized String getFileContent() {
        File file = getLogFile();
        if (!file.exists())
            return "";
        try {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0)
                    out.write(buffer, 0, read);
                // Decoded as UTF-8, the same encoding log writes with.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "getFileContent: " + e);
            // To callers, a read failure looks the same as a missing file.
            return "";
        }
    }

    public static synchronized void clearLog() {
        // Only the file is removed; the next log call creates it again.
        getLogFile().delete();
    }
}
