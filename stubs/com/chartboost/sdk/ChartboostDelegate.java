package com.chartboost.sdk;

/** Stand-in for Chartboost's delegate: it hears what became of a shown interstitial. */
public abstract class ChartboostDelegate {
    public void didCloseInterstitial(String location) {}
    public void didDismissInterstitial(String location) {}
}
