/*
 * Bridges a Cocos2d-x activity to Google Mobile Ads: it creates a bottom banner and an
 * interstitial on the UI thread, reports banner load results to native code and tells callers
 * whether an interstitial could be shown. All state sits in static fields shared by every method,
 * so setActivity on the instance from getInstance has to run before the ad methods; without an
 * activity most methods do nothing, and getBannerAdSize has no such check. Interstitial readiness
 * flows from listener callbacks through two flags that showInterstitial consumes, and closing an
 * interstitial starts the next load.
 */
package org.cocos2dx.device;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AdmobController {    
    /**
     * Singleton instance; it is only needed to reach setActivity, since every ad method is static.
     */
    private static AdmobController controller = null;

    /**
     * Activity that hosts the ad views and whose UI thread runs all view work; set only by
     * setActivity.
     */
    static Cocos2dxActivity myActivity = null;
    /**
     * Banner view, null until the UI-thread task in initBannerAd runs; its presence gates the
     * visibility and lifecycle methods.
     */
    static AdView adView = null;

    
    /**
     * Current interstitial; cleared at once by initInterstitialAd and rebuilt later on the UI
     * thread.
     */
    static InterstitialAd interstitial = null;
    /**
     * Kept so reloads after a close or a failed load reuse the same unit id.
     */
    static String interstitialAdUnitId = null;
    /**
     * Volatile because the ad listener sets these flags on the UI thread while showInterstitial
     * reads and clears them on its caller's thread. Loaded means an ad is waiting to be shown;
     * failed means the last load did not succeed and the next show attempt should retry.
     */
    static volatile boolean interstitialLoaded = false;
    static volatile boolean interstitialLoadFailed = false;
    
    
    private AdmobController(){};
    public synchronized static AdmobController getInstance() {
        if (controller == null) {
            controller = new AdmobController();
        }
        return controller;
    }
    
    /**
     * Only drops the singleton reference; the static activity, banner and interstitial stay in
     * place.
     */
    public static void destoryInstance() {
        if (controller != null) {
    	    // 释放各类资源
    	
    	    controller = null;
    	    System.gc();
        }
    }
    
    /**
     * Throws IllegalArgumentException for null or any activity that is not a Cocos2dxActivity,
     * leaving the previous activity in place.
     */
    public void setActivity(Activity activity) {
        if (activity instanceof Cocos2dxActivity) {
            myActivity = (Cocos2dxActivity)activity;
        }else 
            throw new  IllegalArgumentException("activity参数必须设置为Cocos2dxActivity类型, 且不为null. ");
    }
    
    /**
     * Implemented in native code; invoked from the banner listener on the UI thread after each
     * load attempt.
     */
    public native static void admobDidReceiveAd();
    public native static void admobDidFailToReceiveAd();
    
    /**
     * Picks, among the leaderboard, full banner and banner sizes that fit the screen, the one
     * whose height is closest to 15% of the screen height; a later size replaces an earlier one
     * only when strictly closer, and the smart banner is the fallback when none fit. Example at
     * one pixel per dp on an 800x480 screen: leaderboard gives 90/480=0.1875 (distance 0.0375),
     * full banner 60/480=0.125 (distance 0.025) wins, banner 50/480≈0.104 (distance 0.046) loses.
     * Returns the chosen pixel size as "{width,height}".
     */
    public static String getBannerAdSize() {
        DisplayMetrics dm = myActivity.getResources().getDisplayMetrics();  
        int w_screen = dm.widthPixels;   
        int h_screen = dm.heightPixels;   
        AdSize admobSize = AdSize.SMART_BANNER;
        // Starting at 0 means the first fitting size is accepted whenever its ratio lies strictly
        // between 0 and 0.3.
        float factor = 0; 
        if (w_screen >= AdSize.LEADERBOARD.getWidthInPixels(myActivity) && h_screen >= AdSize.LEADERBOARD.getHeightInPixels(myActivity)) {      
            float tempFactor = (float)AdSize.LEADERBOARD.getHeightInPixels(myActivity)/h_screen;
            if (Math.abs(tempFactor - 0.15) < Math.abs(factor - 0.15)) {
                factor = tempFactor;
                admobSize = AdSize.LEADERBOARD;
            }
        }
        
        if (w_screen >= AdSize.FULL_BANNER.getWidthInPixels(myActivity) && h_screen >= AdSize.FULL_BANNER.getHeightInPixels(myActivity)) {      
            float tempFactor = (float)AdSize.FULL_BANNER.getHeightInPixels(myActivity)/h_screen;
            if (Math.abs(tempFactor - 0.15) < Math.abs(factor - 0.15)) {
                factor = tempFactor;
                admobSize = AdSize.FULL_BANNER;
            }
        }
        
        if (w_screen >= AdSize.BANNER.getWidthInPixels(myActivity) && h_screen >= AdSize.BANNER.getHeightInPixels(myActivity)) {      
            float tempFactor = (float)AdSize.BANNER.getHeightInPixels(myActivity)/h_screen;
            if (Math.abs(tempFactor - 0.15) < Math.abs(factor - 0.15)) {
                // factor is left unchanged here because no comparison follows.
                admobSize = AdSize.BANNER;
            }
        }
        
        return "{" + admobSize.getWidthInPixels(myActivity) + "," + admobSize.getHeightInPixels(myActivity) + "}";
    }
    
    /**
     * Stores the unit id and drops the old interstitial immediately, then builds and starts
     * loading a new one on the UI thread. Without an activity only the id is stored. The loaded
     * and failed flags are not reset here, so an earlier failure flag stays set until
     * showInterstitial consumes it.
     */
    public static void initInterstitialAd(String adUnitId) {
        interstitialAdUnitId = adUnitId;
        interstitial = null;
        if (myActivity != null) {
            myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    interstitial = new InterstitialAd(myActivity);
                    interstitial.setAdUnitId(interstitialAdUnitId);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    interstitial.loadAd(adRequest);
                    // The listener only updates the flags; onAdClosed calls initInterstitialAd
                    // again so a fresh ad starts loading after each one is shown.
                    interstitial.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            interstitialLoaded = true;
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            interstitialLoadFailed = true;
                        }

                        @Override
                        public void onAdOpened() {
                        }

                        @Override
                        public void onAdClosed() {
                            initInterstitialAd(interstitialAdUnitId);
                        }

                        @Override
                        public void onAdLeftApplication() {
                        }
                    });
                }
            });
        }
    }
    
    /**
     * Returns true when a loaded ad existed, false otherwise; the show itself is posted to the UI
     * thread. The loaded flag is cleared before posting so repeated calls cannot show the same ad
     * twice. After a failed load it clears the failure flag, starts a new load and returns false;
     * while a load is still pending both flags are false and nothing happens.
     */
    public static boolean showInterstitial() {
        boolean result = false;
        if (interstitialLoaded) {
            interstitialLoaded = false;
            if (myActivity != null) {
                myActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        interstitial.show();
                    }
                });
            }
            result = true;
        }else if (interstitialLoadFailed) {
            interstitialLoadFailed = false;
            initInterstitialAd(interstitialAdUnitId);
        }
        return result;
    }
    
    /**
     * Creates the banner only when none exists and an activity is set. The view is assigned inside
     * the UI-thread task, so adView stays null until that task runs.
     */
    public static void initBannerAd(final String adUnitId) {
        if (adView == null && myActivity != null) {
            myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DisplayMetrics dm = myActivity.getResources().getDisplayMetrics();  
                    int w_screen = dm.widthPixels;   
                    int h_screen = dm.heightPixels;   
                    AdSize admobSize = AdSize.SMART_BANNER;
                    // Same size rule as getBannerAdSize, so on the same screen the size reported
                    // to native code matches the view created here.
                    float factor = 0; 
                    if (w_screen >= AdSize.LEADERBOARD.getWidthInPixels(myActivity) && h_screen >= AdSize.LEADERBOARD.getHeightInPixels(myActivity)) {      
                        float tempFactor = (float)AdSize.LEADERBOARD.getHeightInPixels(myActivity)/h_screen;
                        if (Math.abs(tempFactor - 0.15) < Math.abs(factor - 0.15)) {
                            factor = tempFactor;
                            admobSize = AdSize.LEADERBOARD;
                        }
                    }
                    
                    if (w_screen >= AdSize.FULL_BANNER.getWidthInPixels(myActivity) && h_screen >= AdSize.FULL_BANNER.getHeightInPixels(myActivity)) {      
                        float tempFactor = (float)AdSize.FULL_BANNER.getHeightInPixels(myActivity)/h_screen;
                        if (Math.abs(tempFactor - 0.15) < Math.abs(factor - 0.15)) {
                            factor = tempFactor;
                            admobSize = AdSize.FULL_BANNER;
                        }
                    }
                    
                    if (w_screen >= AdSize.BANNER.getWidthInPixels(myActivity) && h_screen >= AdSize.BANNER.getHeightInPixels(myActivity)) {      
                        float tempFactor = (float)AdSize.BANNER.getHeightInPixels(myActivity)/h_screen;
                        if (Math.abs(tempFactor - 0.15) < Math.abs(factor - 0.15)) {
                            admobSize = AdSize.BANNER;
                        }
                    }
                    
                    // A full-screen RelativeLayout is overlaid on the content so the banner can be
                    // pinned to the bottom centre above the game view.
                    RelativeLayout layout = new RelativeLayout(myActivity); 
                    myActivity.addContentView(layout, new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    RelativeLayout.LayoutParams view_para = new RelativeLayout.LayoutParams(admobSize.getWidthInPixels(myActivity),admobSize.getHeightInPixels(myActivity));     
                    view_para.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    view_para.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    
                    adView = new AdView(myActivity);
                    adView.setAdUnitId(adUnitId);
                    adView.setAdSize(admobSize);
                    adView.setLayoutParams(view_para);
                    // Starts hidden; it appears only after setBannerAdVisible(true), even once an
                    // ad has loaded.
                    adView.setVisibility(View.GONE);
                    layout.addView(adView);
                    
                    // Forwards each load success or failure to the matching native callback.
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            admobDidReceiveAd();
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            admobDidFailToReceiveAd();
                        }

                        @Override
                        public void onAdOpened() {
                        }

                        @Override
                        public void onAdClosed() {
                        }

                        @Override
                        public void onAdLeftApplication() {
                        }
                    });
                    
                    // Loading begins only after the listener is attached, so the first result
                    // reaches native code.
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                }
            });
        }
        
    }
    
    /**
     * Switches between VISIBLE and GONE on the UI thread; GONE also removes the banner from
     * layout. Calls made before the banner exists are ignored.
     */
    public static void setBannerAdVisible(final boolean visible) {
        if (adView != null) {
            myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (visible)
                        adView.setVisibility(View.VISIBLE);
                    else
                        adView.setVisibility(View.GONE);
                }
            });
        }
    }
    
    /**
     * Forwards the host activity's pause to the banner on the caller's thread; does nothing before
     * the banner exists.
     */
    public static void activityOnPause() {
        if (adView != null) {
            adView.pause();
        }
    }
    
    /**
     * Counterpart of activityOnPause, resuming the banner when the host activity resumes.
     */
    public static void activityOnResume() {
        if (adView != null) {
            adView.resume();
        }
    }
}
