/*
 * Every shadowed callback funnels through call(), which formats the name and arguments and appends
 * to one static list that keeps growing until clear() empties it. call, calls and clear all lock
 * on the class, so callbacks arriving from different threads are appended one at a time.
 */
package org.cocos2dx.game;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.device.AdmobController;
import org.cocos2dx.device.AmazonIapController;
import org.cocos2dx.device.Functions;
import org.cocos2dx.device.GoogleIapController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game's C++ half. It receives every native method of the device controllers,
 * as Robolectric shadows (listed in robolectric.properties), and records each call in order as
 * name(arguments), e.g. purchaseSuccessed(gems_consume) or iapDidEnded, printing it too.
 */
public final class NativeCallbacks {

    private static final List<String> calls = new ArrayList<>();

    private NativeCallbacks() {}

    /** A copy of the calls received so far, oldest first. */
    public static synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    public static synchronized void clear() {
        calls.clear();
    }

    static synchronized void call(String name, Object... args) {
        StringBuilder call = new StringBuilder(name);
        for (int i = 0; i < args.length; i++) {
            call.append(i == 0 ? "(" : ",").append(args[i]).append(i == args.length - 1 ? ")" : "");
        }
        calls.add(call.toString());
        System.out.println("native " + call);
    }

    @Implements(AdmobController.class)
    public static class AdmobNatives {
        @Implementation
        protected static void admobDidReceiveAd() { call("admobDidReceiveAd"); }
        @Implementation
        protected static void admobDidFailToReceiveAd() { call("admobDidFailToReceiveAd"); }
    }

    @Implements(Functions.class)
    public static class FunctionsNatives {
        @Implementation
        protected static void audioRecorderUpdate(float volume) { call("audioRecorderUpdate", volume); }
        @Implementation
        protected static void volumeChangerUpdate(float volume) { call("volumeChangerUpdate", volume); }
        @Implementation
        protected static void messageBoxCallBack(int callType) { call("messageBoxCallBack", callType); }
        @Implementation
        protected void videoDidFinished(boolean isTapClicked) { call("videoDidFinished", isTapClicked); }
    }

    @Implements(GoogleIapController.class)
    public static class GoogleIapNatives {
        @Implementation
        protected static void iapWillStart() { call("iapWillStart"); }
        @Implementation
        protected static void iapDidEnded() { call("iapDidEnded"); }
        @Implementation
        protected static void iapNotSupport() { call("iapNotSupport"); }
        @Implementation
        protected static void purchaseFailed() { call("purchaseFailed"); }
        @Implementation
        protected static void purchaseSuccessed(String sku) { call("purchaseSuccessed", sku); }
        @Implementation
        protected static void purchaseOwnedProduct(String sku) { call("purchaseOwnedProduct", sku); }
        @Implementation
        protected static void restoredDidFinished() { call("restoredDidFinished"); }
        @Implementation
        protected static void restoredSuccessed(String sku) { call("restoredSuccessed", sku); }
        @Implementation
        protected static void restoredFailed() { call("restoredFailed"); }
    }

    /** The same nine callbacks: a shadow serves one class, and Robolectric takes none by inheritance. */
    @Implements(AmazonIapController.class)
    public static class AmazonIapNatives {
        @Implementation
        protected static void iapWillStart() { call("iapWillStart"); }
        @Implementation
        protected static void iapDidEnded() { call("iapDidEnded"); }
        @Implementation
        protected static void iapNotSupport() { call("iapNotSupport"); }
        @Implementation
        protected static void purchaseFailed() { call("purchaseFailed"); }
        @Implementation
        protected static void purchaseSuccessed(String sku) { call("purchaseSuccessed", sku); }
        @Implementation
        protected static void purchaseOwnedProduct(String sku) { call("purchaseOwnedProduct", sku); }
        @Implementation
        protected static void restoredDidFinished() { call("restoredDidFinished"); }
        @Implementation
        protected static void restoredSuccessed(String sku) { call("restoredSuccessed", sku); }
        @Implementation
        protected static void restoredFailed() { call("restoredFailed"); }
    }
}
