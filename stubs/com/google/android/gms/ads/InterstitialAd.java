package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for AdMob's full-screen ad: it loads as Ad says; show() opens a loaded ad, and the
 * player closes it straight away (the close is heard on the main looper).
 */
public class InterstitialAd {

    private final Ad ad = new Ad();

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        ad.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        ad.listener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        ad.load();
    }

    public void show() {
        final AdListener listener = ad.listener;
        if (!ad.loaded || listener == null) return;
        ad.loaded = false;
        listener.onAdOpened();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdClosed();
            }
        });
    }
}
