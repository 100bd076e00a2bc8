/*
 * Checks what starting AppActivity leaves behind: the controllers' static activity fields, the
 * controller singletons being replaceable, and WXEntryActivity closing itself at once.
 */
package org.cocos2dx.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.valrira.teeth.wxapi.WXEntryActivity;

import java.util.function.Supplier;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startHandsTheActivityToEveryController() {
        // By the time Host.start() hands back the activity, each controller is expected to hold
        // it.
        AppActivity activity = Host.start().get();
        assertEquals("com.valrira.teeth", activity.getPackageName());
        assertSame(activity, Functions.myActivity);
        assertSame(activity, AdmobController.myActivity);
        assertSame(activity, ChartboostController.myActivity);
        assertSame(activity, GoogleIapController.myActivity);
        assertSame(activity, AmazonIapController.myActivity);
        // The indicator can open a dialog here only because it already holds the activity.
        IndicatorController.show("", 0, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * A singleton counts as dropped when getInstance after destroy gives a different object than
     * before, so a new one is created on demand.
     */
    private static void assertDropped(Supplier<?> instance, Runnable destroy) {
        Object before = instance.get();
        destroy.run();
        assertNotSame(before, instance.get());
    }

    @Test
    public void destroyingAControllerDropsIt() {
        assertDropped(Functions::getInstance, Functions::destoryInstance);
        assertDropped(IndicatorController::getInstance, IndicatorController::destoryInstance);
        assertDropped(AdmobController::getInstance, AdmobController::destoryInstance);
        assertDropped(ChartboostController::getInstance, ChartboostController::destoryInstance);
        assertDropped(GoogleIapController::getInstance, GoogleIapController::destoryInstance);
        assertDropped(AmazonIapController::getInstance, AmazonIapController::destoryInstance);
    }

    @Test
    public void weChatReturnIsHandledAndClosed() throws PackageManager.NameNotFoundException {
        // The entry activity finishes during its own setup, and it must stay exported so another
        // app can start it to return a result.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        assertTrue(entry.isFinishing());
        assertTrue("WeChat may open it", entry.getPackageManager()
                .getActivityInfo(new ComponentName(entry, WXEntryActivity.class), 0).exported);
    }
}
