// Host adaptation for Fresco's native library loader (com.facebook.soloader.SoLoader) on the
// Robolectric device: there is no native library folder to look in, so init and loadLibrary load
// nothing. Fresco's Java image pipeline runs as it is.
package tv.ip.stubs;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SoLoader.class, isInAndroidSdk = false)
public class ShadowSoLoader {
    @Implementation
    protected static void init(Context context, int flags) {
    }

    @Implementation
    protected static boolean loadLibrary(String shortName) {
        return true;
    }

    @Implementation
    protected static boolean loadLibrary(String shortName, int loadFlags) {
        return true;
    }
}
