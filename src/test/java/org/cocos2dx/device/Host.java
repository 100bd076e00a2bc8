package org.cocos2dx.device;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.game.NativeCallbacks;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** What the tests do as Android and as the game's C++ half. */
final class Host {

    private Host() {}

    /** Starts AppActivity as the launcher does, with no native call heard yet. */
    static ActivityController<AppActivity> start() {
        NativeCallbacks.clear();
        return Robolectric.buildActivity(AppActivity.class).setup();
    }

    /** Runs what is queued on the main looper, where the GL thread's work runs too. */
    static List<String> idle() {
        shadowOf(Looper.getMainLooper()).idle();
        return NativeCallbacks.calls();
    }

    /** Runs the main looper until the game's C++ half has heard call, for at most 5 seconds. */
    static List<String> waitFor(String call) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!idle().contains(call) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue("expected " + call + " in " + NativeCallbacks.calls(), NativeCallbacks.calls().contains(call));
        return NativeCallbacks.calls();
    }
}
