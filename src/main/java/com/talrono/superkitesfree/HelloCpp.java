/*
 * Hosts the native game engine's activity and offers static entry points for ads, sharing and coin
 * purchases. onCreate builds the banner and interstitial, starts OpenIAB setup with a public key
 * per store, and creates the Handler whose codes each post a UI-thread task. The static methods
 * read the static activity, handler and billingHelper, so onCreate must run before any of them. A
 * purchase runs inapp, then the purchase listener, which consumes known coin SKUs, then the
 * consume listener, which passes the stored coin amount to native inappSuccess.
 */
package com.talrono.superkitesfree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Purchase;

public class HelloCpp extends Cocos2dxActivity {
	static {
        // Runs when the class is first initialized, so the native library is present before
        // inappSuccess can be called.
        System.loadLibrary("hellocpp");
    }
	/**
	 * Set in onCreate and used as Context and launch point by the static sharing and purchase
	 * methods; a call before onCreate dereferences null.
	 */
	private static Activity activity;
	/**
	 * Message codes read by the handler's switch: AD is 1, SHOW_BANNER 2, HIDE_BANNER 3, TOAST 4;
	 * any other value matches no case and does nothing.
	 */
	private static final int SHOW_BANNER = 2;
	private static final int HIDE_BANNER = 3;
	private static Handler handler;
	private static final int TOAST = 4;
	private static final int AD = 1;
	/**
	 * Text for the next TOAST message, set by inapp just before the message is handled.
	 */
	private static String toastMsg;
	private static String itemId;
	/**
	 * Request code passed to launchPurchaseFlow to tag the purchase activity's result.
	 */
	private static final int RC_INAPP = 20001;
	private InterstitialAd interstitial;
	private AdView banner;
	
	/**
	 * Written only by the setup callback in onCreate; it is false until setup succeeds, so inapp
	 * shows a toast if called earlier or after a failed setup.
	 */
	private static boolean isBillingSupported;
	private static OpenIabHelper billingHelper;
	
	/**
	 * Public keys put into the store map in onCreate, under the store names given to
	 * OpenIabHelper.
	 */
	private static final String base64EncodedPublicKey="YOUR_GOOGLE_PLAY_PUBLIC_KEY";
	private static final String SLIDEME_PUBLIC_KEY="YOUR_SLIDEME_PUBLIC_KEY";
	
	/**
	 * Implemented in the native library; it receives the coin amount once a purchase has been
	 * consumed.
	 */
	public static native void inappSuccess(int cash);
	
