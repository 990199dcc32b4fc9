package tv.ip.my.util;

import android.content.Intent;

import java.util.Observable;

/**
 * Hands each connectivity change (the broadcast's intent) to the observers.
 */
public class NetworkObservable extends Observable {
    private static final NetworkObservable instance = new NetworkObservable();

    public static NetworkObservable getInstance() {
        return instance;
    }

    public void updateValue(Intent intent) {
        setChanged();
        notifyObservers(intent);
    }
}
