/*
 * Robolectric tests of AdmobController's static banner and interstitial calls, each run on a
 * freshly started activity. The callbacks the controller makes are checked against the list that
 * Host.idle() returns after running pending work.
 */
package org.cocos2dx.device;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AdmobControllerTest {

    @Before
    public void startGame() {
        AdmobController.adView = null;  // as in a new game: the banner of an earlier test is gone
        Host.start();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void phoneGetsTheBanner() {
        // At xxhdpi (3 pixels per dp), a 360dp-wide screen gets the 320x50 dp banner: 320*3 = 960
        // and 50*3 = 150 pixels.
        assertEquals("{960,150}", AdmobController.getBannerAdSize());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-mdpi")
    public void tabletGetsTheLeaderboard() {
        // At mdpi (1 pixel per dp), the 1280dp-wide screen gets the 728x90 leaderboard unscaled.
        assertEquals("{728,90}", AdmobController.getBannerAdSize());
    }

    @Test
    public void bannerShowsAtTheBottomOnceLoadedAndAskedFor() {
        AdmobController.initBannerAd("banner-unit");
        AdView banner = AdmobController.adView;
        int[] rules = ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        // The load callback arrives only once pending work runs, and a loaded banner stays hidden
        // until the game asks to show it.
        assertEquals(asList("admobDidReceiveAd"), Host.idle());
        assertEquals(View.GONE, banner.getVisibility());
        AdmobController.setBannerAdVisible(true);
        assertEquals(View.VISIBLE, banner.getVisibility());
        AdmobController.setBannerAdVisible(false);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void bannerWithoutUnitIdFailsToLoad() {
        // An empty unit id ends in the failure callback rather than an exception.
        AdmobController.initBannerAd("");
        assertEquals(asList("admobDidFailToReceiveAd"), Host.idle());
    }

    @Test
    public void interstitialShowsOnceLoadedAndReloadsAfterClosing() {
        AdmobController.initInterstitialAd("interstitial-unit");
        // Nothing is shown before the load finishes; after one show it is false again until idle
        // lets the ad close and the next one load.
        assertFalse(AdmobController.showInterstitial());
        Host.idle();
        assertTrue(AdmobController.showInterstitial());
        assertFalse("shown once", AdmobController.showInterstitial());
        Host.idle();
        assertTrue("loaded again after closing", AdmobController.showInterstitial());
    }

    @Test
    public void interstitialLoadsAgainOnShowAfterAFailedLoad() {
        AdmobController.initInterstitialAd("");
        Host.idle();
        assertTrue(AdmobController.interstitialLoadFailed);
        // With the failure flag set, showInterstitial returns false, clears the flag and starts a
        // new load, whose failure sets the flag again on the next idle.
        assertFalse(AdmobController.showInterstitial());
        assertFalse(AdmobController.interstitialLoadFailed);
        Host.idle();
        assertTrue("the second load answered", AdmobController.interstitialLoadFailed);
    }
}
