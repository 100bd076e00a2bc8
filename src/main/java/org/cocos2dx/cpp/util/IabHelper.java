/*
 * Wraps the in-app billing service binder. startSetup resolves and binds the service, and the
 * connection callback stores the binder in mService, which every later call uses and which goes
 * back to null on disconnect. A purchase is split over two calls that share mRequestCode and
 * mPurchaseListener: launchPurchaseFlow records them and starts the store screen, and
 * handleActivityResult matches the returning code, clears the listener and reports. Inventory
 * queries and consumes each run on a new thread and post their result through mMainHandler, and
 * every purchase passes verifyPurchase before becoming a Purchase.
 */
package org.cocos2dx.cpp.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import org.json.JSONException;

/**
 * Google Play 应用内结算 (API 3) 的帮助类, 只处理 inapp 商品.
 * startSetup 绑定结算服务, 成功后才能购买/查询/消耗. 购买数据的签名必须能用应用公钥验证
 * (SHA1withRSA), 否则不算购买. 监听器都在主线程回调.
 */
public class IabHelper {

    /**
     * Package-visible so IabResult.isSuccess can compare against it; any other value counts as
     * failure, including the negative codes below, which only this class creates.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    private static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Sent as the API version in every service call, including the isBillingSupported check during
     * setup.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Bundle and Intent extra keys of the service's replies; the three list keys must all be
     * present in a getPurchases reply.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Bound to the main looper, so results posted from the worker threads and from the service
     * connection callback reach listeners on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected;
     * launchPurchaseFlow, queryPurchases and consumeAsync call it directly, so setup must have
     * connected first.
     */
    private IInAppBillingService mService;

    // 正在等待 handleActivityResult 结果的购买
    private int mRequestCode;
    /**
     * Non-null only while a purchase started by launchPurchaseFlow waits for its result, so it
     * doubles as the pending flag that handleActivityResult checks.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept, so binding the service and the package lookups do not
        // hang on the lifetime of the activity that was passed in.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    // 绑定结算服务并检查是否支持 inapp 商品; 设备上没有结算服务时异步回报失败
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Restricting the intent to the Play Store package means only that package's service can
        // match it.
        serviceIntent.setPackage("com.android.vending");
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        // With nothing to bind, the failure (code 3) is still posted through answer, so the
        // listener is never called before startSetup returns.
        if (services == null || services.isEmpty()) {
            answer(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        mContext.bindService(serviceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Starts as billing-unavailable, so a null binder from asInterface is reported as
                // a failure without making any call.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null) {
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Any non-zero response, including the remote-exception code, is reported with the
                // same unsupported message.
                answer(listener, new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Setup successful." : "Billing v3 is not supported."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        }, Context.BIND_AUTO_CREATE);
    }

    private void answer(final OnIabSetupFinishedListener listener, final IabResult result) {
        logDebug("Setup finished. " + result);
        // Posting instead of calling gives the early-failure path and the binder callback the same
        // main-thread delivery.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(result);
            }
        });
    }

    // 打开 Google Play 的购买界面, 结果经 Activity 的 onActivityResult 交给 handleActivityResult
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener) {
        try {
            // The last argument is the developer payload, sent as an empty string.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            // A reply without RESPONSE_CODE counts as success through getResponseCode.
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Request code and listener are stored before the store screen starts, so a result
            // arriving through onActivityResult can already be matched.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Cleared so a later result with the same request code is not taken for this failed
            // launch; a RemoteException can only come from getBuyIntent, before anything is
            // stored.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    // 处理购买界面的结果; 不是本次购买的请求码时返回 false
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false leaves the result to the caller: for example another request code, or no
        // purchase pending.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so a second delivery of the same result returns false
        // instead of reporting twice.
        mPurchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else if (resultCode == Activity.RESULT_OK && getResponseCode(data.getExtras()) == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            // The signature is checked on the raw JSON before parsing, so unverified data never
            // becomes a Purchase.
            if (!verifyPurchase(purchaseData, dataSignature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(purchaseData);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            result = new IabResult(getResponseCode(data.getExtras()), "Problem purchasing item.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        logDebug("Purchase finished. " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    // 在后台线程查询已购买的商品
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // A fresh thread per call keeps the blocking getPurchases off the caller's thread; the
        // result is built there, and only the listener call is posted.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                final IabResult result = queryPurchases(inv);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The inventory is passed only on success; after a verification failure
                        // the verified items are still in inv, but the listener gets null.
                        listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
                    }
                });
            }
        }).start();
    }

    private IabResult queryPurchases(Inventory inv) {
        try {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
            int response = getResponseCode(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            // All three list keys must be present, though only the data and signature lists are
            // read afterwards.
            if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
                return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
            }
            List<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            List<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            boolean verificationFailed = false;
            // The two lists are read in parallel: signature i belongs to purchase data i.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                if (verifyPurchase(purchaseData, signatureList.get(i))) {
                    // Inventory keys purchases by sku, so a repeated sku keeps the later entry.
                    inv.addPurchase(new Purchase(purchaseData));
                } else {
                    verificationFailed = true;
                }
            }
            // One unverified entry turns the whole refresh into a failure, while the loop still
            // adds every verified one.
            return verificationFailed
                    ? new IabResult(IABHELPER_VERIFICATION_FAILED, "Error refreshing inventory (verifying purchases).")
                    : new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            // A JSON error in any entry ends the loop and discards the whole result.
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
    }

    // 在后台线程消耗一个消耗型商品, 之后可以再次购买
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult consumed;
                try {
                    String token = purchase.getToken();
                    // An empty token fails with the bad-response code without calling the service.
                    int response = TextUtils.isEmpty(token) ? IABHELPER_BAD_RESPONSE
                            : mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
                    consumed = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " + purchase.getSku()
                            : "Error consuming sku " + purchase.getSku());
                } catch (RemoteException e) {
                    consumed = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
                }
                // Copied into a final variable so the posted Runnable can capture it.
                final IabResult result = consumed;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    private static int getResponseCode(Bundle b) {
        // A null bundle also counts as success; a Long 3 and an Integer 3 both come out as int 3.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        // 没有响应码表示成功; 服务可能返回 Integer 或 Long
        return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
    }

    // 只有签名能用应用公钥验证时才返回 true
    private boolean verifyPurchase(String signedData, String signature) {
        // Any empty input, including an empty public key, rejects the purchase.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(mSignatureBase64)) {
            return false;
        }
        try {
            // The public key is decoded from Base64 as X.509 key data on every call.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Purchase signature verification failed: " + e);
            return false;
        }
    }

    private void logDebug(String msg) {
        // Only logDebug follows mDebugLog; the error in verifyPurchase is always logged.
        if (mDebugLog) Log.d(TAG, msg);
    }
}
