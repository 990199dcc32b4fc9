// Stand-in for the native library "checkcpu" (tv.ip.myheart.core.CheckCpu) on the Robolectric
// device: the device is a 32-bit ARMv7 phone with NEON, the platform the app supports.
package tv.ip.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import tv.ip.myheart.core.CheckCpu;

@Implements(value = CheckCpu.class, isInAndroidSdk = false)
public class ShadowCheckCpu {
    /** ARM, as the NDK's cpufeatures numbers it. */
    public static int family = 1;
    /** ARMv7 | VFPv3 | NEON. */
    public static int features = 7;

    @Implementation
    protected int getcpufamily() {
        return family;
    }

    @Implementation
    protected int getcpufeatures() {
        return features;
    }
}
