package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for AdMob's banner view: an empty view that loads as Ad says. Pausing and resuming
 * have no refresh to stop here.
 */
public class AdView extends View {

    private final Ad ad = new Ad();

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        ad.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener adListener) {
        ad.listener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        ad.load();
    }

    public void pause() {
    }

    public void resume() {
    }
}