	static{
		// On success it consumes the purchase only if its SKU is one of the six coin SKUs; a
		// purchase with any other SKU is left unconsumed and leads to no reward.
		purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase info) {
                if (!result.isFailure()) {
                    if(info.getSku().equals(COINS_SKU_2000) ||
                    info.getSku().equals(COINS_SKU_4500) ||
                    info.getSku().equals(COINS_SKU_7000) ||
                    info.getSku().equals(COINS_SKU_10000) ||
                    info.getSku().equals(COINS_SKU_15000) ||
                    info.getSku().equals(COINS_SKU_50000)) {
                    	// Consuming lets the same coin pack be bought again; the reward waits for
                    	// the consume callback.
                    	billingHelper.consumeAsync(info, consumeFinishedListener);
                    }
                }
            }
		};
		consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

			@Override
			public void onConsumeFinished(Purchase purchase, IabResult result ) {
				// Credits the amount stored by the latest inapp call, not one derived from the
				// SKU; for example inapp("com.kites.coins2000", 2000) leads to inappSuccess(2000)
				// once consumption succeeds.
				if (result.isSuccess()) {
					inappSuccess(cash);
                }
			}
			
		};
	}
	
	//Google Play IAB
	private static final String COINS_SKU_2000 = "com.kites.coins2000";
	private static final String COINS_SKU_4500 = "com.kites.coins4500";
	private static final String COINS_SKU_7000 = "com.kites.coins7000";
	private static final String COINS_SKU_10000 = "com.kites.coins10000";
	private static final String COINS_SKU_15000 = "com.kites.coins15000";
	private static final String COINS_SKU_50000 = "com.kites.coins50000";
	
	/**
	 * Coin amount of the pending purchase, written by inapp and read by the consume listener.
	 */
	private static int cash;
	private static int id;
	private static int value;
	
	/**
	 * Assigned in the static block above; a field declaration with no initializer does not
	 * overwrite that value.
	 */
	private static IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener;
	private static IabHelper.OnConsumeFinishedListener consumeFinishedListener;

	@Override
	protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Both ad views share the ad unit id from resources; the interstitial is first loaded in
        // onStart.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.admob));
        banner = new AdView(this);
        banner.setAdUnitId(getString(R.string.admob));
        // Adds the banner across the full width on top of the engine's content view.
        addContentView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        banner.loadAd(new AdRequest.Builder().build());
        // Publishes this instance for the static methods.
        activity = this;
        Map<String, String> storeKeys = new HashMap<String, String>();
        storeKeys.put("com.google.play", base64EncodedPublicKey);
        storeKeys.put("SlideME", SLIDEME_PUBLIC_KEY);
        
        //IN_APP PURCHASES
		billingHelper = new OpenIabHelper(this,storeKeys);
		
		// Setup completes asynchronously, so isBillingSupported stays false until the callback
		// runs.
		billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

			@Override
			public void onIabSetupFinished(IabResult result) {
				 if (!result.isSuccess()) {
			            // Oh no, there was a problem.
			        	isBillingSupported = false;
			        }
			        else {
			        	isBillingSupported = true;
			            if (billingHelper.getConnectedAppstoreName().contains("google")) {
			                
			            }
			        }
			}
			
		});
		
		
		
		
		// Every case hands its work to runOnUiThread, so view changes happen on the UI thread
		// whichever thread calls handleMessage.
		handler = new Handler()
    	{
    		@Override
    		public void handleMessage(Message msg)
    		{
    			switch(msg.what)
    			{
    			case AD:
    				HelloCpp.this.runOnUiThread(new Runnable(){

						@Override
						public void run() {
							Log.e("callback", "fullscreen");
							// Shows only if the load started in onStart has finished; otherwise
							// the request is dropped, not queued.
							if(interstitial.isLoaded()){
								interstitial.show();
							}
							
						}
    					
    				});
    				break;
    			case SHOW_BANNER:
    				HelloCpp.this.runOnUiThread(new Runnable(){

						@Override
						public void run() {
							Log.e("callback", "show banner");
							banner.setVisibility(View.VISIBLE);
							
						}
    					
    				});
    				break;
    			case HIDE_BANNER:
    				HelloCpp.this.runOnUiThread(new Runnable(){

						@Override
						public void run() {
							Log.e("callback", "hide banner");
							// GONE also removes the banner from layout, unlike INVISIBLE.
							banner.setVisibility(View.GONE);
							
						}
    					
    				});
    				break;
    			case TOAST:
    				HelloCpp.this.runOnUiThread(new Runnable(){

						@Override
						public void run() {
							// Reads toastMsg when the task runs, not when the message was created.
							Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT).show();
						}
    					
    				});
    				break;
    			}
    		}
    	};
    }
	@Override
	protected void onStart() {
		super.onStart();

		AdRequest adRequest = new AdRequest.Builder().build();

		// Each start requests a fresh interstitial; the banner is requested again here in addition
		// to the request in onCreate.
		interstitial.loadAd(adRequest);
		
		banner.loadAd(new AdRequest.Builder().build());
	}
	@Override
    protected void onStop() {
        super.onStop();       
    }
	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
	/// social
	public static void startLeaderBoard(){
		Log.e("callback","startLeaderBoard");
	}
	public static void postScore(int score,String lbID){
		Log.e("callback","postScore");
	}
	public static void postAchievement(String achID,String achBID,int percent){
		Log.e("callback","post Achievement");
	}
	public static void like(String id){
		Log.e("callback","like");
	}
	public static void follow(String id){
		Log.e("callback","follow");
	}
	public static void tweet(String msg){
		Log.e("callback","tweet");
		// Shares plain text holding the store listing address for this package through a system
		// chooser; share and mail repeat the same steps.
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");
	
		//add link for share text :
		share.putExtra(android.content.Intent.EXTRA_TEXT,"https://play.google.com/store/apps/details?id="+ activity.getPackageName());
	
		activity.startActivity(Intent.createChooser(share, "Share using"));
	}
	public static void share(String type,String objID,String title,String desc,String caption){
		Log.e("callback","share");
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");
	
		//add link for share text :
		share.putExtra(android.content.Intent.EXTRA_TEXT,"https://play.google.com/store/apps/details?id="+ activity.getPackageName());
	
		activity.startActivity(Intent.createChooser(share, "Share using"));
	}
	public static void mail(){
		Log.e("callback","mail");
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");
	
		//add link for share text :
		share.putExtra(android.content.Intent.EXTRA_TEXT,"https://play.google.com/store/apps/details?id="+ activity.getPackageName());
	
		activity.startActivity(Intent.createChooser(share, "Share using"));
	}
	/// in-app purchases
	public static void inapp(String inappID,int cash){
		Log.e("callback","inapp:"+inappID+"cash:"+cash);
		// The amount is stored before launching because the consume listener reads it later; a
		// second call before the first purchase finishes overwrites it.
		itemId = inappID;
		HelloCpp.cash = cash;
		if(isBillingSupported){
			// Opens the store's purchase screen; the result reaches purchaseFinishedListener.
			billingHelper.launchPurchaseFlow(activity, inappID, RC_INAPP, purchaseFinishedListener, null);
		}else{
			toastMsg = "Inapp Billing is not supported";
			Message toasts = new Message();
			toasts.what = TOAST;
			// Calls handleMessage directly rather than queuing the message; the TOAST case then
			// posts the toast to the UI thread.
			handler.handleMessage(toasts);
		}
	
	}
	public static void ads(){
    	Message ad = new Message();
    	ad.what = AD;
    	// Asks the handler to show the interstitial if it has loaded.
    	handler.handleMessage(ad);
	}
	/// BANNER AD
	public static void showBanner(){
		Message msg = new Message();
    	msg.what = SHOW_BANNER;
    	handler.handleMessage(msg);
	}
	public static void hideBanner(){
		Message msg = new Message();
    	msg.what = HIDE_BANNER;
    	handler.handleMessage(msg);
	}
}
