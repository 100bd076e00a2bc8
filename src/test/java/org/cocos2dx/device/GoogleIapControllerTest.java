/*
 * Drives GoogleIapController inside an AppActivity under Robolectric, with the Play billing
 * service bound in the same process, and checks the order of native calls the game's C++ half
 * hears, as NativeCallbacks records them. Each test starts from startGameWithPlayStore, which
 * installs the billing service before it starts the activity and calls initIap. A purchase result
 * is delivered through onActivityResult under the request code the buy screen was launched with.
 * Inventory queries and consumes are awaited with Host.waitFor, which polls the main looper,
 * rather than a single Host.idle.
 */
package org.cocos2dx.device;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.util.IabResult;
import org.cocos2dx.cpp.util.Purchase;
import org.cocos2dx.game.NativeCallbacks;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GoogleIapControllerTest {

    /**
     * Request code the buy screen is launched with, as the tests assert after
     * startRequestWithProductIdentifier; a result under any other code is not taken as the
     * purchase's.
     */
    private static final int RC_REQUEST = 10001;

    /**
     * A fresh billing service for each test; own() gives the player an item that the inventory
     * lists and that a consume can remove.
     */
    private InAppBillingService playStore;
    /**
     * Used both to read the last buy-screen request and to deliver its result back to the
     * activity.
     */
    private ShadowActivity activity;

    @Before
    public void startGameWithPlayStore() {
        // Installed before the activity starts and before initIap, so that setup can find and bind
        // the service.
        playStore = InAppBillingService.install(RuntimeEnvironment.getApplication());
        AppActivity app = Host.start().get();
        activity = shadowOf(app);
        // Not the game's real key: a purchase whose data the Play Store signed can't verify here
        GoogleIapController.initIap("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA");
        // Runs the setup's queued work before any test calls the controller.
        Host.idle();
    }

    /**
     * Builds what a successful buy screen returns: response code 0, purchase JSON naming the sku
     * under token-1, and the given signature.
     */
    private static Intent purchaseResult(String sku, String signature) {
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-1\"}")
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Test
    public void consumablePurchaseFailsWhenCancelledOrNotVerified() {
        GoogleIapController.startRequestWithProductIdentifier("gems_consume");
        assertEquals(RC_REQUEST, activity.getLastIntentSenderRequest().requestCode);
        // A result under the wrong request code is ignored, so only iapWillStart has been heard.
        activity.callOnActivityResult(RC_REQUEST + 1, Activity.RESULT_CANCELED, null);
        assertEquals(asList("iapWillStart"), Host.idle());
        // Cancelling the real request reports purchaseFailed, then iapDidEnded.
        activity.callOnActivityResult(RC_REQUEST, Activity.RESULT_CANCELED, null);
        assertEquals(asList("iapWillStart", "purchaseFailed", "iapDidEnded"), Host.idle());

        // Even with the item owned and a result of RESULT_OK, the signature does not verify
        // against the key given to initIap, so the purchase fails.
        playStore.own("gems_consume", "token-1");
        // Clears the recorded calls so the second attempt's sequence is checked on its own.
        NativeCallbacks.clear();
        GoogleIapController.startRequestWithProductIdentifier("gems_consume");
        activity.callOnActivityResult(RC_REQUEST, Activity.RESULT_OK, purchaseResult("gems_consume", "c2lnbmF0dXJl"));
        assertEquals(asList("iapWillStart", "purchaseFailed", "iapDidEnded"), Host.idle());
    }

    @Test
    public void verifiedConsumablePurchaseIsConsumedBeforeItSucceeds() throws Exception {
        // Begins behind the signature check, with the purchase that it let through
        playStore.own("gems_consume", "token-1");
        // Calls the listener directly. The item is owned under token-1, so the consume succeeds,
        // and only then is success reported with the sku.
        GoogleIapController.purchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "Success"),
                new Purchase("{\"productId\":\"gems_consume\",\"purchaseToken\":\"token-1\"}"));
        assertEquals(asList("purchaseSuccessed(gems_consume)", "iapDidEnded"), Host.waitFor("iapDidEnded"));

        // consumed: it is no longer owned, so it can't be consumed again
        NativeCallbacks.clear();
        // The first consume removed token-1, so this consume fails, and purchaseFailed is reported
        // instead of a success.
        GoogleIapController.purchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "Success"),
                new Purchase("{\"productId\":\"gems_consume\",\"purchaseToken\":\"token-1\"}"));
        assertEquals(asList("purchaseFailed", "iapDidEnded"), Host.waitFor("iapDidEnded"));
    }

    @Test
    public void nonConsumablePurchaseQueriesTheInventoryFirst() throws InterruptedException {
        GoogleIapController.startRequestWithProductIdentifier("noads");
        // Returns once the inventory query has ended with iapDidEnded; the buy screen is checked
        // only after that.
        Host.waitFor("iapDidEnded");
        ShadowActivity.IntentSenderRequest buyScreen = activity.getLastIntentSenderRequest();
        assertNotNull("the buy screen opens once nothing is owned", buyScreen);
        assertEquals(RC_REQUEST, buyScreen.requestCode);
        NativeCallbacks.clear();
        // Cancelling then gives purchaseFailed and a second iapDidEnded.
        activity.callOnActivityResult(RC_REQUEST, Activity.RESULT_CANCELED, null);
        assertEquals(asList("purchaseFailed", "iapDidEnded"), Host.idle());
    }

    @Test
    public void restoreReportsOnlyVerifiedPurchases() throws InterruptedException {
        // With nothing owned, the inventory verifies trivially and the restore finishes.
        GoogleIapController.startRestore();
        assertEquals(asList("iapWillStart", "restoredDidFinished", "iapDidEnded"), Host.waitFor("iapDidEnded"));

        // The stand-in can't sign what it owns, so the inventory doesn't verify
        playStore.own("noads", "token-2");
        NativeCallbacks.clear();
        // The owned item carries no valid signature, so the whole restore reports restoredFailed.
        GoogleIapController.startRestore();
        assertEquals(asList("iapWillStart", "restoredFailed", "iapDidEnded"), Host.waitFor("iapDidEnded"));
        // Neither restore launched a buy screen, even with an item owned.
        assertNull("a restore buys nothing", activity.getLastIntentSenderRequest());
    }
}
