package tv.ip.myheart.core;

/**
 * Probes the CPU through the native checkcpu library. Family codes: 1 ARM, 2 X86, 3 MIPS,
 * 4 ARM64, 5 X86_64, 6 MIPS64; the feature bits depend on the family.
 */
public class CheckCpu
{
    static
    { System.loadLibrary( "checkcpu" ); }

    public native int getcpufamily();
    public native int getcpufeatures();
}
