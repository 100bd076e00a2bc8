package com.google.android.gms.ads;

/**
 * Stand-in for AdMob's ad listener (the AdMob SDK is not served here): an ad tells it what
 * became of a load and of a shown ad. Every answer does nothing unless overridden.
 */
public abstract class AdListener {
    public void onAdLoaded() {}
    public void onAdFailedToLoad(int errorCode) {}
    public void onAdOpened() {}
    public void onAdClosed() {}
    public void onAdLeftApplication() {}
}
