/*
 * Reads the active network and the telephony operator from system services on each call and keeps
 * no state but the context and delegate. initialize subscribes to the shared NetworkObservable and
 * returns a first reading, each update re-reads and hands a fresh MobileNetworkInfo to the
 * delegate, and terminate must follow or the singleton keeps this object and its context
 * registered.
 */
package tv.ip.my.controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.Observable;
import java.util.Observer;

import tv.ip.my.model.MobileNetworkInfo;
import tv.ip.my.util.NetworkObservable;

/**
 * Tells the current data connection (mobile or not, the network operator's MCC and MNC, trustable
 * when the SIM's operator is the network's) and, from initialize to terminate, each change of it
 * that the connectivity broadcasts (NetworkObservable) bring.
 */
public class MobileNetworkManager implements Observer {

    public interface MobileNetworkEvents {
        void onNetworkChanged(MobileNetworkInfo newConnection);
    }

    private final Context mContext;
    private final MobileNetworkEvents mDelegate;

    public MobileNetworkManager(Context context, MobileNetworkEvents delegate) {
        mContext = context;
        mDelegate = delegate;
    }

    public MobileNetworkInfo initialize() {
        NetworkObservable.getInstance().addObserver(this);
        return getConnection();
    }

    public void terminate() {
        NetworkObservable.getInstance().deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object intent) {
        // The observable and intent are ignored; every notice re-reads everything, so the delegate
        // may get values equal to the previous ones.
        mDelegate.onNetworkChanged(getConnection());
    }

    private MobileNetworkInfo getConnection() {
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
        boolean mobile = network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_MOBILE;
        TelephonyManager telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephony != null ? telephony.getNetworkOperator() : null;
        String simOperator = telephony != null ? telephony.getSimOperator() : null;
        int mcc = 0, mnc = 0;
        // Only a 5- or 6-digit string is split: the first three digits are the MCC and the rest
        // the MNC, so "12345" gives 123 and 45, and "123456" gives 123 and 456. Anything else
        // leaves both at 0.
        if (operator != null && operator.matches("\\d{5,6}")) {
            mcc = Integer.parseInt(operator.substring(0, 3));
            mnc = Integer.parseInt(operator.substring(3));
        }
        // mcc != 0 is tested first, so equals never runs on a null operator; an operator starting
        // with 000, or a SIM operator that differs, gives false.
        boolean trustable = mcc != 0 && operator.equals(simOperator);
        return new MobileNetworkInfo(mcc, mnc, mobile, trustable);
    }
}
