// Stand-in for the payment SDK's MpUtils: whether the app's manifest declares a broadcast receiver.
package statistics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

final class MpUtils {

	static boolean isPaymentBroadcastEnabled(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_RECEIVERS);
			return info.receivers != null && info.receivers.length > 0;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
