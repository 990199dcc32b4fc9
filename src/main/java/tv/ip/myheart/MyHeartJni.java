/*
 * Picks and loads the native library once, when the class initializes. CheckCpu reports a CPU
 * family and a feature bitmask, and only an ARM family with the ARMv7 bit leads to a
 * System.loadLibrary call. Every other outcome, including other families and any load error, sets
 * global_failure to 1, and platform names the detected family. getInstance returns the most
 * recently constructed instance, or a new one if none exists.
 */
package tv.ip.myheart;

import android.util.Log;

import tv.ip.myheart.core.CheckCpu;

public class MyHeartJni
{
    /**
     * Set by the constructor, so any new MyHeartJni replaces it.
     */
    private static MyHeartJni mMyHeartJni;

    public static MyHeartJni getInstance()
    {
        // The fallback constructs a new instance, and the constructor stores it for later calls.
        if( mMyHeartJni != null )
            return mMyHeartJni;
        else
            return new MyHeartJni();
    }

    private static String TAG = "MyHeartJni";
    /**
     * Stays UNKNOWN for an ARM CPU without the ARMv7 bit, for an unrecognized family, or after a
     * failed CPU check.
     */
    public static String platform = "UNKNOWN";
    /**
     * Stays 0 only when the ARMv7 library loads; every other path sets it to 1, and nothing resets
     * it.
     */
    public static int global_failure = 0;

    static
    {
        // Check for CPU type

        int families = 0;
        int features = 0;

        // If CheckCpu fails, families stays 0 and falls through to the final else, which also
        // flags failure.
        try
        {
            CheckCpu cpucheck = new CheckCpu();
            families = cpucheck.getcpufamily();
            features = cpucheck.getcpufeatures();

        }
        catch( UnsatisfiedLinkError e)
        {
            Log.e(TAG, "native library is missing // re-install the application...");
            e.printStackTrace();
            global_failure = 1;
        }
        catch( Exception e)
        {
            Log.e(TAG, "problem loading checkcpu.so?");
            e.printStackTrace();
            global_failure = 1;
        }

        // family 1: ARM; feature bits 1 = ARMv7, 2 = VFPv3, 4 = NEON
        if( 1 == families )
        {
            Log.i(TAG, "CPU feature: " + features);

            if ( (1 & features) == 1)
                Log.i(TAG, "CPU feature: ANDROID_CPU_ARM_FEATURE_ARMv7");

            if ( (2 & features) == 2)
                Log.i(TAG, "CPU feature: ANDROID_CPU_ARM_FEATURE_VFPv3");

            if ( (4 & features) == 4 )
                Log.i(TAG, "CPU feature: ANDROID_CPU_ARM_FEATURE_NEON");

            // Worked cases: features 5 (ARMv7 and NEON) loads myheart-v7a-neon, 1 or 3 loads
            // myheart-v7a, and 4 alone logs Not armv7a and flags failure.
            try
            {
                if ( (1 & features) == 1 )
                {
                    if ( (4 & features) == 4 )
                    {
                        Log.d(TAG, "loadLibrary: myheart-v7a-neon");
                        System.loadLibrary( "myheart-v7a-neon" );
                        platform = "ARMv7a-neon";
                    }
                    else
                    {
                        Log.d(TAG, "loadLibrary: myheart-v7a");
                        System.loadLibrary( "myheart-v7a" );
                        platform = "ARMv7a";
                    }
                }
                else
                {
                    Log.e(TAG, "Not armv7a");
                    global_failure = 1;
                }

            }
            catch( UnsatisfiedLinkError e)
            {
                Log.e(TAG, "native library is missing // re-install the application...");
                e.printStackTrace();
                global_failure = 1;
            }
            catch( Exception e)
            {
                Log.e(TAG, "problem loading arm myheart?");
                e.printStackTrace();
                global_failure = 1;
            }
        }
        // family 2: X86
        else if( 2 == families )
        {
            Log.i(TAG, "CPU feature: " + features);

            if ( (1 & features) == 1)
                Log.i(TAG, "CPU feature: ANDROID_CPU_X86_FEATURE_SSSE3");

            if ( (2 & features) == 2 )
                Log.i(TAG, "CPU feature: ANDROID_CPU_X86_FEATURE_POPCNT");

            if ( (4 & features) == 4 )
                Log.i(TAG, "CPU feature: ANDROID_CPU_X86_FEATURE_MOVBE");

            // X86 and every family below set only platform. No library is loaded for them, so
            // global_failure is 1 in each case.
            platform = "X86";
            global_failure = 1;
        }
        // family 3: MIPS
        else if( 3 == families )
        {
            platform = "MIPS";
            global_failure = 1;
        }
        // family 4: ARM64
        else if( 4 == families )
        {
            Log.i(TAG, "CPU feature: " + features);

            if ( (1 & features) == 1 )
                Log.i( TAG, "CPU feature: ANDROID_CPU_ARM64_FEATURE_FP" );

            if ( (2 & features) == 2 )
                Log.i( TAG, "CPU feature: ANDROID_CPU_ARM64_FEATURE_ASIMD" );

            if ( (4 & features) == 4 )
                Log.i( TAG, "CPU feature: ANDROID_CPU_ARM64_FEATURE_AES" );

            platform = "ARMv8a";
            global_failure = 1;
        }
        // family 5: X86_64
        else if( 5 == families )
        {
            platform = "X86_64";
            global_failure = 1;
        }
        // family 6: MIPS64
        else if( 6 == families )
        {
            platform = "MIPS64";
            global_failure = 1;
        }
        else
            global_failure = 1;
    }

    public MyHeartJni()
    { mMyHeartJni = this; }

    /**
     * Resolves against a loaded native library; with no matching library loaded, calling it throws
     * UnsatisfiedLinkError.
     */
    public native String testjni(String test);


}
