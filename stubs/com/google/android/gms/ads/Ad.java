package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * What the AdMob stand-in's banner and interstitial share: their ad unit, their listener, and a
 * load that answers later, on the main looper, to the listener that the ad has by then:
 * failed when the ad unit id is empty, else loaded.
 */
final class Ad {

    private static final int ERROR_CODE_INVALID_REQUEST = 1;

    String adUnitId;
    AdListener listener;
    boolean loaded;

    void load() {
        final String unit = adUnitId;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = unit != null && !unit.isEmpty();
                if (listener == null) return;
                if (loaded) {
                    listener.onAdLoaded();
                } else {
                    listener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
                }
            }
        });
    }
}
