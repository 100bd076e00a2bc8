/*
 * Connects Google Play in-app billing, through IabHelper, to native cocos2d-x callbacks.
 * setActivity must run first, because initIap does nothing without the stored Cocos2dxActivity.
 * initIap then builds the helper and starts an asynchronous setup that sets the ready flag on
 * success. A purchase id ending in "_consume" goes straight to the purchase flow. Any other id
 * first queries the inventory with nonConsumeSku set, and the shared inventory listener reads that
 * field to tell a pre-purchase check from a restore. The activity's onActivityResult must be
 * forwarded here so the helper can match its request code.
 */
package org.cocos2dx.device;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.List;

import org.cocos2dx.cpp.util.IabHelper;
import org.cocos2dx.cpp.util.IabResult;
import org.cocos2dx.cpp.util.Inventory;
import org.cocos2dx.cpp.util.Purchase;
import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Google Play 内购控制器.
 * 以 "_consume" 结尾的商品按消耗型商品处理, 其余按非消耗型商品处理.
 * 结果通过 native 回调在 GL 线程通知 cocos2dx.
 */

public class GoogleIapController {
	
	/////////////////////////////////////////////////////////
	
	private static GoogleIapController controller = null;
	/**
	 * The constructor is private, so the only instance comes from getInstance.
	 */
	private GoogleIapController() {}
	public static synchronized GoogleIapController getInstance() {
		if (controller == null) {
			controller = new GoogleIapController();
		}
		return controller;
	}
	
	/**
	 * Only the singleton reference is dropped; the static fields such as myActivity, iapHelper and
	 * iap_is_ok keep their values.
	 */
	public static void destoryInstance() {
		if (controller != null) {
			controller = null;
			System.gc();	// 提示gc回收
		}
	}
	
	/////////////////////////////////////////////////////////
	
	static Cocos2dxActivity myActivity = null;
    /**
     * The activity is stored in a static field that the static methods share. A null argument also
     * throws, because instanceof is false for null.
     */
    public void setActivity(Activity activity) {
    	if (activity instanceof Cocos2dxActivity) {
    		myActivity = (Cocos2dxActivity)activity;
    	} else {
    		throw new IllegalArgumentException("activity参数必须设置为Cocos2dxActivity类型, 且不为null. ");
    	}
    }
    
    /////////////////////////////////////////////////////////
    
    private static final int RC_REQUEST = 10001; 	// 购买流程的请求码
    
    /**
     * These are native methods bound by JNI; the results below are reported through them.
     */
    public static native void iapWillStart();    	//开始请求商品
    public static native void iapDidEnded();    	//请求商品结束
    public static native void iapNotSupport();		//不支持google支付
    public static native void purchaseFailed();	//付款失败
    public static native void purchaseSuccessed(String sku); 			//付款成功
    public static native void purchaseOwnedProduct(String sku);			//你已经购买了此商品

    public static native void restoredDidFinished();	//恢复完成
    public static native void restoredSuccessed(String sku);
    public static native void restoredFailed();		//恢复失败
   
