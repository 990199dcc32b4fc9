package tv.ip.my.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files the user shares into the app: a copy of the shared content, and images made smaller
 * before they are sent.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";

    /** Copies the content at uri to the cache file name; null when it cannot be read. */
    public static File createTempFileFromUri(Context context, Uri uri, String name) {
        File file = new File(context.getCacheDir(), name);
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null)
                return null;
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) > 0)
                        out.write(buffer, 0, read);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return file;
        } catch (IOException | SecurityException e) {
            Logger.log(TAG, "createTempFileFromUri: " + e);
            return null;
        }
    }

    /**
     * Saves the image at srcPath as a JPEG that fits in maxWidth x maxHeight (keeping its
     * proportions) in a new file of the app named after the nick, and returns its path; null when
     * the image cannot be read or saved.
     */
    public static String saveResizedImage(Context context, String srcPath, int maxWidth, int maxHeight, String nick) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / (options.inSampleSize * 2) >= maxWidth && bounds.outHeight / (options.inSampleSize * 2) >= maxHeight)
            options.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
        if (bitmap == null)
            return null;
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        Bitmap resized = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        try {
            File dir = new File(context.getFilesDir(), "images");
            dir.mkdirs();
            File file = File.createTempFile(nick + "_", ".jpg", dir);
            OutputStream out = new FileOutputStream(file);
            try {
                resized.compress(Bitmap.CompressFormat.JPEG, 85, out);
            } finally {
                out.close();
            }
            return file.getPath();
        } catch (IOException e) {
            Logger.log(TAG, "saveResizedImage: " + e);
            return null;
        }
    }
}
