/*
 * Checks that ChartboostController.showInterstitial succeeds only when an interstitial is cached.
 * It is false before init and while caching, true once, then true again after idle has cached the
 * closed ad's replacement.
 */
package org.cocos2dx.device;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChartboostControllerTest {

    @Test
    public void showsOnlyACachedInterstitialAndCachesTheNextOnClose() {
        Host.start();
        assertFalse("not started", ChartboostController.showInterstitial());
        ChartboostController.initInterstitialAd("app-id", "app-signature");
        assertFalse("still caching", ChartboostController.showInterstitial());
        Host.idle();
        assertTrue(ChartboostController.showInterstitial());
        assertFalse("taken from the cache", ChartboostController.showInterstitial());
        Host.idle();
        assertTrue("cached again after it closed", ChartboostController.showInterstitial());
    }
}