    /**
     * Only the setup listener sets this flag. If setup fails it stays false, and every request
     * then reports iapNotSupport.
     */
    private static boolean iap_is_ok = false;		//是否初始化ok了
    static IabHelper iapHelper  = null;;
    /**
     * This is non-null only while an inventory query for a non-consumable purchase is pending;
     * null means the query is a restore. gotInventoryListener clears it on both its failure and
     * its success paths.
     */
    static String nonConsumeSku = null;
    /**
     * 用应用的公钥初始化内购, 初始化成功后才能进行购买和恢复.
     */
    public static void initIap(String appKey) {
    	// Without an activity no helper is created, so later requests return silently because
    	// iapHelper is still null.
    	if (myActivity != null) {
    		String base64EncodedPublicKey = appKey;		    	
	    	// Create the helper, passing it our context and the public key to verify signatures with
			iapHelper = new IabHelper(myActivity, base64EncodedPublicKey);
			iapHelper.enableDebugLogging(false);	//关闭调试日志
			
			// Start setup. This is asynchronous and the specified listener will be called once setup completes.
	        iapHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                    	iap_is_ok = true;
                    }
                }
            });
    	}  
    }
    
    /**
     * 开始请求商品
     * @param identity 商品的标识
     */
    public static void startRequestWithProductIdentifier(final String identity) {
    	// If initIap never created a helper, no callback fires at all, not even iapNotSupport.
    	if (iapHelper == null) return;
    	if (iap_is_ok) {
    		myActivity.runOnGLThread(new Runnable() {
    			@Override
    			public void run() {
    				iapWillStart();
    			}
    		});
    		
    		myActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// For example, "coins_consume" launches the purchase at once, while
					// "remove_ads" first checks whether it is already owned.
					if (identity.endsWith("_consume")) {
						//消耗型商品				
						iapHelper.launchPurchaseFlow(myActivity, identity, RC_REQUEST, purchaseFinishedListener);
					} else {
						//非消耗型商品: 先查询是否已购买
						nonConsumeSku = identity;
						// The purchase for a non-consumable is launched later from
						// gotInventoryListener, and only if the sku is not found among owned
						// purchases.
						iapHelper.queryInventoryAsync(gotInventoryListener);     
					}
				}
			});
    	} else {
    		myActivity.runOnGLThread(new Runnable() {
    			@Override
    			public void run() {
    				iapNotSupport();
    			}
    		});
    	}
    }
    
    /**
     * 开始恢复非消耗型商品.
     * 不带有_consume的商品即视为非消耗品
     */
    public static void startRestore() {
    	if (iapHelper == null) return;
    	if (iap_is_ok) {
    		myActivity.runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				iapWillStart();
    			}
    		});
    		
    		// nonConsumeSku is not set here, so the shared inventory listener treats the query
    		// result as a restore.
    		myActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					iapHelper.queryInventoryAsync(gotInventoryListener);
				}
			});
    	} else {
    		myActivity.runOnGLThread(new Runnable() {
    			@Override
    			public void run() {
    				iapNotSupport();
    			}
    		});
    	}
    }
    
    // 由Activity的onActivityResult调用, 返回true表示结果已被内购处理
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Returns false when no helper exists, so the activity handles the result itself.
    	if (iapHelper != null) {
    		return iapHelper.handleActivityResult(requestCode, resultCode, data);
    	}
    	return false;
    }
    
    
    //~~~~~~~~~~~~~~~~~~~~~~~支付回调~~~~~~~~~~~~~~~
    /**
     *  Callback for when a purchase is finished
     *  @param result 	操作结果
     *  @param purchase	用户购买的商品
     */
    static IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
    	
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// On failure, purchase is not read, because only the failure callbacks are posted.
			if (!result.isFailure()) {
			    if (purchase.getSku().endsWith("_consume")) {
					// 消耗型商品: 购买成功后消耗掉, 消耗完成后再通知结果
					iapHelper.consumeAsync(purchase, consumeFinishedListener);
				} else {
					//非消耗型商品
	    			final String sku = purchase.getSku();
	    			// The sku is copied into a final local because the runnable runs later on the
	    			// GL thread.
	    			myActivity.runOnGLThread(new Runnable() {
	    			@Override
	    				public void run() {
						 	purchaseSuccessed(sku);
						 	iapDidEnded();
	    				}
	    			});
				}
			} else {
    			myActivity.runOnGLThread(new Runnable() {
    			@Override
    				public void run() {
					 purchaseFailed();
					 iapDidEnded();
    				}
    			});
			} 
        }
    };
    
    /**
     * 消耗型商品消耗完成的回调
     */
    static IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
    	
		@Override
		public void onConsumeFinished(final Purchase purchase, final IabResult result) {
			
			// The result and sku are read before posting, so the runnable only holds final copies.
			final boolean isSuccess = result.isSuccess();
			final String sku = purchase.getSku();
    		myActivity.runOnGLThread(new Runnable() {
    			@Override
    			public void run() {
					if (isSuccess) {
						purchaseSuccessed(sku);
						iapDidEnded();
					} else {
						purchaseFailed();
						iapDidEnded();
					}
    			}
    		});
		}
    };
    
    
    
    
    //~~~~~~~~~~~~~~~~~~~~非消耗型商品查询回调(购买前查询和恢复共用)~~~~~~~~~~~~~~
    private static IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
    	@Override
    	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
    		
    		if (result.isFailure()) {
    			// nonConsumeSku picks the callback: purchaseFailed for a pre-purchase check,
    			// restoredFailed for a restore.
    			if (nonConsumeSku != null) {
    				// 购买非消耗品时查询失败
    				myActivity.runOnGLThread(new Runnable() {
    					@Override
		    			public void run() {
							purchaseFailed();
							iapDidEnded();
		    			}
    				});
    				// It is cleared so that the next query without a new purchase request counts
    				// as a restore.
    				nonConsumeSku = null;
    			} else {
    				// 恢复非消耗品时查询失败
    				myActivity.runOnGLThread(new Runnable() {
    					@Override
		    			public void run() {
							restoredFailed();
							iapDidEnded();
		    			}
    				});
    			}
    			return ;
    		}
    		
    		// 已购买的商品ids
    		List<String> ids = inventory.getAllOwnedSkus();
    		boolean buyed = false;
    		for (int i = 0; i < ids.size(); ++i) {
    			
    			final String sku = ids.get(i);
    			Log.d("cocos2d-x", "***" + sku + "***");
    			
    			if (inventory.hasPurchase(sku)) {
    				// During a purchase check, only the requested sku triggers
    				// purchaseOwnedProduct and other owned skus are ignored. During a restore,
    				// each owned sku with a purchase gets its own restoredSuccessed.
    				if (nonConsumeSku != null) {
	    				if (nonConsumeSku.equals(sku)) {
	    					buyed = true;
	    					myActivity.runOnGLThread(new Runnable() {
				    			@Override
				    			public void run() {
				    				purchaseOwnedProduct(sku);
				    			}
			    			});
	    				}
    				} else {
    					myActivity.runOnGLThread(new Runnable() {
			    			@Override
			    			public void run() {
			    				restoredSuccessed(sku);
			    			}
		    			});
    				}
    			}
    		}
    		
    		if (nonConsumeSku != null) {
    			// If the sku is not owned, the purchase flow starts and its result arrives through
    			// purchaseFinishedListener.
    			if (!buyed) {
    				// 尚未购买, 拉起支付
    				iapHelper.launchPurchaseFlow(myActivity, nonConsumeSku, RC_REQUEST,
    	                     purchaseFinishedListener);
    			}
    			// It is cleared on both the owned and the not-owned paths, so the next query
    			// without a new request is a restore.
    			nonConsumeSku = null;
    		} else {
    			myActivity.runOnGLThread(new Runnable() {
	    			@Override
	    			public void run() {
	    				restoredDidFinished();
	    			}
    			});
    		}
			myActivity.runOnGLThread(new Runnable() {
    			@Override
    			public void run() {
    				iapDidEnded();
    			}
			});
    	}
    };
    
   
}
