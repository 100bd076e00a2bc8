package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Chartboost SDK (ad services are not rebuilt here). Once started, caching an
 * interstitial for a location succeeds later, on the main looper; showing a cached one takes it
 * from the cache, and the player closes it, so the delegate hears close, then dismiss.
 * The activity lifecycle calls are accepted and change nothing.
 */
public final class Chartboost {

    private static final Set<String> cached = new HashSet<>();
    private static boolean started;
    private static ChartboostDelegate delegate;

    private Chartboost() {}

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        started = true;
    }

    public static void onCreate(Activity activity) {}

    public static void onStart(Activity activity) {}

    public static void onPause(Activity activity) {}

    public static void onResume(Activity activity) {}

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    public static void cacheInterstitial(final String location) {
        if (!started) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cached.add(location);
            }
        });
    }

    public static boolean hasInterstitial(String location) {
        return cached.contains(location);
    }

    public static void showInterstitial(final String location) {
        if (!cached.remove(location)) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (delegate == null) return;
                delegate.didCloseInterstitial(location);
                delegate.didDismissInterstitial(location);
            }
        });
    }
}
