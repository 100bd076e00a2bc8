package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import org.cocos2dx.device.AdmobController;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, as the launcher does it: Android (here Robolectric, with the Play Store installed)
 * starts AppActivity, which hands itself to every device controller. Run it with the README's
 * start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        InAppBillingService.install(RuntimeEnvironment.getApplication());
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("started " + activity.getLocalClassName() + " of " + activity.getPackageName()
                + "; banner size " + AdmobController.getBannerAdSize());
    }
}
