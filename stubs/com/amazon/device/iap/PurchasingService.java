package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Amazon's in-app purchasing service (billing services are not rebuilt here).
 * It answers later, on the main looper, to the registered listener, as for a player who pays
 * nothing: a purchase fails and a restore finds no receipt. Only a test's own call may make it
 * take payment for a product (payFor) or answer that it is not supported (setSupported).
 * An empty sku is INVALID_SKU; an owned product that is not consumable is ALREADY_PURCHASED.
 */
public final class PurchasingService {

    private static final Map<String, ProductType> paidFor = new HashMap<>();
    private static final List<Receipt> receipts = new ArrayList<>();
    private static boolean supported = true;
    private static PurchasingListener listener;

    private PurchasingService() {}

    /** For tests: the store takes the player's payment for sku from now on. */
    public static synchronized void payFor(String sku, ProductType productType) {
        paidFor.put(sku, productType);
    }

    /** For tests: whether this device has the store. */
    public static synchronized void setSupported(boolean isSupported) {
        supported = isSupported;
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static synchronized void purchase(String sku) {
        final PurchaseResponse.RequestStatus status;
        if (!supported) {
            status = PurchaseResponse.RequestStatus.NOT_SUPPORTED;
        } else if (sku == null || sku.isEmpty()) {
            status = PurchaseResponse.RequestStatus.INVALID_SKU;
        } else if (owns(sku)) {
            status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
        } else if (paidFor.containsKey(sku)) {
            receipts.add(new Receipt(sku, paidFor.get(sku)));
            status = PurchaseResponse.RequestStatus.SUCCESSFUL;
        } else {
            status = PurchaseResponse.RequestStatus.FAILED;
        }
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResponse(new PurchaseResponse(status));
            }
        });
    }

    public static synchronized void getPurchaseUpdates(boolean reset) {
        final PurchaseUpdatesResponse response = supported
                ? new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<>(receipts))
                : new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED, new ArrayList<Receipt>());
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseUpdatesResponse(response);
            }
        });
    }

    private static boolean owns(String sku) {
        for (Receipt receipt : receipts) {
            if (receipt.getSku().equals(sku) && receipt.getProductType() != ProductType.CONSUMABLE) {
                return true;
            }
        }
        return false;
    }

    private static void answer(Runnable answer) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(answer);
        }
    }
}
