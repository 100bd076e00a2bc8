/*
 * Tests AmazonIapController against a PurchasingService whose payFor marks a product as paid and
 * whose setSupported switches the store on or off. Every request is expected to open with
 * iapWillStart and end with iapDidEnded.
 */
package org.cocos2dx.device;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;

import java.util.List;

import org.cocos2dx.game.NativeCallbacks;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmazonIapControllerTest {

    @Before
    public void startGame() {
        // Reset for every test, since unsupportedStoreAnswersIapNotSupport switches it off.
        PurchasingService.setSupported(true);
        Host.start();
    }

    @Test
    public void purchaseAnswersByTheStoresAnswer() {
        AmazonIapController.startRequestWithProductIdentifier("noads");
        // A product that was never paid for fails.
        assertEquals(asList("iapWillStart", "purchaseFailed", "iapDidEnded"), Host.idle());

        PurchasingService.payFor("noads", ProductType.ENTITLED);
        NativeCallbacks.clear();
        AmazonIapController.startRequestWithProductIdentifier("noads");
        AmazonIapController.startRequestWithProductIdentifier("noads");
        // Both requests start before either answers; the first reports the paid entitlement as
        // bought, and the second finds it already owned.
        assertEquals(asList("iapWillStart", "iapWillStart", "purchaseSuccessed(noads)", "iapDidEnded",
                "purchaseOwnedProduct(noads)", "iapDidEnded"), Host.idle());

        NativeCallbacks.clear();
        // An empty product id fails like an unpaid one.
        AmazonIapController.startRequestWithProductIdentifier("");
        assertEquals(asList("iapWillStart", "purchaseFailed", "iapDidEnded"), Host.idle());
    }

    @Test
    public void restoreReportsEachNonConsumableReceipt() {
        PurchasingService.payFor("coins", ProductType.CONSUMABLE);
        PurchasingService.payFor("level2", ProductType.ENTITLED);
        AmazonIapController.startRequestWithProductIdentifier("coins");
        AmazonIapController.startRequestWithProductIdentifier("level2");
        Host.idle();
        NativeCallbacks.clear();
        AmazonIapController.startRestore();
        List<String> calls = Host.idle();
        // Restore reports the entitled level2 but not the consumable coins, then closes with
        // restoredDidFinished and iapDidEnded.
        assertTrue(calls.contains("restoredSuccessed(level2)"));
        assertFalse(calls.contains("restoredSuccessed(coins)"));
        assertEquals(asList("restoredDidFinished", "iapDidEnded"), calls.subList(calls.size() - 2, calls.size()));
    }

    @Test
    public void unsupportedStoreAnswersIapNotSupport() {
        PurchasingService.setSupported(false);
        AmazonIapController.startRequestWithProductIdentifier("noads");
        AmazonIapController.startRestore();
        // With the store off, both requests answer iapNotSupport, and restore still sends
        // restoredDidFinished before ending.
        assertEquals(asList("iapWillStart", "iapWillStart", "iapNotSupport", "iapDidEnded",
                "iapNotSupport", "restoredDidFinished", "iapDidEnded"), Host.idle());
    }
}
