// Stand-in for OpenIAB's billing helper: no app store is reachable here. Setup fails and nothing is
// paid unless a test's own call to connectStore connects a store; purchases report at once.
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Purchase;

public class OpenIabHelper {
	private static String connectedStore;
	private static boolean paying;

	/**
	 * Store keys are ignored.
	 */
	public OpenIabHelper(Context context, Map<String, String> storeKeys) {
	}

	/** For tests only: connects the named store (null for none) that takes payment or not. */
	public static void connectStore(String appstoreName, boolean takesPayment) {
		connectedStore = appstoreName;
		paying = takesPayment;
	}

	public void startSetup(IabHelper.OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(connectedStore != null));
	}

	public String getConnectedAppstoreName() {
		return connectedStore;
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			IabHelper.OnIabPurchaseFinishedListener listener, String extraData) {
		boolean paid = connectedStore != null && paying;
		listener.onIabPurchaseFinished(new IabResult(paid), paid ? new Purchase(sku) : null);
	}

	public void consumeAsync(Purchase purchase, IabHelper.OnConsumeFinishedListener listener) {
		// Always succeeds at once; OpenIAB consumes asynchronously and can fail.
		listener.onConsumeFinished(purchase, new IabResult(true));
	}
}
