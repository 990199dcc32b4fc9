package tv.ip.my.model;

/**
 * The current data connection: whether it is mobile, the operator's MCC and MNC, and whether the
 * operator can be trusted (known from the SIM and the network alike).
 */
public class MobileNetworkInfo {
    private final int mcc;
    private final int mnc;
    private final boolean mobile;
    private final boolean trustable;

    public MobileNetworkInfo(int mcc, int mnc, boolean mobile, boolean trustable) {
        this.mcc = mcc;
        this.mnc = mnc;
        this.mobile = mobile;
        this.trustable = trustable;
    }

    public int getMcc() {
        return mcc;
    }

    public int getMnc() {
        return mnc;
    }

    public boolean isMobile() {
        return mobile;
    }

    public boolean isTrustable() {
        return trustable;
    }

    public MobileNetworkInfo getCopy() {
        return new MobileNetworkInfo(mcc, mnc, mobile, trustable);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MobileNetworkInfo))
            return false;
        MobileNetworkInfo other = (MobileNetworkInfo) o;
        return mcc == other.mcc && mnc == other.mnc && mobile == other.mobile && trustable == other.trustable;
    }

    @Override
    public int hashCode() {
        return ((mcc * 1000 + mnc) * 2 + (mobile ? 1 : 0)) * 2 + (trustable ? 1 : 0);
    }
}
