package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's in-app billing service (billing services are not rebuilt here),
 * answering as for a player who has paid nothing: billing is supported, nothing is owned, a
 * buy intent opens a buy screen that the host answers (the Play Store is not here to sign a
 * purchase), and consuming a token it does not own answers that the item is not owned. Only a
 * test's own call (own) may make it own an item; it holds no signing key, so what it lists
 * carries no valid signature.
 * install is the host's part under Robolectric: the Play Store installed, its service found
 * and bound.
 */
public class InAppBillingService extends IInAppBillingService.Stub {

    public static final String PACKAGE = "com.android.vending";
    public static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    /** Owned items: purchase token to sku. */
    private final Map<String, String> owned = new LinkedHashMap<>();

    private InAppBillingService(Context context) {
        this.context = context;
    }

    /** Installs the Play Store's billing service in Robolectric's package manager. */
    public static InAppBillingService install(Context context) {
        Application app = (Application) context.getApplicationContext();
        InAppBillingService service = new InAppBillingService(app);
        Intent intent = new Intent(ACTION).setPackage(PACKAGE);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = PACKAGE;
        info.serviceInfo.name = InAppBillingService.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(PACKAGE, info.serviceInfo.name), service);
        return service;
    }

    /** For tests: the player owns sku, bought under token. */
    public synchronized void own(String sku, String token) {
        owned.put(token, sku);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
            String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (owned.containsValue(sku)) {
            answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
            return answer;
        }
        Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage(PACKAGE).putExtra("sku", sku);
        answer.putInt("RESPONSE_CODE", OK);
        answer.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, String> item : owned.entrySet()) {
            skus.add(item.getValue());
            try {
                data.add(new JSONObject().put("productId", item.getValue())
                        .put("purchaseToken", item.getKey()).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            signatures.add("");
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }
}
