/*
 * Checks that purchases and restores are refused while billing setup has not succeeded, and that
 * they work once it has. Without the billing service installed, setup fails and each request
 * answers only iapNotSupport. After the service is installed and initIap is called again, a
 * restore runs normally.
 */
package org.cocos2dx.device;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.android.vending.billing.InAppBillingService;

import org.cocos2dx.game.NativeCallbacks;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleIapSetupTest {

    @Test
    public void purchasesAreNotSupportedUntilSetupSucceeded() throws InterruptedException {
        Host.start();
        GoogleIapController.initIap("app-public-key");
        Host.idle();
        GoogleIapController.startRequestWithProductIdentifier("gems_consume");
        GoogleIapController.startRestore();
        // There is no iapWillStart, so each refusal comes before any purchase flow starts.
        assertEquals(asList("iapNotSupport", "iapNotSupport"), Host.idle());

        InAppBillingService.install(RuntimeEnvironment.getApplication());
        GoogleIapController.initIap("app-public-key");
        Host.idle();
        NativeCallbacks.clear();
        GoogleIapController.startRestore();
        assertEquals(asList("iapWillStart", "restoredDidFinished", "iapDidEnded"), Host.waitFor("iapDidEnded"));
    }
}
