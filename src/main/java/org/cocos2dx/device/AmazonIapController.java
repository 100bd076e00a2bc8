/*
 * Bridges the Amazon in-app purchasing service to Cocos2d-x native code. setActivity registers one
 * listener with the service; the start methods post iapWillStart to the GL thread and then issue a
 * purchase or a purchase-history request. The listener later moves each response onto the GL
 * thread, maps its status to native callbacks and ends each handled response with iapDidEnded. The
 * product id of the latest purchase is held in a static field and reported back on success or
 * already-owned results.
 */
package org.cocos2dx.device;

import android.app.Activity;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.util.Iterator;

public class AmazonIapController {
    private static AmazonIapController controller = null;

    static Cocos2dxActivity myActivity = null;
    
    private static boolean isRestore = false;
    
    /**
     * Overwritten by each purchase start; the listener reports this id rather than one taken from
     * the response.
     */
    static String purchaseIdentifier = null;
    
    
    
    private AmazonIapController(){};
    public synchronized static AmazonIapController getInstance() {
        if (controller == null) {
            controller = new AmazonIapController();
        }
        return controller;
    }
    
    public static void destoryInstance() {
        if (controller != null) {
            // 释放各类资源
            
            controller = null;
            System.gc();
        }
    }
    
    /**
     * The listener is registered with the application context only here, so responses are
     * delivered only after this call. Null or a non-Cocos2dxActivity throws
     * IllegalArgumentException.
     */
    public void setActivity(Activity activity) {
        if (activity instanceof Cocos2dxActivity) {
            myActivity = (Cocos2dxActivity)activity;
            PurchasingService.registerListener(myActivity.getApplicationContext(),
                    purchaseListener);
        }else 
            throw new  IllegalArgumentException("activity参数必须设置为Cocos2dxActivity类型, 且不为null. ");
    }
    
    /**
     * Native callbacks; every call to them in this class is made on the GL thread.
     */
    public native static void purchaseSuccessed(String productId);
    public native static void purchaseFailed();
    public native static void purchaseOwnedProduct(String productId);
    public native static void restoredSuccessed(String productId);
    public native static void restoredFailed();
    public native static void restoredDidFinished();
    public native static void iapDidEnded();
    public native static void iapNotSupport();
    public native static void iapWillStart();

    
    /**
     * User and product data responses are ignored; only purchase and restore results reach native
     * code. Responses arriving while no activity is set are dropped without any callback.
     */
    private static PurchasingListener purchaseListener = new PurchasingListener() {
	
        @Override
        public void onUserDataResponse(UserDataResponse response) {
        }

        @Override
        public void onProductDataResponse(ProductDataResponse response) {
        }

        @Override
        public void onPurchaseUpdatesResponse(
        		final PurchaseUpdatesResponse response) {
            if (myActivity != null) {
                myActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
			            PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
			            // On success each receipt's SKU is reported as restored; failure and
			            // unsupported map to their own callbacks, and other statuses report
			            // nothing. restoredDidFinished and iapDidEnded follow in every case.
			            switch (status) {
				            case SUCCESSFUL:
				            	Iterator<Receipt> itr = response.getReceipts().iterator();
				                while (itr.hasNext()) {
				                	Receipt recipt = itr.next();
				                    // Consumable receipts are skipped and never reported as
				                    // restored.
				                    if(recipt.getProductType() == ProductType.CONSUMABLE){
				                    	// TODO 消耗性产品 自己处理
				                    	continue;
				                    }
				                    
				                	restoredSuccessed(recipt.getSku());
				                }
				                break;
				            case FAILED:
				            	restoredFailed();
				                break;
				            case NOT_SUPPORTED:
				            	iapNotSupport();
				                break;
				            default:
				                break;
			            }
		            	restoredDidFinished();
			            
		                iapDidEnded();
                    }
                });
            }
        }

        @Override
        public void onPurchaseResponse(final PurchaseResponse response) {
            if (myActivity != null) {
                myActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
			            PurchaseResponse.RequestStatus status = response.getRequestStatus();
			            // INVALID_SKU is reported the same way as FAILED; ALREADY_PURCHASED
			            // reports the stored id as owned.
			            switch (status) {
				            case SUCCESSFUL:
				            	purchaseSuccessed(purchaseIdentifier);
				                break;
				            case FAILED:
				            	purchaseFailed();
				                break;
				            case INVALID_SKU:
				            	purchaseFailed();
				            	break;
				            case ALREADY_PURCHASED:
				            	purchaseOwnedProduct(purchaseIdentifier);
				            	break;
				            case NOT_SUPPORTED:
				            	iapNotSupport();
				                break;
				            default:
				                break;
			            }
			            
		                iapDidEnded();
                    }
                });
            }
        }

    };
    
    
    /**
     * iapWillStart is only posted to the GL thread, so it may run after the purchase request has
     * been sent; the request goes out even when no activity is set.
     */
    public static void startRequestWithProductIdentifier(String productId) {
        if (myActivity != null) {
            myActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    iapWillStart();
                }
            });
        }
        purchaseIdentifier = productId;
        PurchasingService.purchase(productId);
    }
    
    public static void startRestore() {
        if (myActivity != null) {
            myActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    iapWillStart();
                }
            });
        }
        // true asks the service for the full purchase history rather than only the updates since
        // the last request.
        PurchasingService.getPurchaseUpdates(true);
    }
    
}
