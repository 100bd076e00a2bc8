/*
 * Drives Chartboost home-screen interstitials for a Cocos2d-x activity. initInterstitialAd starts
 * the SDK once on the UI thread and caches an ad, and a delegate re-caches after each dismissal or
 * close; showInterstitial shows a cached ad or requests one. The static hasInitAd flag gates
 * showing and the pause and resume forwarding, and setActivity has to precede initInterstitialAd,
 * which uses the activity without a null check.
 */
package org.cocos2dx.device;

import android.app.Activity;

import com.chartboost.sdk.CBLocation;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;

import org.cocos2dx.lib.Cocos2dxActivity;

public class ChartboostController {    
    private static ChartboostController controller = null;
    static Cocos2dxActivity myActivity = null;
    static boolean hasInitAd = false;
    
    
    
    private ChartboostController(){};
    public synchronized static ChartboostController getInstance() {
        if (controller == null) {
            controller = new ChartboostController();
        }
        return controller;
    }
    
    public static void destoryInstance() {
        if (controller != null) {
            // 释放各类资源
            
            controller = null;
            System.gc();
        }
    }
    
    public void setActivity(Activity activity) {
        if (activity instanceof Cocos2dxActivity) {
            myActivity = (Cocos2dxActivity)activity;
        }else 
            throw new  IllegalArgumentException("activity参数必须设置为Cocos2dxActivity类型, 且不为null. ");
    }
    
    /**
     * Each call posts a task, but only the first one to run on the UI thread initializes the SDK;
     * later calls ignore their credentials.
     */
    public static void initInterstitialAd(final String appId, final String appSignature) {
        myActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Set before the SDK calls so any task queued behind this one skips
                // initialization.
                if (!hasInitAd) {
                    hasInitAd = true;
                    Chartboost.startWithAppId(myActivity, appId, appSignature);
                    Chartboost.onStart(myActivity);
                    Chartboost.onCreate(myActivity);
                    Chartboost.cacheInterstitial(CBLocation.LOCATION_HOME_SCREEN);
                    Chartboost.setDelegate(new ChartboostDelegate() {
                        @Override
                        public void didDismissInterstitial(String location) {
                            Chartboost.cacheInterstitial(CBLocation.LOCATION_HOME_SCREEN);
                        }
                        
                        @Override
                        public void didCloseInterstitial(String location) {
                            Chartboost.cacheInterstitial(CBLocation.LOCATION_HOME_SCREEN);
                        }
                    });
                }
            }
        });
    }
    
    /**
     * Returns true only when a cached interstitial was shown. When none is cached it requests one
     * and returns false, so a later call may succeed; before initialization it does nothing and
     * returns false.
     */
    public static boolean showInterstitial() {
        boolean result = false;
        if (hasInitAd) {
            if (Chartboost.hasInterstitial(CBLocation.LOCATION_HOME_SCREEN)) {
                Chartboost.showInterstitial(CBLocation.LOCATION_HOME_SCREEN);
                result = true;
            }else {
                Chartboost.cacheInterstitial(CBLocation.LOCATION_HOME_SCREEN);
            }
        }
        return result;
    }
    
    
    /**
     * Lifecycle events are forwarded only after initialization, since the SDK has not been started
     * before then.
     */
    public static void activityOnPause() {
        if (myActivity != null && hasInitAd) {
            Chartboost.onPause(myActivity);
        }
    }
    
    public static void activityOnResume() {
        if (myActivity != null && hasInitAd) {
            Chartboost.onResume(myActivity);
        }
    }
}
